/*
 * Downloads a batch of free or paid pictures on the IntentService worker thread, reporting
 * progress and failures only through events on the app bus. start packs the caller's Bundle into
 * the intent. onHandleIntent first checks that the whole batch fits on disk with a reserve. Then,
 * for each picture, it requests a download URL from PictureService, posts a success or error
 * event, and fetches the file into the public download folder through the app's picture download
 * utility.
 */
package com.quarolin.buyer.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.quarolin.buyer.App;
import com.quarolin.buyer.picture.Picture;
import com.quarolin.buyer.picture.service.PictureDownloadService;
import com.quarolin.buyer.picture.service.PictureService;
import com.quarolin.buyer.rest.ApiResponse;
import com.quarolin.buyer.rest.RestError;
import com.quarolin.buyer.utils.DiskUtils;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class PictureDownloaderService extends IntentService {

    private static final String TAG = PictureDownloaderService.class.getSimpleName();

    public static final String EXTRA_PICTURE_LIST = "picture_list";
    public static final String EXTRA_IGNORE_DISK_SPACE = "ignore_disk_space";

    /**
     * Reserve of 200 MiB (209,715,200 bytes) that must stay free beyond the files being
     * downloaded.
     */
    private static final long MIN_MEMORY = 200 * 1024 * 1024;

    /**
     * Set when any picture's size is -1 (unknown); it is reset on every intent so one batch does
     * not affect the next.
     */
    private boolean unknownTotalSize;

    public PictureDownloaderService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        ArrayList<PictureService.DownloadImageEvent> pictureList = intent.getParcelableArrayListExtra(EXTRA_PICTURE_LIST);
        boolean ignoreDiskSpace = intent.getBooleanExtra(EXTRA_IGNORE_DISK_SPACE, false);
        long totalSize = 0l;
        unknownTotalSize = false;
        // Sums the known sizes, so sizes of 50 MiB, -1 and 30 MiB give totalSize 80 MiB with
        // unknownTotalSize true.
        for(PictureService.DownloadImageEvent event: pictureList) {
            if (event.filesize != -1) {
                totalSize += event.filesize;
            } else {
                unknownTotalSize = true;
            }
        }

        // The up-front check runs only when every size is known and the caller did not ask to
        // ignore disk space. For example, 150 MiB total with 300 MiB free gives 350 > 300, so a
        // continuable event reports a 50 MiB shortfall and nothing downloads.
        if (totalSize + MIN_MEMORY > DiskUtils.getFreeSpace() && !unknownTotalSize && !ignoreDiskSpace) {
            App.getInstance().getBus().post(new PictureDownloadService.ShowNotEnoughDiskSpaceContinuableEvent(totalSize, totalSize - DiskUtils.getFreeSpace() + MIN_MEMORY));
            return;
        }

        ApiResponse response;
        for (PictureService.DownloadImageEvent event: pictureList) {
            // Each picture of known size is checked again against free space as earlier downloads
            // fill the disk; a shortfall here ends the rest of the batch.
            if (event.filesize != -1 && event.filesize + MIN_MEMORY > DiskUtils.getFreeSpace()) {
                App.getInstance().getBus().post(new PictureDownloadService.ShowNotEnoughDiskSpaceEvent(totalSize, totalSize - DiskUtils.getFreeSpace() + MIN_MEMORY));
                return;
            }

            if (event.isFree) {
                response = PictureService.getInstance(getApplicationContext(), App.getInstance().getBus()).downloadFreeImage(event.imageId);
            } else {
                response = PictureService.getInstance(getApplicationContext(), App.getInstance().getBus()).downloadPaidImage(event.imageId, event.size, event.license);
            }

            // An API error is reported for that picture only, and the loop moves on to the next
            // one.
            if (!response.isSuccess()) {
                RestError error = response.getError();
                PictureDownloadService.BuyPictureErrorEvent e = new PictureDownloadService.BuyPictureErrorEvent();
                e.error = error;
                e.imageId = event.imageId;
                e.size = event.size;
                e.license = event.license;

                App.getInstance().getBus().post(e);
            } else {
                PictureDownloadService.BuyPictureSuccessEvent e = new PictureDownloadService.BuyPictureSuccessEvent();
                e.imageId = event.imageId;
                e.size = event.size;
                e.license = event.license;
                App.getInstance().getBus().post(e);

                JSONObject data = response.getData();
                String downloadUrl = null;
                try {
                    downloadUrl = data.getString("DownloadURL");
                } catch (JSONException e1 ) {
                    e1.printStackTrace();
                }

                if ( downloadUrl != null )  {
                    // The file name is the text between the last slash and the last question mark,
                    // so .../files/pic123.jpg?t=1 gives pic123.jpg.
                    String pictureName = downloadUrl.substring(downloadUrl.lastIndexOf("/") + 1, downloadUrl.lastIndexOf("?"));
                    Picture.Redownload redownload = new Picture.Redownload();
                    redownload.setUrl(downloadUrl);
                    redownload.setImageId(event.imageId);
                    if ( event.filesize != -1) {
                        redownload.setFilesize(event.filesize);
                    }
                    File dtDownloadFolder = App.getInstance().getPublicDownloadFolder();
                    // Without a public download folder the whole remaining batch is abandoned
                    // after one error event.
                    if ( dtDownloadFolder == null ) {
                        App.getInstance().getBus().post(new PictureDownloadService.DownloadPictureErrorEvent(event.imageId));
                        return;
                    }
                    // A successful download posts the Redownload record so the download queue is
                    // refreshed with it.
                    if (App.getInstance().getPictureDownloadUtil().downloadPicture(downloadUrl, dtDownloadFolder.getAbsolutePath(), pictureName, event.filesize, redownload.getImageId(), false)){
                        App.getInstance().getBus().post(new PictureDownloadService.RefreshPictureDownloadQueueEvent(redownload));
                    } else {
                        App.getInstance().getBus().post(new PictureDownloadService.DownloadPictureErrorEvent(event.imageId));
                    }
                }
            }
        }

    }

    /**
     * The Bundle should hold EXTRA_PICTURE_LIST and may hold EXTRA_IGNORE_DISK_SPACE, since
     * onHandleIntent reads both from the intent.
     */
    public static void start(Context context, Bundle args) {
        Intent serviceIntent = new Intent(context, PictureDownloaderService.class);
        serviceIntent.putExtras(args);

        context.startService(serviceIntent);
    }
}

/*
 * Downloads pictures to the device's public download folder when asked over the app's event bus.
 * Building an instance registers it on the bus, so a DownloadPictureEvent reaches
 * onDownloadPictureEvent, which starts a DownloadPictureTask when the network is up. The task
 * calls downloadPicture off the main thread and then posts a PictureDownloadedEvent with the
 * outcome. downloadPicture resolves one redirect, may take the name from Content-Disposition, and
 * picks a free file through checkFilename. While it copies the bytes it posts start, throttled
 * progress and completion events keyed by image id.
 */
package com.quarolin.buyer.utils;

import android.os.AsyncTask;
import android.util.Log;

import com.quarolin.buyer.App;
import com.quarolin.buyer.event.BaseBusEvent;
import com.quarolin.buyer.picture.Picture;
import com.quarolin.buyer.picture.service.PictureDownloadService;
import com.squareup.otto.Subscribe;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Utility to handle Picture download
 */
public class PictureDownloadUtil {

    private static final String TAG = PictureDownloadUtil.class.getCanonicalName();

    private DownloadPictureTask downloadPictureTask;

    public PictureDownloadUtil() {
        // Registering here is what lets the bus deliver DownloadPictureEvent to this instance's
        // @Subscribe method.
        App.getInstance().getBus().register(this);
    }

    // Requests
    public static class DownloadPictureEvent extends BaseBusEvent {
        public Picture.Redownload pictureDownload;

        public DownloadPictureEvent(Picture.Redownload pictureDownload) {
            this.pictureDownload = pictureDownload;
        }
    }

    // Download
    public static class DownloadPictureTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Carries the URL, filename and image id in, and is handed back unchanged in the result
         * event so subscribers can match it to their request.
         */
        private Picture.Redownload pictureDownload;

        public DownloadPictureTask(Picture.Redownload pictureDownload) {
            this.pictureDownload = pictureDownload;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            Log.d(TAG, "pictureDownload.getFilename():doInBackground: " + pictureDownload.getFilename());

            File imagesFolder = App.getInstance().getPublicDownloadFolder();
            // No target folder means no network request is made, and false is reported.
            if (imagesFolder == null) {
                return false;
            }

            return downloadPicture(pictureDownload.getUrl(), imagesFolder.getAbsolutePath(), pictureDownload.getFilename(), -1, pictureDownload.getImageId(), false);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            Log.d(TAG, "pictureDownload.getFilename():onPostExecute: " + pictureDownload.getFilename());
            App.getInstance().getBus().post(new PictureDownloadedEvent(pictureDownload, result));
        }
    }

    // Events
    public static class PictureDownloadedEvent extends BaseBusEvent {
        public boolean success;
        public Picture.Redownload pictureDownload;

        public PictureDownloadedEvent(Picture.Redownload pictureDownload, boolean success) {
            this.pictureDownload = pictureDownload;
            this.success = success;
        }
    }

    @Subscribe
    public void onDownloadPictureEvent(DownloadPictureEvent event) {
        // When offline the request is dropped without any PictureDownloadedEvent being posted.
        if (!Utils.isNetworkConnected(App.getInstance())) {
            return;
        }
        new DownloadPictureTask(event.pictureDownload).execute();
    }

    /**
     * The text from the last dot of the name on is kept as the extension; a name without a dot
     * has none. The returned file has been created on disk unless creating it failed.
     */
    public static File checkFilename(String filename, boolean overwrite) {
        // A dot counts only if it comes after the last slash. "dir/photo.jpg" splits into
        // "dir/photo" and ".jpg", while "dir/a.b/photo" has no extension because its only dot is
        // in a directory name.
        int dot = filename.lastIndexOf(".") > filename.lastIndexOf("/") ? filename.lastIndexOf(".") : filename.length();
        String baseFilename = filename.substring(0, dot);
        String extension = filename.substring(dot, filename.length());
        // Copies are numbered from the unchanged base name, so "photo.jpg" becomes "photo(1).jpg",
        // then "photo(2).jpg", and suffixes never stack.
        int copy = 1;

        File targetFile;
        // loop until we find a file name that does not exist
        while (true) {
            targetFile = new File(filename);
            if (targetFile.exists()) {
                // After the delete, the next pass finds the name free and creates an empty file
                // under the same name.
                if (overwrite) {
                    targetFile.delete();
                } else {
                    filename = baseFilename + "(" + copy + ")" + extension;
                    copy++;
                }
            } else {
                try {
                    targetFile.createNewFile();
                    break;
                } catch (IOException e) {
                    e.printStackTrace();
                    // The loop ends on a failed create too, and the File is still returned for the
                    // caller to open.
                    break;
                }
            }
        }

        return targetFile;
    }

    /**
     * imageId null turns off the progress and completion events. The result is true only when the
     * bytes read equal the Content-Length, so a response without a length (-1) always gives false.
     */
    public static boolean downloadPicture(String imageUrl, String directory, String fileName, long expectedSize, String imageId, boolean overwrite) {
        InputStream inputStream;
        OutputStream outputStream;

        long startTimestamp;

        boolean monitorDownload = imageId != null;

        int lastFileSize = 0;
        // Holds connection.getContentLength(), which is -1 when the server sends no length.
        int totalSize = 0;

        try {
            Log.d(TAG, "Performing download of: " + imageUrl);
            // This makes a separate request just to read a 301/302 Location. The connection opened
            // below then uses the default redirect handling.
            String redirect = getRedirect(imageUrl);
            if(redirect != null){
                imageUrl = redirect;
            }

            URL downloadUrl = new URL(imageUrl);

            URLConnection connection = downloadUrl.openConnection();
            connection.connect();

            // Get the size of the file
            totalSize = connection.getContentLength();

            String contentDispositionHeader = connection.getHeaderField("Content-Disposition");
            if (contentDispositionHeader != null && contentDispositionHeader.indexOf("\"") < contentDispositionHeader.lastIndexOf("\"")) {
                // Takes the text between the first and last quote and keeps only its last path
                // segment. For example, filename="x/../y.jpg" gives "y.jpg", so the header cannot
                // place the file outside the target directory. Without two quotes the name stays.
                String headerFileName = lastPathSegment(contentDispositionHeader.substring(contentDispositionHeader.indexOf("\"") + 1, contentDispositionHeader.lastIndexOf("\"")));
                if (headerFileName != null) {
                    fileName = headerFileName;
                }
            }

            // expectedSize only gates the progress events, so progress is reported only when the
            // caller or the header gives a size.
            if(expectedSize == -1 && totalSize != -1) {
                expectedSize = totalSize;
            }

            Log.d(TAG, "Detected filesize: " + totalSize);

            // checkFilename has already created the file on disk before any data arrives.
            File targetFile = checkFilename(directory + "/" + fileName, overwrite);
            fileName = targetFile.getName();

            // Download the file
            inputStream = new BufferedInputStream(connection.getInputStream());
            // false truncates rather than appends.
            outputStream = new FileOutputStream(targetFile, false);
            byte data[] = new byte[1024];
            int count;

            // Starting the clock here means the first progress event comes only after more than 50
            // ms of reading.
            startTimestamp = System.currentTimeMillis();
            // Posted even when imageId is null, unlike the progress and completion events.
            App.getInstance().getBus().post(new PictureDownloadService.DownloadStartedEvent(imageId));

            while ((count = inputStream.read(data)) != -1) {
                // Add up to the written size
                lastFileSize += count;

                // When the monitor flag is turned on, advertise the progress back to the listener
                if (monitorDownload) {
                    if (expectedSize != -1 && (System.currentTimeMillis() - startTimestamp) > 50){
                        // Allow the ui to only update at most every 50 ms
                        PictureDownloadService.ShowPictureDownloadProgressEvent progressEvent = new PictureDownloadService.ShowPictureDownloadProgressEvent();
                        // Example: 51200 bytes read of a 204800-byte total gives 25.
                        progressEvent.progress = (int) (((float)lastFileSize * 100.0f) / (float) totalSize);
                        Log.d(TAG, "Progress sent: " + progressEvent.progress);
                        progressEvent.imageId = imageId;
                        App.getInstance().getBus().post(progressEvent);
                        // Resetting after each post limits the progress events to about one per 50
                        // ms.
                        startTimestamp = System.currentTimeMillis();
                    }
                }

                outputStream.write(data, 0, count);
            }

            // Make sure connection is terminated.
            connection.getInputStream().close();

            // Close all streams
            outputStream.flush();
            outputStream.close();
            inputStream.close();

            Log.d(TAG, "Downloaded filesize: " + lastFileSize);

        } catch (IOException e) {
            // Also goes to Crashlytics and the local log file through RemoteLog.
            RemoteLog.d(TAG,"downloadPicture error: "+ Utils.getStackTrace(e));
            e.printStackTrace();
            return false;
        }

        // Example: 204800 bytes read against a header of 204800 gives true. A 0-byte body passes
        // only if the header also says 0.
        boolean success = (lastFileSize == totalSize);

        if (monitorDownload && success) {
            PictureDownloadService.PictureDownloadCompletedEvent completedEvent = new PictureDownloadService.PictureDownloadCompletedEvent();
            completedEvent.imageId = imageId;
            // Reports the name of the file written, with the "(n)" chosen by checkFilename.
            completedEvent.filename = fileName;
            App.getInstance().getBus().post(completedEvent);
        }

        return success;
    }

    private static String lastPathSegment(String name) {
        // Backslashes are turned into slashes first, so "..\\..\\x.png" gives "x.png". An empty
        // result, "." or ".." returns null, and the caller then keeps its own name.
        String segment = new File(name.replace('\\', '/')).getName();
        if (segment.isEmpty() || segment.equals(".") || segment.equals("..")) {
            return null;
        }
        return segment;
    }

    /**
     * Opens a connection that does not follow redirects and returns the Location only for 301 or
     * 302. Any other status, including 303 and 307, gives null. The header value is returned
     * exactly as received.
     */
    public static String getRedirect(String url) throws IOException {
        URL requestUrl = new URL(url);
        HttpURLConnection conn = (HttpURLConnection) requestUrl.openConnection();
        conn.setInstanceFollowRedirects(false);
        int responseCode = conn.getResponseCode();
        if (responseCode == HttpURLConnection.HTTP_MOVED_TEMP || responseCode == HttpURLConnection.HTTP_MOVED_PERM) {
            return conn.getHeaderField("Location");
        }
        else return null;

    }

}

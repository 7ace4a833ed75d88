/*
 * Shows the user's downloads as a paged list of redownload rows, starting at the page that holds
 * the "Offset" argument and growing downward through the endless-scroll listener or upward through
 * that listener and the pull-to-refresh gesture. Page requests go out on the event bus as
 * GetDownloadedImagesEvent, and each reply arrives in onDownloadedImages. That method flattens
 * every picture's redownloads into the adapter's backing list, appending or prepending them
 * according to the loadMore and loadLess flags, and then advances the page counters. Row download
 * buttons use DownloadPictureOnClickListener objects that PictureDownloadedEvent resets, and a
 * finished download raises a notification that opens the saved file.
 */
package com.quarolin.buyer.picture.fragment;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;
import androidx.core.content.FileProvider;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.quarolin.buyer.App;
import com.quarolin.buyer.BaseFragment;
import com.quarolin.buyer.R;
import com.quarolin.buyer.activity.ImageDetailsActivity;
import com.quarolin.buyer.picture.Picture;
import com.quarolin.buyer.picture.service.PictureDownloadService;
import com.quarolin.buyer.picture.service.PictureService;
import com.quarolin.buyer.utils.ArrayAdapter;
import com.quarolin.buyer.utils.BitmapUtils;
import com.quarolin.buyer.utils.EndlessScrollListener;
import com.quarolin.buyer.utils.PictureDownloadUtil;
import com.quarolin.buyer.utils.TriggerDistanceSwipeRefreshLayout;
import com.quarolin.buyer.views.TargetImageView;
import com.squareup.otto.Subscribe;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class DownloadsFragment extends BaseFragment {
    private static final String TAG = DownloadsFragment.class.getName();

    private ListView mListView;
    private LinearLayout mEmptyView;
    private DownloadsAdapter mAdapter;
    /**
     * Listeners tied to row positions; updateListener keeps at most one per position. getView
     * matches them by position, and onPictureDownloaded matches them by item identity.
     */
    private ArrayList<DownloadPictureOnClickListener> mCurrentDownloadsList = new ArrayList<DownloadPictureOnClickListener>();
    /**
     * Backing list of the adapter, with one entry per redownload in display order. setupViewItems
     * creates it and onDownloadedImages changes it in place, so the adapter shows the changes
     * after notifyDataSetChanged.
     */
    private ArrayList<Picture.Redownload> mDownloadedPicturesList;
    /**
     * Pictures that have at least one redownload, in the same order as their rows; the whole list
     * is passed to ImageDetailsActivity.
     */
    private ArrayList<Picture> mPictureList = new ArrayList<Picture>();
    /**
     * Maps a picture's image id to its index in mPictureList; rebuilt from zero whenever a page is
     * prepended.
     */
    private HashMap<String, Integer> mPictureMap = new HashMap<>();
    private EndlessScrollListener endlessScrollListener;

    /**
     * Page requested next or most recently, counting from 1; it moves down for previous pages and
     * jumps past highestPageLoaded for next pages.
     */
    protected int lastPageLoaded = 1;
    protected int firstPageLoaded = 1;
    /**
     * Highest and lowest pages requested so far; both stay -1 until onCreate reads an offset
     * argument.
     */
    protected int highestPageLoaded = -1;
    protected int lowestPageLoaded = -1;
    private int offset;
    private boolean isFirstRun = true;
    /**
     * Direction of the page request in flight. loadMore starts true so the first reply is
     * appended, and onDownloadedImages clears both flags after each reply.
     */
    private boolean loadMore = true;
    private boolean loadLess = false;

    /**
     * Next index to assign in mPictureMap.
     */
    private int picturePos = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            // The offset arrives as a string; Integer.parseInt throws NumberFormatException if it
            // is missing or not numeric.
            offset = Integer.parseInt(getArguments().getString("Offset"));
            // Integer division gives the zero-based page that holds the offset; e.g. offset 45
            // with 20 items per page gives 2, so every counter starts on page 3.
            int pageForOffset = offset / Integer.parseInt(PictureService.ITEMS_PER_PAGE);
            firstPageLoaded = pageForOffset + 1;
            lastPageLoaded = pageForOffset + 1;
            lowestPageLoaded = pageForOffset + 1;
            highestPageLoaded = pageForOffset + 1;
        }
        endlessScrollListener = new EndlessScrollListener() {
            @Override
            public void onLoadMore() {
                // One page at a time: the reply in flight would be taken for this page too.
                if (loadLess) {
                    endlessScrollListener.setIsNextPageLoading(false);
                    return;
                }
                // After previous pages are loaded, lastPageLoaded points below the loaded range;
                // e.g. with pages 2 to 4 loaded and lastPageLoaded 2, the next request goes to
                // page 5.
                if (lastPageLoaded < highestPageLoaded) {
                    lastPageLoaded = highestPageLoaded + 1;
                }
                loadMore = true;
                loadMoreItems();
            }

            @Override
            public void onLoadLess() {
                // Page 1 is already the top, so the listener is told there is nothing above.
                if (lowestPageLoaded <= 1) {
                    endlessScrollListener.setIsPreviousPageLoading(false);
                    endlessScrollListener.setHasLess(false);
                } else if (loadMore) {
                    // One page at a time: the reply in flight would be taken for this page too.
                    endlessScrollListener.setIsPreviousPageLoading(false);
                } else {
                    loadLess = true;
                    loadLessItems();
                }
            }
        };
        // Registration lasts from onCreate until onDestroy, so replies are received while the
        // fragment is paused too.
        App.getInstance().getBus().register(this);
    }

    protected void addPullToRefreshFunctionality(View view) {
        final TriggerDistanceSwipeRefreshLayout swipeContainer =
                view.findViewById(R.id.swipeContainer);
        // The gesture is disabled only when the opening page is 1. With no arguments
        // lowestPageLoaded is -1, so the gesture stays enabled and the refresh handler's <= 1
        // check ends it.
        if (lowestPageLoaded == 1) {
            swipeContainer.setRefreshing(false);
            swipeContainer.setEnabled(false);
        }
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The spinner is dismissed at once; the gesture only starts a previous-page load
                // and refreshes nothing.
                swipeContainer.setRefreshing(false);
                if (lowestPageLoaded <= 1) {
                    endlessScrollListener.setIsPreviousPageLoading(false);
                    endlessScrollListener.setHasLess(false);
                } else if (!loadMore && !loadLess) {
                    loadLess = true;
                    loadLessItems();
                }
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_downloads, null);
        mEmptyView = layout.findViewById(R.id.downloads_empty_list);
        addPullToRefreshFunctionality(layout);
        return layout;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setupViewItems();
    }

    @Override
    public void onResume() {
        super.onResume();
        changeMenuButton(2);
        // Opening past page 1 means there are earlier pages to load upward.
        if (firstPageLoaded > 1) {
            endlessScrollListener.setHasLess(true);
        }
        // Only the first resume requests a page; onPause clears the flag, so returning to the
        // fragment keeps the rows already loaded.
        if (isFirstRun) {
            loadMoreItems();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        isFirstRun = false;
    }

    private void setupViewItems() {
        // getView() is non-null here because onCreateView has already returned the layout.
        mListView = getView().findViewById(R.id.downloads_listView);
        mListView.setOnScrollListener(endlessScrollListener);
        mDownloadedPicturesList = new ArrayList<>();
        mAdapter = new DownloadsAdapter(getActivity(), mDownloadedPicturesList);
        mListView.setAdapter(mAdapter);
    }


    @Override
    public void onDestroy() {
        mBus.unregister(this);
        super.onDestroy();
    }


    /**
     * Response methods
     */
    @Subscribe
    public void onDownloadedImages(final PictureService.ImagesDownloadedEvent event) {
        SimpleDateFormat formatDownloadedDateTime =  new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
        SimpleDateFormat formatPurchasedDate =  new SimpleDateFormat("MM/dd/yyyy");

        // hasMore compares the total with the row count from before this reply is added; e.g. a
        // total of 50 with 40 rows shown gives true. An empty or null page always ends forward
        // loading.
        boolean hasMore = event.pictures != null && event.pictures.size() > 0 && event.imagesCount > mAdapter.getCount();
        endlessScrollListener.setHasMore(hasMore);
        endlessScrollListener.setIsNextPageLoading(false);
        // Upward loading stays possible only when the fragment opened past page 1 and the page
        // just handled is above 1, so a reply for page 1 turns it off.
        boolean hasLess = event.pictures != null && firstPageLoaded > 1 && lastPageLoaded > 1;
        endlessScrollListener.setHasLess(hasLess);
        endlessScrollListener.setIsPreviousPageLoading(false);

        // Row count before the merge, compared at the end to skip a needless refresh.
        int size = mDownloadedPicturesList.size();
        ArrayList<Picture> tempPictureList = new ArrayList<>();

        int index = -1;
        int pos = -1;
        // A null page list is treated as empty so the steps below still run and reset the flags.
        ArrayList<Picture> pictures = event.pictures != null ? event.pictures : new ArrayList<Picture>();
        for (Picture picture : pictures) {
            // Pictures without redownloads produce no rows and are also left out of mPictureList
            // and mPictureMap.
            if (picture.getRedownload() == null) {
                continue;
            }

            for (Picture.Redownload redownload : picture.getRedownload()) {
                // Each row copies its parent's title and thumbnail and keeps a reference to the
                // parent for the details screen.
                redownload.setParent(picture);
                redownload.setTitle(picture.getTitle());
                redownload.setThumbnailUrl(picture.getThumbnailUrl());

                Date date = null;
                try {
                    // lastDownloaded is read as an RFC 1123 style timestamp in the US locale and
                    // rewritten as MM/dd/yyyy; if parsing fails, purchaseDate keeps its previous
                    // value.
                    date = formatDownloadedDateTime.parse(redownload.getLastDownloaded());
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                if (date != null) {
                    redownload.setPurchaseDate(formatPurchasedDate.format(date));
                }
                if (loadMore) {
                    mDownloadedPicturesList.add(redownload);
                }
                // Prepended rows are inserted at a rising index so they keep the reply's order;
                // e.g. rows [c, d] plus a reply of a, b become [a, b, c, d].
                if (loadLess) {
                    index ++;
                    mDownloadedPicturesList.add(index, redownload);
                }
            }
            if (loadMore) {
                // When appending, each picture gets the next index; a duplicate image id
                // overwrites the earlier index.
                mPictureMap.put(picture.getImageId(), picturePos ++);
                tempPictureList.add(picture);
            }
            if (loadLess) {
                pos ++;
                tempPictureList.add(pos, picture);
            }
        }
        if (loadMore) {
            mPictureList.addAll(tempPictureList);
        }
        // Prepending shifts every stored index, so the map is rebuilt from 0 over the whole list.
        if (loadLess) {
            mPictureList.addAll(0, tempPictureList);
            mPictureMap.clear();
            picturePos = 0;
            for (Picture picture : mPictureList) {
                mPictureMap.put(picture.getImageId(), picturePos ++);
            }

            // Keeps the viewport near the rows that were on screen by moving the selection down by
            // the number of pictures in the reply. It reuses the top offset of the child at that
            // index, or 0 when there is none.
            int firstVisiblePosition = mListView.getFirstVisiblePosition();
            View v = mListView.getChildAt(firstVisiblePosition);
            int top = (v == null) ? 0 : (v.getTop());
            mListView.setSelectionFromTop(firstVisiblePosition + pictures.size(), top);
        }

        // ListView shows this view only while the adapter has no rows.
        if (mPictureList.isEmpty()) {
            mListView.setEmptyView(mEmptyView);
        }

        if (size != mDownloadedPicturesList.size()) {
            mAdapter.notifyDataSetChanged();
        }
        // Example: a page 3 start with more data behind it leaves highestPageLoaded at 3 and sets
        // lastPageLoaded to 4, the page onLoadMore asks for next. After a prepended reply for page
        // 2 with pages up to 4 known, the same steps set lastPageLoaded to 5.
        if (lastPageLoaded > highestPageLoaded) {
            highestPageLoaded = lastPageLoaded;
        }
        if (hasMore) {
            if (lastPageLoaded < highestPageLoaded) {
                lastPageLoaded = highestPageLoaded;
            }
            lastPageLoaded ++;
        }
        // Both directions are released here, and until this point a new request in either
        // direction is refused.
        loadMore = false;
        loadLess = false;
    }

    private void loadMoreItems() {
        mBus.post(new PictureService.GetDownloadedImagesEvent(lastPageLoaded));
        // highestPageLoaded is raised when the request is sent, not when its reply arrives.
        highestPageLoaded = lastPageLoaded;
    }

    private void loadLessItems() {
        // Once forward paging has put lastPageLoaded at or above the opening page, upward paging
        // restarts from lowestPageLoaded; e.g. lowest 3 and last 5 give a request for page 2. At
        // page 1 nothing is posted.
        if (lastPageLoaded >= firstPageLoaded) {
            lastPageLoaded = lowestPageLoaded;
        }
        if (lastPageLoaded > 1) {
            lastPageLoaded --;
            mBus.post(new PictureService.GetDownloadedImagesEvent(lastPageLoaded));
            lowestPageLoaded = lastPageLoaded;
            endlessScrollListener.setIsPreviousPageLoading(true);
        }
    }


    /**
     * Event subscriber
     */
    @Subscribe
    public void onPictureDownloaded(final PictureDownloadUtil.PictureDownloadedEvent event) {
        DownloadPictureOnClickListener listenerToRemove = null;
        for (DownloadPictureOnClickListener listener : mCurrentDownloadsList) {
            // Matched by object identity with the redownload the download was started for; only
            // the first match is handled.
            if (listener.item == event.pictureDownload) {
                listener.inProgress = false;
                listener.downloadButtonLayout.setBackground(getResources().getDrawable(R.drawable.downloads_rounded_rectangle));
                ((TextView)listener.downloadButtonLayout.findViewById(R.id.tvDownload)).setText(getString(R.string.download_again));
                // Only listeners for rows outside the visible range are dropped
                if (listener.getPosition() < mListView.getFirstVisiblePosition() || listener.getPosition() > mListView.getLastVisiblePosition()) {
                    listenerToRemove = listener;
                }
                break;
            }
        }
        if (listenerToRemove != null) {
            // A dropped listener is created again, with inProgress false, by updateListener when
            // its row is next bound.
            mCurrentDownloadsList.remove(listenerToRemove);
        }
    }

    @Subscribe
    public void onPictureDownloadComplete(final PictureDownloadService.PictureDownloadCompletedEvent event) {
        // The image id string is parsed to an int that serves as both notification id and
        // PendingIntent request code, so each redownload keeps its own notification. A non-numeric
        // id throws NumberFormatException.
        createNotification(event.filename, Integer.parseInt(event.imageId));
    }

    private void createNotification(String filename, int redownloadId) {
        File folder = App.getInstance().getPublicDownloadFolder();
        // Without a public download folder no notification is shown.
        if (folder == null) {
            return;
        }

        File pictureFile = new File(folder, filename);
        Uri pictureUri = null;
        Intent downloadIntent = null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Asks the media scanner to index the saved file so gallery apps can list it.
            downloadIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            downloadIntent.setData(Uri.fromFile(pictureFile));
            getContext().sendBroadcast(downloadIntent);
        }

        // Up to API 23 a file URI is passed. From API 24 on, exposing a file URI to another app
        // throws FileUriExposedException, so a FileProvider content URI is used instead, and its
        // authority must match a provider declared with that string.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
            pictureUri = Uri.fromFile(pictureFile);
        } else {
            pictureUri = FileProvider.getUriForFile(getContext(), "com.quarolin.buy.provider", pictureFile);
        }

        Bitmap pictureBitmap = BitmapUtils.getBitmapFromSdCard(pictureFile.getAbsolutePath());

        String mimetype = "*/*";
        MimeTypeMap mime = MimeTypeMap.getSingleton();
        if (mime.hasExtension(MimeTypeMap.getFileExtensionFromUrl(pictureUri.toString()))) {
            mimetype = mime.getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(pictureUri.toString()));
        }
        Intent resultIntent = new Intent(Intent.ACTION_VIEW);
        resultIntent.setDataAndType(pictureUri, mimetype);
        // Grants the viewing app read access to the content URI.
        resultIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // FLAG_IMMUTABLE exists from API 23 and is required for apps targeting API 31 and above;
        // FLAG_UPDATE_CURRENT makes a repeated request code replace the earlier intent's extras.
        int flag = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT;
        PendingIntent downloadPendingIntent = PendingIntent.getActivity(getActivity(), redownloadId, resultIntent, flag);

        Notification pictureDownloadedNotification = App.getInstance().buildNotification(getActivity(),
                getResources().getString(R.string.image_downloaded),
                null,
                android.R.drawable.stat_sys_download_done,
                pictureBitmap,
                new NotificationCompat.BigPictureStyle().bigPicture(pictureBitmap),
                -1,
                downloadPendingIntent,
                NotificationManager.IMPORTANCE_HIGH).build();
        App.getInstance().showNotification(getActivity(), pictureDownloadedNotification, redownloadId);
    }

    /**
     * Linear scan that returns the first listener at a position, or null.
     */
    private DownloadPictureOnClickListener getListener(int position) {
        for (DownloadPictureOnClickListener listener : mCurrentDownloadsList) {
            if (listener.getPosition() == position) {
                return listener;
            }
        }
        return null;
    }

    /**
     * Same scan as getListener, reporting only whether a match exists.
     */
    private boolean checkListener(int position) {
        for (DownloadPictureOnClickListener listener : mCurrentDownloadsList) {
            if (listener.getPosition() == position) {
                return true;
            }
        }
        return false;
    }

    /**
     * Keeps one listener per position. A listener still holding this position's item keeps its
     * in-progress state and only rebinds the recycled button layout; one left from another item
     * (rows shift when an earlier page is prepended) is replaced.
     */
    private void updateListener(Picture.Redownload item, int position, RelativeLayout downloadButtonLayout) {
        DownloadPictureOnClickListener listener = getListener(position);
        if (listener == null || listener.item != item) {
            // When getListener found nothing, remove(null) leaves the list unchanged, because only
            // non-null listeners are ever added.
            mCurrentDownloadsList.remove(listener);
            listener = new DownloadPictureOnClickListener(item, position, downloadButtonLayout);
            mCurrentDownloadsList.add(listener);
        } else {
            listener.downloadButtonLayout = downloadButtonLayout;
        }
    }



    private class DownloadsAdapter extends ArrayAdapter<Picture.Redownload> {
        private final LayoutInflater mInflater;
        private final Activity activity;

        public DownloadsAdapter(Activity ctx, ArrayList<Picture.Redownload> list) {
            super(ctx, 0, list);
            activity = ctx;
            mInflater = LayoutInflater.from(ctx);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View view;

            // Views are looked up once per inflated row and cached in the tag, and recycled rows
            // reuse them.
            if (convertView == null) {
                ViewHolder viewHolder = new ViewHolder();
                view = mInflater.inflate(R.layout.downloads_row, parent, false);

                viewHolder.thumbnailImg = view.findViewById(R.id.imgPreview);
                viewHolder.titleView = view.findViewById(R.id.tvTitle);
                viewHolder.dateView = view.findViewById(R.id.tvDate);
                viewHolder.sizeView = view.findViewById(R.id.tvResolution);
                viewHolder.downloadView = view.findViewById(R.id.tvDownload);
                viewHolder.downloadButtonLayout = view.findViewById(R.id.rlDownload);

                view.setTag(viewHolder);
            } else {
                view = convertView;
            }

            final Picture.Redownload item = getItem(position);
            final ViewHolder holder = (ViewHolder) view.getTag();

            BitmapUtils.showScaledImage(activity, holder.thumbnailImg,item.getThumbnailUrl() , null, -1, -1, false, BitmapUtils.CenterType.CENTER_CROP);
            final boolean downloadValid = isDownloadValid(item);

            holder.thumbnailImg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intentImageDetails = new Intent(getActivity(), ImageDetailsActivity.class);
                    intentImageDetails.putParcelableArrayListExtra("ImageIds", mPictureList);
                    // Index of this row's parent picture in mPictureList, so the details screen
                    // opens on it; null if the picture is not in the map.
                    Integer imagePosition = mPictureMap.get(item.getParent().getImageId());
                    intentImageDetails.putExtra("ImageIdsPos", imagePosition);
                    intentImageDetails.putExtra("ShowNonTabbedView", downloadValid);
                    String defaultDownloadButtonText = null;
                    if (downloadValid) {
                        defaultDownloadButtonText = getString(R.string.download_again);
                    }
                    intentImageDetails.putExtra("DefaultDownloadButtonText", defaultDownloadButtonText);
                    intentImageDetails.putExtra("FromDownloadsFragment", true);
                    getActivity().startActivity(intentImageDetails);
                }
            });

            holder.titleView.setText(item.getTitle());
            holder.dateView.setText(item.getPurchaseDate());
            holder.sizeView.setText(item.getSize());

            // Copies the parent's image id on every bind.
            item.setImageId(item.getParent().getImageId());

            updateListener(item, position, holder.downloadButtonLayout);
            // Never null, because updateListener has just ensured a listener for this position.
            DownloadPictureOnClickListener listener = getListener(position);
            // The button's look is rebuilt from the listener's state because a recycled row may
            // still show another row's progress.
            if (listener.inProgress) {
                holder.downloadButtonLayout.setBackground(getResources().getDrawable(R.drawable.downloads_rounded_rectangle_in_progress));
            } else {
                holder.downloadButtonLayout.setBackground(getResources().getDrawable(R.drawable.downloads_rounded_rectangle));
            }
            if (downloadValid) {
                if (listener.inProgress) {
                    holder.downloadView.setText("Downloading...");
                } else {
                    holder.downloadView.setText(getString(R.string.download_again));
                }
                holder.downloadView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
                holder.downloadView.setGravity(Gravity.LEFT);
                holder.downloadButtonLayout.setOnClickListener(listener);
            } else {
                holder.downloadView.setText(getString(R.string.download_expired));
                holder.downloadView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
                holder.downloadView.setGravity(Gravity.CENTER_HORIZONTAL);
                // Cleared so a recycled row that last showed a valid download no longer starts
                // downloads.
                holder.downloadButtonLayout.setOnClickListener(null);
            }
            return view;
        }

        private boolean isDownloadValid(Picture.Redownload item) {
            // Only the value 1 counts as available.
            return item.isRedownloadAvailable() == 1;
        }

        private class ViewHolder {
            public TargetImageView thumbnailImg;
            public TextView titleView;
            public TextView dateView;
            public TextView sizeView;
            public TextView downloadView;
            public RelativeLayout downloadButtonLayout;
        }
    }

    private class DownloadPictureOnClickListener implements View.OnClickListener {
        /**
         * Fixed for the listener's life and compared by identity in onPictureDownloaded.
         */
        private final Picture.Redownload item;
        private int position;
        /**
         * Replaced by updateListener whenever the row's view is recycled.
         */
        private RelativeLayout downloadButtonLayout;
        /**
         * Set on click and cleared by onPictureDownloaded; while it is set, clicks post nothing.
         */
        private boolean inProgress;


        public DownloadPictureOnClickListener(Picture.Redownload item, int position, RelativeLayout downloadButtonLayout) {
            this.item = item;
            this.position = position;
            this.downloadButtonLayout = downloadButtonLayout;
        }

        @Override
        public void onClick(View view) {
            if (!inProgress) {
                // Posts the download request on the application bus; onPictureDownloaded resets
                // this button when a PictureDownloadedEvent for this item arrives.
                App.getInstance().getBus().post(new PictureDownloadUtil.DownloadPictureEvent(item));
                downloadButtonLayout.setBackground(getResources().getDrawable(R.drawable.downloads_rounded_rectangle_in_progress));
                ((TextView)downloadButtonLayout.findViewById(R.id.tvDownload)).setText("Downloading...");
                inProgress = true;
            }
        }

        public int getPosition() {
            return this.position;
        }
    }

}

/*
 * Shows picture search results in a list that loads pages in both directions, resizes thumbnails
 * with a pinch and opens a detail screen on tap. Scrolling near either end, or pulling down, sets
 * loadMore or loadLess and marks a load as in flight. The reply is handed to
 * prepareForPopulateViewWithData, which appends or prepends the page, updates the page counters
 * and clears the in-flight state. Order matters: onViewCreated finds the list before scale
 * handling and onActivityCreated attach to it, and onResume loads the first page only on the first
 * run.
 */
package com.quarolin.buyer.picture.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.quarolin.buyer.App;
import com.quarolin.buyer.BaseFragment;
import com.quarolin.buyer.R;
import com.quarolin.buyer.activity.ImageDetailsActivity;
import com.quarolin.buyer.activity.ImageFreeDetailsActivity;
import com.quarolin.buyer.event.BaseBusEvent;
import com.quarolin.buyer.picture.Lightbox;
import com.quarolin.buyer.picture.Picture;
import com.quarolin.buyer.picture.adapter.ResultsAdapter;
import com.quarolin.buyer.picture.helper.InterceptTouchEventListView;
import com.quarolin.buyer.picture.service.PictureService;
import com.quarolin.buyer.utils.EndlessScrollListener;
import com.quarolin.buyer.utils.TriggerDistanceSwipeRefreshLayout;

import java.util.ArrayList;
import java.util.List;

abstract public class BaseSearchResultsFragment extends BaseFragment{

    private static final String TAG = BaseSearchResultsFragment.class.getName();

    protected InterceptTouchEventListView searchResultsList;

    /**
     * Reply name that load events are tagged with through setReplyTo.
     */
    public static final String EVENT_REPLY_SEARCH_RESULTS = "REPLY_SEARCH_RESULTS_FRAGMENT",
            KEY_OFFSET = "Offset";

    /**
     * Cap on the pictures passed in the detail-screen intent; longer result lists are cut to a
     * window around the tapped picture by trimPictureListAroundPosition.
     */
    public static final int MAX_PICTURE_LIST_SIZE_ALLOWED_FOR_INTENT = 200;

    protected ResultsAdapter resultsAdapter;
    protected View listFooterProgress;
    /**
     * True from the moment a page is requested until its reply is handled; both scroll callbacks
     * and pull-to-refresh refuse to start a second request while it is set.
     */
    protected boolean isLoading;
    private View rootView;
    protected boolean isFree;
    protected EndlessScrollListener endlessScroll;
    /**
     * Cleared in onPause so that onResume loads the first page only once, not on every return to
     * the fragment.
     */
    private boolean isFirstRun = true;
    /**
     * Direction of the pending reply: prepareForPopulateViewWithData appends when loadMore is set
     * and prepends when loadLess is set, then clears the flag it used; loadMore starts true so the
     * first reply is appended.
     */
    protected boolean loadMore=true;
    protected boolean loadLess=false;

    /**
     * Page most recently requested in either direction; loadFirstItems sets it to firstPageLoaded
     * and onMoreItemsLoaded advances it.
     */
    protected int lastPageLoaded = 1;
    /**
     * Page the results open at, derived from the start offset by getInternalOffset.
     */
    protected int firstPageLoaded = 1;

    /**
     * Bounds of the pages held in the list; both stay -1 until loadFirstItems sets them to
     * firstPageLoaded.
     */
    protected int highestPageLoaded=-1;
    protected int lowestPageLoaded=-1;

    // Estimated average number of images per row
    protected double imagesPerRowAverage = 2.5d;

    /**
     * Thumbnail height in pixels, kept between the min and max picture height dimensions and saved
     * to preferences when a pinch ends.
     */
    private int mThumbHeight;
    private ScaleGestureDetector mScaleDetector;
    private boolean multiFingerTouch;


    public BaseSearchResultsFragment(){}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        resultsAdapter = new ResultsAdapter(getActivity(), new ArrayList<Picture>());
        resultsAdapter.isLightboxVisible=false;

        // Asks for the next page near the bottom of the list and the previous page near the top.
        endlessScroll = new EndlessScrollListener() {
            @Override
            public void onLoadMore() {
                // One page at a time: the reply in flight would be taken for this page too.
                if (isLoading) {
                    endlessScroll.setIsNextPageLoading(false);
                    return;
                }
                // After earlier pages have been loaded, lastPageLoaded sits below the top of what
                // the list holds, so it jumps past the highest page; with highestPageLoaded 5 and
                // lastPageLoaded 3 the next request is for page 6.
                if (lastPageLoaded < highestPageLoaded){
                    lastPageLoaded = highestPageLoaded + 1;
                }
                loadMore = true;
                loadMoreItems();

                Log.d(TAG, "loadMore: onLoadMore: " + loadMore);
                Log.d(TAG, "loadLess: onLoadMore:  " + loadLess);
            }

            @Override
            public void onLoadLess() {
                // Once page 1 is the lowest page loaded, nothing lies before it, so both flags are
                // cleared and the listener stops asking for earlier pages.
                if (lowestPageLoaded<=1){
                    endlessScroll.setIsPreviousPageLoading(false);
                    endlessScroll.setHasLess(false);
                } else if (isLoading) {
                    // One page at a time: the reply in flight would be taken for this page too.
                    endlessScroll.setIsPreviousPageLoading(false);
                } else {
                    loadLess = true;
                    loadLessItems();
                    Log.d(TAG, "loadMore: onLoadLess: " + loadMore);
                    Log.d(TAG, "loadLess: onLoadLess: " + loadLess);
                }
            }


        };
        endlessScroll.setThreshold(20);

        resultsAdapter.setOnPictureClickListener(new ResultsAdapter.OnPictureClickListener() {
            @Override
            public void onClick(Picture picture, View v, int position){
                imageClickAction(picture, v, position);
            }
        });
        resultsAdapter.setOnPictureLongClickListener(new ResultsAdapter.OnPictureLongClickListener() {
            @Override
            public void onLongClick(Picture picture, View v){
                imageLongClickAction(picture, v);
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_search_results, container, false);
        addPullToRefreshFunctionality(rootView);
        return rootView;
    }

    /**
     * Pull-down loads the page before lowestPageLoaded through the same loadLessItems path as
     * scrolling up; the spinner is dismissed at once instead of tracking the request.
     */
    protected void addPullToRefreshFunctionality(View v){
        rootView = v;
        final TriggerDistanceSwipeRefreshLayout swipeContainer = rootView.findViewById(R.id.swipeContainer);

        // With page 1 already at the top nothing lies before it, so the gesture is turned off.
        if (lowestPageLoaded==1) {
            swipeContainer.setRefreshing(false);
            swipeContainer.setEnabled(false);
        }
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener(){

            @Override
            public void onRefresh(){
                swipeContainer.setRefreshing(false);
                // Same rule as onLoadLess: at page 1 the listener is told nothing earlier exists,
                // otherwise a previous page is requested unless one is already in flight.
                if (lowestPageLoaded <= 1) {
                    endlessScroll.setIsPreviousPageLoading(false);
                    endlessScroll.setHasLess(false);
                } else if (!isLoading) {
                    loadLess = true;
                    loadLessItems();
                }
            }
        });
    }

    /**
     * During a pinch the list is only scaled visually, and the new thumbnail height is applied
     * when the gesture ends; it needs searchResultsList and rootView, so it runs after
     * setupViewItems.
     */
    protected void addScaleFunctionality() {
        mThumbHeight = App.getInstance().getPreferences().getThumbHeight();

        // Zero means no height has been stored yet, so the default dimension is used.
        if (mThumbHeight == 0) {
            mThumbHeight = (int) App.getInstance().getApplicationContext().getResources().getDimension(R.dimen.default_picture_height);
        }

        int minThumbSizePx = (int) App.getInstance().getApplicationContext().getResources().getDimension(R.dimen.min_picture_height);
        int maxThumbSizePx = (int) App.getInstance().getApplicationContext().getResources().getDimension(R.dimen.max_picture_height);
        // A stored value outside the range is pulled to the nearest bound.
        mThumbHeight = Math.min(maxThumbSizePx, Math.max(minThumbSizePx, mThumbHeight));

        // Scale feature
        final TriggerDistanceSwipeRefreshLayout swipeContainer = rootView.findViewById(R.id.swipeContainer);
        mScaleDetector = new ScaleGestureDetector(getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            // Product of the scale factors in the current gesture, used as the list's visual
            // scale.
            private float zoom = 1f;

            // Status of grow or shrink: 1 = grow, -1 = shrink
            private int direction = 0;
            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                zoom = 1f;
                direction = 0;
                return true;
            }

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float scaleFactor = detector.getScaleFactor();
                // getScaleFactor is the change since the previous event, so the height compounds;
                // 200 px with a factor of 1.1 becomes 220 px before clamping.
                int newThumbHeight = Math.round(mThumbHeight * scaleFactor);
                int min = (int) App.getInstance().getApplicationContext().getResources().getDimension(R.dimen.min_picture_height);
                int max = (int) App.getInstance().getApplicationContext().getResources().getDimension(R.dimen.max_picture_height);
                newThumbHeight = Math.min(max, Math.max(min, newThumbHeight));

                mThumbHeight = newThumbHeight;

                zoom *= scaleFactor;
                int attemptedDirection = scaleFactor > 1 ? 1 : -1;

                // direction is 0 on the first event, so the product is 0 and the scale applies;
                // after that the visual scale is updated only while the pinch keeps its direction,
                // so the first event after a reversal is skipped.
                if (direction * attemptedDirection >= 0) {             // we have the same zoom direction
                    searchResultsList.setScaleX(zoom);
                    searchResultsList.setScaleY(zoom);
                }
                direction = attemptedDirection;

                return true;
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
                // Swipe refresh was disabled when a second finger touched, so it is turned back on
                // here.
                swipeContainer.setEnabled(true);
                // The final height is persisted, the adapter is asked to reload, and the temporary
                // list scale goes back to 1.
                App.getInstance().getPreferences().setThumbHeight(mThumbHeight);
                resultsAdapter.reloadPictures();
                zoom = 1f;
                searchResultsList.setScaleX(zoom);
                searchResultsList.setScaleY(zoom);
            }
        });

        searchResultsList.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // With two or more pointers pull-to-refresh is disabled so it cannot start during
                // the pinch, and the event is consumed; single-finger events return false and
                // reach the list for normal scrolling.
                multiFingerTouch = event.getPointerCount() > 1;
                if (multiFingerTouch) {
                    swipeContainer.setEnabled(false);
                }
                mScaleDetector.onTouchEvent(event);
                return multiFingerTouch;

            }
        });
    }

    /**
     * Turns an absolute result offset into the starting page and a row offset within that page:
     * with P items per page, offset 2P+10 sets firstPageLoaded to 3 and returns (int)(10 / 2.5) =
     * 4.
     */
    protected int getInternalOffset(int offset){
        firstPageLoaded = (offset/ Integer.parseInt(PictureService.ITEMS_PER_PAGE))+1;
        return (int) ((offset % Integer.parseInt(PictureService.ITEMS_PER_PAGE)) / imagesPerRowAverage);
    }

    @Override
    public View getView(){
        return super.getView();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState){
        super.onViewCreated(view, savedInstanceState);
        setupViewItems();
        addScaleFunctionality();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registered only while resumed; onPause unregisters, so bus replies are not delivered to
        // a paused fragment.
        App.getInstance().getBus().register(this);

        if (isFirstRun) {
            loadFirstItems();
        }
    }

    /**
     * Shows the footer spinner, marks a load in flight and resets every page counter to
     * firstPageLoaded.
     */
    protected void loadFirstItems(){
        // The footer is added only once; populateViewWithData removes it when data arrives.
        if (searchResultsList != null && searchResultsList.getFooterViewsCount() == 0){
            searchResultsList.addFooterView(listFooterProgress);
        }
        isLoading = true;
        endlessScroll.setIsNextPageLoading(true);

        // Reset page counters
        lastPageLoaded = firstPageLoaded;
        lowestPageLoaded = firstPageLoaded;
        highestPageLoaded = firstPageLoaded;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);
        if (searchResultsList != null) {
            // The list exists by now because onViewCreated has already run setupViewItems.
            searchResultsList.setOnScrollListener(endlessScroll);
        }
    }

    protected void setupViewItems(){
        searchResultsList = getView().findViewById(R.id.search_results_wrapper);
        searchResultsList.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_DISABLED);

        listFooterProgress = LayoutInflater.from(getActivity()).inflate(R.layout.footer_progress, null);

        if (searchResultsList != null) {
            // Empty header view
            searchResultsList.addHeaderView(new View(getActivity()), null, true);

            searchResultsList.setAdapter(resultsAdapter);
        }
    }

    @Override
    public void onPause(){
        super.onPause();
        mBus.unregister(this);
        isFirstRun = false;
    }

    protected BaseBusEvent getLoadEvent() {
        return null;
    }

    /**
     * Sets hasLess and hasMore on the scroll listener, merges the pictures at the end or the start
     * as the direction flag says, and clears the in-flight state at the end even when neither flag
     * is set.
     */
    protected void prepareForPopulateViewWithData(List<Picture> pictures, int totalNumberOfResults ){
        Log.d(TAG, "prepareForPopulateViewWithData: ");

        // Earlier pages exist only when the results did not open at page 1 and the current page is
        // above 1.
        boolean hasLess = (pictures != null && firstPageLoaded > 1 && lastPageLoaded > 1);
        endlessScroll.setHasLess(hasLess);

        // More pages exist only when the total exceeds one page, this reply is non-empty and the
        // total exceeds what the adapter holds.
        boolean hasMore = (totalNumberOfResults > Integer.parseInt(PictureService.ITEMS_PER_PAGE) && pictures != null)
            && (pictures.size() > 0 && totalNumberOfResults > resultsAdapter.getPictureList().size());
        endlessScroll.setHasMore(hasMore);

        Log.d(TAG, "loadMore: " + loadMore);
        Log.d(TAG, "loadLess: " + loadLess);

        if (loadMore){
            if (lastPageLoaded > highestPageLoaded){
                highestPageLoaded = lastPageLoaded;
            }
            Log.d(TAG, "highestPageLoaded: " + highestPageLoaded);
            Log.d(TAG, "lowestPageLoaded: " + lowestPageLoaded);
            resultsAdapter.addPictures(pictures);
            populateViewWithData(pictures, hasMore, false);
            onMoreItemsLoaded(hasMore);
            loadMore = false;
        }
        if (loadLess){
            // Prepending takes lastPageLoaded as the page just received and makes it the new lower
            // bound.
            lowestPageLoaded = lastPageLoaded;
            Log.d(TAG, "highestPageLoaded: " + highestPageLoaded);
            Log.d(TAG, "lowestPageLoaded: " + lowestPageLoaded);
            resultsAdapter.addPictures(0, pictures);
            populateViewWithData(pictures, hasLess, true);
            onLessItemsLoaded(hasLess);
            loadLess = false;
        }

        isLoading = false;
        endlessScroll.setIsNextPageLoading(false);
        endlessScroll.setIsPreviousPageLoading(false);
    }

    protected void scrollToOffset(final int internalPageOffset){
        // Runs only while the first page is still the last one loaded, so later pages do not move
        // the list; the scroll is posted so it happens after the list has laid out the new rows.
        if (lastPageLoaded == firstPageLoaded) {
            searchResultsList.post(new Runnable() {
                @Override
                public void run() {
                    searchResultsList.smoothScrollToPositionFromTop(internalPageOffset, 1);
                }
            });
        }
    }

    /**
     * When prepending, the first visible row and its top offset are recorded before loading and
     * restored after, shifted by the rows inserted above; first visible row 3 with 5 rows added
     * reselects row 8 at the same top, so the view does not jump.
     */
    protected void populateViewWithData(List<Picture> pictures, boolean hasMore, boolean sortAtTop){
        int index = 0;
        int top = 0;
        if (sortAtTop) {
            index = searchResultsList.getFirstVisiblePosition();
            // First visible child holds the current scroll offset
            View v = searchResultsList.getChildAt(0);
            top = (v == null) ? 0 : v.getTop();
        }

        resultsAdapter.loadPictures(pictures, hasMore, sortAtTop, false);
        searchResultsList.removeFooterView(listFooterProgress);

        endlessScroll.setIsNextPageLoading(false);
        endlessScroll.setIsPreviousPageLoading(false);
        if (sortAtTop) {
            searchResultsList.setSelectionFromTop(index + resultsAdapter.numberOfRowsAdded, top);
        }
    }

    protected void imageClickAction(Picture picture, View v, int position){
        openImageDetails(position);
    }

    /**
     * isFree picks the free-image detail screen; the list is trimmed to at most
     * MAX_PICTURE_LIST_SIZE_ALLOWED_FOR_INTENT pictures, and the position passed is the one inside
     * the trimmed list.
     */
    private void openImageDetails(int position){
        Intent i = new Intent(getActivity(), isFree?ImageFreeDetailsActivity.class:ImageDetailsActivity.class);

        TrimmedListResult trimmedListResult = trimPictureListAroundPosition(resultsAdapter.getPictureList(), MAX_PICTURE_LIST_SIZE_ALLOWED_FOR_INTENT, position, 0.2);
        i.putParcelableArrayListExtra("ImageIds", trimmedListResult.list);
        i.putExtra("ImageIdsPos", trimmedListResult.position);
        Activity activity = getActivity();
        // getActivity returns null once the fragment is detached, and then no screen is started.
        if (activity != null) {
            activity.startActivity(i);
        }
    }

    private static class TrimmedListResult {
        public ArrayList<Picture> list;
        public int position;

        public TrimmedListResult(ArrayList<Picture> list, int position) {
            this.list = list;
            this.position = position;
        }
    }

    /**
     * Cuts a list longer than maxSize to a window of maxSize items that puts the selection about
     * relativeOffset into it, clamped to the list ends. With 500 items, maxSize 200 and 0.2 the
     * offset is 40: selection 300 gives start 261 and position 39, selection 10 gives start 0, and
     * selection 490 gives start 300 and position 190. Shorter lists are returned unchanged.
     */
    private TrimmedListResult trimPictureListAroundPosition(ArrayList<Picture> pictures, int maxSize, int selectedPosition, double relativeOffset) {
        if (pictures.size() > maxSize) {
            int fixedOffset = (int) Math.round(maxSize * relativeOffset);
            int clampedStartIndex = Math.min(Math.max(selectedPosition - fixedOffset + 1, 0), pictures.size() - maxSize);
            pictures = new ArrayList<>(pictures.subList(clampedStartIndex, clampedStartIndex + maxSize));
            selectedPosition -= clampedStartIndex;
        }

        return new TrimmedListResult(pictures, selectedPosition);
    }

    protected void imageLongClickAction(Picture picture, View v){

    }

    /**
     * Shows the footer spinner once and marks a forward load in flight.
     */
    protected void loadMoreItems(){
        if (searchResultsList!=null && searchResultsList.getFooterViewsCount()==0){
            searchResultsList.addFooterView(listFooterProgress);
        }
        isLoading = true;
        endlessScroll.setIsNextPageLoading(true);
    }

    protected void loadLessItems(){
        // Marks a backward load in flight; no footer spinner is shown for this direction.
        isLoading = true;
        endlessScroll.setIsPreviousPageLoading(true);
    }

    /**
     * When more pages remain, lastPageLoaded moves one past the highest page held; highest 4 and
     * last 2 give 5.
     */
    protected void onMoreItemsLoaded(boolean hasMore){
        if (hasMore){
            if (lastPageLoaded < highestPageLoaded) {
                lastPageLoaded = highestPageLoaded;
            }

            lastPageLoaded++;
        }
        endlessScroll.setHasMore(hasMore);
    }

    protected void onLessItemsLoaded(boolean hasLess){
        endlessScroll.setHasLess(hasLess);
    }

    protected void createLightbox(String defaultLbId) {
        Lightbox lightbox = new Lightbox();
        lightbox.setName(getString(R.string.mobile_lightbox));
        lightbox.setLightboxId(defaultLbId);

        App.getInstance().getUserPreferences().setDefaultLightbox(Lightbox.buildToJSON(lightbox));
    }

    /**
     * With lightboxes but no stored default, the first one becomes the default; with none, a
     * create request is posted on the bus; with a default already stored, nothing changes.
     */
    protected void updateLightbox(List<Lightbox> lbs) {
        Lightbox defaultLb = Lightbox.getDefaultLightbox(getActivity());
        if (lbs.size() > 0 && defaultLb == null) {
            // There is no default, but user has some lightboxes
            // Pick one
            App.getInstance().getUserPreferences().setDefaultLightbox(Lightbox.buildToJSON(lbs.get(0)));
        } else if (lbs.size() == 0) {
            // Create mobile lightbox
            mBus.post(new PictureService.CreateLightboxEvent(getString(R.string.mobile_lightbox), null));
        }
    }

    public boolean isFree(){
        return this.isFree;
    }

    public void setFree(boolean free){
        this.isFree = free;
    }
}

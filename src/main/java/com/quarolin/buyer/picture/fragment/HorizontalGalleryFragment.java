/*
 * Provides a base fragment that shows a titled, horizontally scrolling strip of thumbnails and
 * pages more items into it. onCreateView builds the RecyclerView with an adapter from the
 * overridable buildAdapter, a layout manager with one display width of extra layout space, a
 * recycle hook that clears Glide requests, and touch and scroll listeners. Loading runs through
 * _loadMoreItems, which passes the current page to the subclass's loadItems and then advances
 * page; the subclass must later call onItemsLoaded or onLoadError to clear isLoading. onResume
 * registers on the event bus and starts a load when the adapter is empty, and onPause unregisters
 * and rolls back a page still in flight.
 */
package com.quarolin.buyer.picture.fragment;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.ListPreloader;
import com.bumptech.glide.util.ViewPreloadSizeProvider;
import com.quarolin.buyer.App;
import com.quarolin.buyer.BaseFragment;
import com.quarolin.buyer.R;
import com.quarolin.buyer.picture.adapter.GalleryRecyclerViewAdapter;

public abstract class HorizontalGalleryFragment extends BaseFragment implements View.OnClickListener {

    private static String TAG = HorizontalGalleryFragment.class.getName();
    protected RecyclerView rvPhotos;
    protected GalleryRecyclerViewAdapter adapter;
    protected TextView sectionName;
    protected TextView viewAll;
    protected String title;
    /**
     * Guard that is set while a page request is outstanding; _loadMoreItems does nothing while it
     * is true.
     */
    protected boolean isLoading = false;
    /**
     * Next page number to request, starting at 1; it is incremented as soon as a request is
     * issued, so it runs one ahead of the page in flight.
     */
    protected int page = 1;
    /**
     * When false, reloadThumbs never starts a load on resume, leaving scrolling as the only
     * trigger.
     */
    protected boolean autoload = true;
    /**
     * Read only in onCreateView, so it must be set before the view is created to decide whether
     * the scroll listener is attached.
     */
    public boolean autoloadOnScroll = true;
    public static final String EVENT_REPLY_SECTION_FRAGMENT = "REPLY_SECTION_FRAGMENT";

    protected ListPreloader.PreloadSizeProvider preloadSizeProvider;

    public HorizontalGalleryFragment() {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View gallery = inflater.inflate(R.layout.fragment_horizontal_gallery, container, false);
        sectionName = gallery.findViewById(R.id.section_name);
        viewAll = gallery.findViewById(R.id.section_view_all);
        sectionName.setText(title);
        viewAll.setOnClickListener(this);

        rvPhotos = gallery.findViewById(R.id.images_recycler_view);

        adapter = buildAdapter();
        rvPhotos.setAdapter(adapter);
        // One full display width of extra layout space makes the layout manager lay out and bind
        // items beyond the visible area, so their thumbnails start loading before they scroll in.
        int displayWidth = App.getInstance().getDisplayWidth();
        CustomLayoutManager linearLayoutManager = new CustomLayoutManager(getActivity());
        linearLayoutManager.setExtraSpace(displayWidth);
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        rvPhotos.setLayoutManager(linearLayoutManager);
        rvPhotos.setFocusable(false);
        // Each recycled holder is cast to the gallery adapter's ViewHolder; clearing its Glide
        // request keeps a late load from landing in a reused thumbnail.
        rvPhotos.setRecyclerListener(new RecyclerView.RecyclerListener() {
            @Override
            public void onViewRecycled(RecyclerView.ViewHolder holder) {
                GalleryRecyclerViewAdapter.ViewHolder concreteHolder = (GalleryRecyclerViewAdapter.ViewHolder) holder;
                Glide.clear(concreteHolder.thumb);
            }
        });
        // Without this listener the strip loads only through reloadThumbs, that is, on resume
        // while empty.
        if (autoloadOnScroll) {
            rvPhotos.addOnScrollListener(new InfiniteScrollListener());
        }
        rvPhotos.addOnItemTouchListener(preventParentScrollListener);

        preloadSizeProvider = new ViewPreloadSizeProvider();
        adapter.setPreloadSizeProvider((ViewPreloadSizeProvider) preloadSizeProvider);
        // Keeps up to three offscreen holders bound, so a short scroll back does not rebind them.
        rvPhotos.setItemViewCacheSize(3);

        return gallery;
    }

    /**
     * Called once per view creation from onCreateView; subclasses override it to supply their own
     * adapter type.
     */
    protected GalleryRecyclerViewAdapter buildAdapter() {
        return new GalleryRecyclerViewAdapter(getActivity(), (ViewPreloadSizeProvider) preloadSizeProvider);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered here and unregistered in onPause, so bus events reach the fragment only while
        // it is resumed.
        App.getInstance().getBus().register(this);
        reloadThumbs();
    }

    /**
     * Loads only when the adapter is empty, so returning to the fragment does not append a second
     * copy of items already shown.
     */
    public void reloadThumbs() {
        if (autoload && adapter.getItemCount() == 0) {
            _loadMoreItems();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onPause() {
        super.onPause();
        mBus.unregister(this);
        // A reply that comes while unregistered is lost, so the page in flight is asked for again
        // by the next resume or scroll.
        if (isLoading) page--;
        isLoading = false;
    }

    /**
     * Both checks must pass: no page in flight and the adapter reporting more items. Example: with
     * page 1 and nothing loading, loadItems(1) runs and page becomes 2; a second call before
     * onItemsLoaded is ignored.
     */
    protected void _loadMoreItems() {
        if (!( isLoading) && adapter.hasMore()) {
            isLoading = true;
            loadItems(page);
            page++;
        }
    }

    /**
     * Subclasses fetch the given page and must then call onItemsLoaded or onLoadError; until then
     * isLoading blocks every further load.
     */
    public abstract void loadItems(int page);

    /**
     * Only clears the guard; the page argument is not used here.
     */
    protected void onItemsLoaded(int page) {
        isLoading = false;
    }

    /**
     * Steps back to the page that failed to load (when this fragment asked for it), clears the
     * guard and re-enables hasMore so a later scroll, resume or reconnect asks for it again.
     */
    protected void onLoadError() {
        if (isLoading) page--;
        isLoading = false;
        adapter.setHasMore(true);
    }

    /**
     * Calls _loadMoreItems from scroll callbacks once the last visible position comes within
     * LOAD_MORE_OFFSET items of the end of the adapter.
     */
    class InfiniteScrollListener extends RecyclerView.OnScrollListener {
        private final String TAG = "Recycler.OnScrollListener";
        private int tmpFirstVisible = -1;
        private int tmpVisibleCount = -1;
        private int tmpItemCount = -1;
        private int tmpLastVisibleItemPosition = -1;
        private final int LOAD_MORE_OFFSET = 10;

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
            int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();
            int lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition();
            int visibleItemCount = Math.abs(firstVisibleItemPosition - lastVisibleItemPosition);
            int totalItemCount = recyclerView.getAdapter().getItemCount();

            // onScrolled fires for every small movement, so the end check runs only when the first
            // or last visible position, or the gap between them, changes. Example: with 30 items
            // and last visible position 20, 20 + 10 = 30 >= 30 requests the next page.
            if (  (firstVisibleItemPosition != tmpFirstVisible) || (visibleItemCount != tmpVisibleCount) ||
                    (tmpLastVisibleItemPosition !=  lastVisibleItemPosition) ) {
                // load the next page once the last visible item is close to the end
                int pos = lastVisibleItemPosition + LOAD_MORE_OFFSET;
                if (pos >= totalItemCount) {
                    _loadMoreItems();
                }
                // Remember these positions so a following callback with the same ones is skipped.
                tmpFirstVisible = firstVisibleItemPosition;
                tmpVisibleCount = visibleItemCount;
                tmpItemCount = totalItemCount;
                tmpLastVisibleItemPosition = lastVisibleItemPosition;
            }
        }
    }

    /**
     * Watches touches without consuming them, since it always returns false, and once a drag moves
     * horizontally more than SCROLL_THRESHOLD pixels it stops ancestors from intercepting, so a
     * vertically scrolling parent does not take over a sideways swipe.
     */
    private RecyclerView.OnItemTouchListener preventParentScrollListener = new RecyclerView.OnItemTouchListener() {
        private float mDownX;
        private float mDownY;
        private final float SCROLL_THRESHOLD = 10;

        @Override
        public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent motionEvent) {
            switch (motionEvent.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // Record where the gesture started; the MOVE check measures distance from this
                    // point.
                    mDownX = motionEvent.getX();
                    mDownY = motionEvent.getY();
                    break;
                case MotionEvent.ACTION_MOVE:
                    // keep the parent from taking over a horizontal swipe
                    if (Math.abs(mDownX - motionEvent.getX()) > SCROLL_THRESHOLD) {
                        recyclerView.getParent().requestDisallowInterceptTouchEvent(true);
                    }
                    break;

                // When the gesture ends or is cancelled, interception is handed back so the parent
                // can scroll on later vertical drags.
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    recyclerView.getParent().requestDisallowInterceptTouchEvent(false);
                    break;
            }

            return false;
        }

        @Override
        public void onTouchEvent(RecyclerView recyclerView, MotionEvent motionEvent) {
        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        }
    };

    /**
     * LinearLayoutManager that reports a fixed extra layout space, which onCreateView sets to the
     * display width.
     */
    static class CustomLayoutManager extends LinearLayoutManager {

        private int extraSpace;

        public CustomLayoutManager(Context context) {
            super(context);
        }

        public CustomLayoutManager(Context context, int orientation, boolean reverseLayout) {
            super(context, orientation, reverseLayout);
        }

        public CustomLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
            super(context, attrs, defStyleAttr, defStyleRes);
        }

        @Override
        protected int getExtraLayoutSpace(RecyclerView.State state) {
            return extraSpace;
        }

        public void setExtraSpace(int extraSpace)
        {
            this.extraSpace = extraSpace;
        }
    }


    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

}

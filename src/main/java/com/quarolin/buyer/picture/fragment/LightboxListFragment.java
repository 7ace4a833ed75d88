/*
 * Shows the user's lightboxes as a paged list that can start in the middle and grow in both
 * directions. Pages are requested by posting GetLightboxesEvent on the bus, tagged with a reply
 * key, and each matching GetLightboxesLoadedEvent is appended or prepended according to the
 * loadMore and loadLess flags. Page bookkeeping (firstPageLoaded, lastPageLoaded,
 * lowestPageLoaded, highestPageLoaded) is shared between the scroll callbacks, pull-to-refresh and
 * the reply handler. A header row creates a lightbox in rename mode, which locks the drawer and
 * disables item clicks until onLightboxCreated ends it. A background HandlerThread prefetches
 * cover images of each new page through Glide.
 */
package com.quarolin.buyer.picture.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ImageView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.ListPreloader;
import com.bumptech.glide.MemoryCategory;
import com.bumptech.glide.request.FutureTarget;
import com.bumptech.glide.util.ViewPreloadSizeProvider;
import com.quarolin.buyer.App;
import com.quarolin.buyer.BaseFragment;
import com.quarolin.buyer.R;
import com.quarolin.buyer.activity.DrawerActivity;
import com.quarolin.buyer.activity.LightboxPicturesActivity;
import com.quarolin.buyer.glide.Factories;
import com.quarolin.buyer.picture.Lightbox;
import com.quarolin.buyer.picture.adapter.LightboxesAdapter;
import com.quarolin.buyer.picture.service.PictureService;
import com.quarolin.buyer.utils.EditModeListener;
import com.quarolin.buyer.utils.EndlessScrollListener;
import com.quarolin.buyer.utils.RenameModeListener;
import com.quarolin.buyer.utils.TriggerDistanceSwipeRefreshLayout;
import com.quarolin.buyer.utils.parallax.OnDetectScrollListener;
import com.quarolin.buyer.utils.parallax.ParallaxListView;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

public class LightboxListFragment extends BaseFragment implements AdapterView.OnItemClickListener,
        View.OnClickListener, RenameModeListener {

    /**
     * Also used as the analytics screen name when the fragment becomes visible.
     */
    private static final String TAG = "LightboxListFragment";
    /**
     * Number of rows ahead of the visible ones whose cover images ListPreloader requests.
     */
    private static final int PRELOAD_AHEAD_ITEMS = 5;
    /**
     * Set as replyTo on every page request; onGetLightboxesLoaded drops any loaded event carrying
     * another tag, so replies meant for other subscribers never enter this list.
     */
    private static final String EVENT_REPLY_LIGHTBOXES_RESULT = "EVENT_REPLY_LIGHTBOXES_RESULT";


    public ParallaxListView lightboxesLV;
    public EditModeListener editModeListener;

    private LightboxesAdapter lightboxesAdapter = null;
    private EndlessScrollListener scrollListener;

    private HandlerThread backgroundThread;
    private Handler backgroundHandler;
    private BackgroundThumbnailFetcher backgroundThumbnailFetcher;

    private ViewPreloadSizeProvider<Lightbox> preloadSizeProvider;
    private View createLightboxHeaderView;
    private View listFooterProgress;

    private boolean shouldSeeOptionMenu = true;
    private boolean hasMore = true;
    private Lightbox lastModifiedLightbox = null;
    /**
     * Page cursor, 1-based: before a downward request it is the page to fetch, and after a
     * non-empty reply it is advanced past the highest page loaded.
     */
    protected int lastPageLoaded = 1;
    /**
     * Page that contains the opening offset; getInternalOffset sets it.
     */
    protected int firstPageLoaded = 1;
    /**
     * Both stay -1 until arguments set them to firstPageLoaded in onCreate.
     */
    protected int highestPageLoaded = -1;
    protected int lowestPageLoaded = -1;
    /**
     * Row index of the opening offset within firstPageLoaded, used to scroll there after the first
     * reply.
     */
    private int internalPageOffset;
    private int offset;
    /**
     * Cleared in onPause, so loadFirstItems requests data only before the first pause.
     */
    private boolean isFirstRun = true;
    /**
     * Tell the reply handler whether to append or prepend; loadMore starts true so the first page
     * is appended.
     */
    private boolean loadMore = true;
    private boolean loadLess = false;
    private View rootView;

    /**
     * @return The {@link LightboxesAdapter} for this fragment
     */
    public LightboxesAdapter getLightboxesAdapter() {
        return lightboxesAdapter;
    }

    /**
     * Sets the {@link EditModeListener} that is told when the edit mode changes
     *
     * @param editModeListener a callback interface for edit mode changes
     */
    public void setEditModeListener(EditModeListener editModeListener) {
        this.editModeListener = editModeListener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Looper for BackgroundThumbnailFetcher runs; it is quit in onDestroy.
        backgroundThread = new HandlerThread("BackgroundThumbnailHandlerThread");
        backgroundThread.start();
        backgroundHandler = new Handler(backgroundThread.getLooper());
        Glide.get(getActivity()).setMemoryCategory(MemoryCategory.HIGH);

        if (getArguments() != null) {
            // The offset arrives as a String; a missing or non-numeric value makes parseInt throw
            // NumberFormatException.
            offset = Integer.parseInt(getArguments().getString("Offset"));
            // getInternalOffset also sets firstPageLoaded, so it must run before the three
            // assignments below that copy it.
            internalPageOffset = getInternalOffset(offset);
            lastPageLoaded = firstPageLoaded;
            lowestPageLoaded = firstPageLoaded;
            highestPageLoaded = firstPageLoaded;
        }
    }

    protected void addPullToRefreshFunctionality(View rootView) {
        final TriggerDistanceSwipeRefreshLayout swipeContainer = rootView.findViewById(R.id.swipeContainer);

        // Starting on page 1 there is nothing above to load, so pull-to-refresh is turned off.
        if (lowestPageLoaded == 1) {
            swipeContainer.setRefreshing(false);
            swipeContainer.setEnabled(false);
        }

        swipeContainer.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // The spinner is cleared at once; the earlier page arrives later through
                        // onGetLightboxesLoaded.
                        swipeContainer.setRefreshing(false);

                        // Already at page 1: clear the previous-page flags so the scroll listener
                        // stops asking.
                        if (lastPageLoaded == 1) {
                            scrollListener.setIsPreviousPageLoading(false);
                            scrollListener.setHasLess(false);
                            return;
                        }
                        loadLess = true;
                        loadLessItems();
                    }
                }

        );
    }

    /**
     * Splits an absolute offset into a 1-based page and a row within it. If
     * ITEMS_PER_PAGE_LIGHTBOX were 20, offset 45 gives firstPageLoaded 45 / 20 + 1 = 3 and returns
     * 45 % 20 = 5.
     */
    protected int getInternalOffset(int offset) {

        firstPageLoaded = offset / Integer.parseInt(PictureService.ITEMS_PER_PAGE_LIGHTBOX);
        firstPageLoaded++;

        return offset % Integer.parseInt(PictureService.ITEMS_PER_PAGE_LIGHTBOX);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept so setupViewItems can find the list in onActivityCreated.
        rootView = inflater.inflate(R.layout.fragment_lightbox_list, container, false);
        addPullToRefreshFunctionality(rootView);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setupViewItems();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered only while resumed and unregistered in onPause, so bus replies are handled
        // only in that window.
        this.mBus.register(this);
        // A lightbox copied elsewhere is shown at the top once, then removed from the session so
        // the next resume does not insert it again.
        if (App.getInstance().getUserSession().getCopiedLightbox() != null) {
            lightboxesAdapter.insert(App.getInstance().getUserSession().getCopiedLightbox(), 0);
            lightboxesAdapter.notifyDataSetChanged();
            App.getInstance().getUserSession().setCopiedLightbox(null);
        }
        syncListItemWithLastModified();

        changeMenuButton(1);
    }

    protected void scrollToOffset(final int internalPageOffset) {
        // Only true while handling the reply to the starting page, because the reply handler calls
        // this before advancing lastPageLoaded.
        if (lastPageLoaded == firstPageLoaded) {
            // Posted so the scroll runs after the list has laid out the newly added rows.
            lightboxesLV.post(new Runnable() {
                @Override
                public void run() {
                    lightboxesLV.smoothScrollToPosition(internalPageOffset);
                }
            });
        }
    }

    /**
     * Checks for the last modified lightbox and puts it in the list in place of the last clicked
     * one, so that the info is up to date when resuming. Loads the first items otherwise.
     */
    private void syncListItemWithLastModified() {
        try {
            // Any JSONException, from parsing or from building, leaves lastModifiedLightbox null.
            String lastModifiedLightboxJson = App.getInstance().getUserPreferences().getLastModifiedLightbox();
            if (lastModifiedLightboxJson == null) {
                lastModifiedLightboxJson = "";
            }
            lastModifiedLightbox = Lightbox.buildFromJSON(new JSONObject(lastModifiedLightboxJson));
        } catch (JSONException e) {
            lastModifiedLightbox = null;
        }

        // With no modified lightbox or an empty list, the initial page is requested instead, which
        // happens only before the first pause.
        if (lastModifiedLightbox != null && lightboxesAdapter.getCount() > 0) {
            updateLightboxImagesCount();
        } else {
            loadFirstItems();
        }
    }

    /**
     * Replaces the last clicked lightbox in the adapter with the last modified one.
     */
    private void updateLightboxImagesCount() {
        // The removed entry is the one stored by onItemClick when the user opened it.
        if (lightboxesAdapter.getCount() > 0) {
            lightboxesAdapter.remove(App.getInstance().lastClickedLightbox);
            // The stored index is a ListView position, which counts the create header, so 1 is
            // subtracted to get the adapter index: with the header shown, position 3 becomes
            // adapter index 2.
            lightboxesAdapter.insert(lastModifiedLightbox, App.getInstance().lastClickedLightboxIndex - 1);
            lightboxesAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        this.mBus.unregister(this);

        // clear the recent lightbox metadata
        App.getInstance().getUserPreferences().setLastModifiedLightbox(null);
        isFirstRun = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Ends edit mode and unlocks the drawer in case the fragment goes away while renaming or
        // editing.
        editModeListener.onEditModeChanged(false);
        ((DrawerActivity) getActivity()).mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);

        // cancel only sets a flag checked between items; a fetch already waiting on Glide finishes
        // first.
        if (backgroundThumbnailFetcher != null) {
            backgroundThumbnailFetcher.cancel();
            backgroundThumbnailFetcher = null;
        }
        // Quitting the looper drops any fetcher still queued but not yet started.
        backgroundThread.quit();
        backgroundThread = null;
    }

    @Override
    public void onRenameMode(boolean renameMode) {
        // Rename mode blocks navigation: no item clicks, no edit menu item, drawer closed and
        // locked, and no create header so a second new lightbox cannot be started.
        if (renameMode) {
            lightboxesLV.setOnItemClickListener(null);
            shouldSeeOptionMenu = false;
            ((DrawerActivity) getActivity()).mDrawerToggle.setDrawerIndicatorEnabled(false);
            ((DrawerActivity) getActivity()).mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            lightboxesLV.removeHeaderView(createLightboxHeaderView);
            getActivity().setTitle(R.string.edit_lightboxes);

        } else {
            lightboxesLV.setOnItemClickListener(this);
            shouldSeeOptionMenu = true;
            ((DrawerActivity) getActivity()).mDrawerToggle.setDrawerIndicatorEnabled(true);
            ((DrawerActivity) getActivity()).mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            getActivity().setTitle(R.string.lightboxes);

            // Re-added only when absent, so repeated calls never stack two headers.
            if (lightboxesLV.getHeaderViewsCount() == 0) {
                lightboxesLV.addHeaderView(createLightboxHeaderView);
            }
        }
        // Makes onPrepareOptionsMenu run again and read shouldSeeOptionMenu.
        getActivity().invalidateOptionsMenu();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Log.d(TAG, "Low memory detected, clearing photos memory cache.");
        Glide.get(getActivity()).clearMemory();
    }

    @Subscribe
    public void onGetLightboxesLoaded(PictureService.GetLightboxesLoadedEvent event) {
        if (!event.hasReplyTo() ||
                !event.getReplyTo().equals(EVENT_REPLY_LIGHTBOXES_RESULT)) {
            return; // The event was not intended for this fragment.
        }

        // An empty reply on an empty list asks the service to create a default lightbox; its
        // result arrives in onLightboxCreated.
        if (event.lightboxes.size() == 0 && lightboxesAdapter.getCount() == 0) {
            mBus.post(new PictureService.CreateLightboxEvent(getString(R.string.mobile_lightbox), null));
        }

        // The adapter count is read before this page is added, so more is true while the rows
        // shown so far are below the server total.
        boolean more = (event.lightboxes != null && event.lightboxes.size() > 0 && lightboxesAdapter.getCount() < event.totalItemsCount);
        scrollListener.setHasMore(more);
        scrollListener.setIsNextPageLoading(false);

        // Earlier pages exist only when both the starting page and the cursor are above page 1.
        boolean less = (event.lightboxes != null && firstPageLoaded > 1 && lastPageLoaded > 1);
        scrollListener.setHasLess(less);
        scrollListener.setIsPreviousPageLoading(false);

        Log.d(TAG, "onGetLightboxesLoaded: " + event.lightboxes.size());
        List<String> ids = null;
        // A reply with no items, or arriving when the list already holds the total, adds nothing
        // and leaves ids null, so the cursor is not advanced.
        if (event.lightboxes.size() > 0 &&
                (lightboxesAdapter.getCount() < event.totalItemsCount)) {
            ids = new ArrayList<>();
            // Starts at -1 so prepended items take indexes 0, 1, 2 and keep the server order at
            // the top.
            int i = -1;
            for (Lightbox lightbox : event.lightboxes) {
                ids.add(lightbox.getLightboxId());
                // New rows take the list's current edit mode.
                if (lightboxesAdapter.isEditMode()) {
                    lightbox.setEditMode(true);
                }
            }

            // The first lightbox received becomes the default when none is stored yet.
            if (App.getInstance().getUserPreferences().getDefaultLightbox().isEmpty() && event.lightboxes.size() > 0) {
                App.getInstance().getUserPreferences().setDefaultLightbox(Lightbox.buildToJSON(event.lightboxes.get(0)));
            }

            // Only the newest page's covers are prefetched; the earlier fetcher stops at its next
            // item.
            if (backgroundThumbnailFetcher != null) {
                backgroundThumbnailFetcher.cancel();
            }

            backgroundThumbnailFetcher = new BackgroundThumbnailFetcher(getActivity(), event.lightboxes);
            backgroundHandler.post(backgroundThumbnailFetcher);

            if (loadMore) {
                lightboxesAdapter.addAll(event.lightboxes);
            }

            if (loadLess) {
                for (Lightbox lightbox : event.lightboxes) {
                    lightboxesAdapter.insert(lightbox, ++i);
                }

                lightboxesAdapter.notifyDataSetChanged();

                //keeps the scroll position
                int currentFirstVisPos = lightboxesLV.getFirstVisiblePosition();
                View item = lightboxesLV.getChildAt(0);
                int top = (item == null) ? 0 : item.getTop();
                lightboxesLV.setSelectionFromTop(currentFirstVisPos + event.lightboxes.size(), top);
            }
        }

        scrollToOffset(internalPageOffset);

        // After an earlier page was loaded the cursor is behind the highest page, so it jumps to
        // that page and is then advanced past it. Starting at page 3: the first reply leaves
        // highest 3 and cursor 4; loading page 2 upward sets the cursor to 2, which jumps back to
        // 3 and becomes 4 again.
        if (lastPageLoaded > highestPageLoaded) {
            highestPageLoaded = lastPageLoaded;
        }

        if (ids != null && !ids.isEmpty() && lastPageLoaded < highestPageLoaded) {
            lastPageLoaded = highestPageLoaded;
        }

        if (ids != null && !ids.isEmpty()) {
            lastPageLoaded++;
        }
        // Flags are reset, so a later reply is added only if a new request sets one of them again.
        lightboxesLV.removeFooterView(listFooterProgress);
        loadMore = false;
        loadLess = false;
    }


    // Handling the result of creation of a new lightbox
    @Subscribe
    public void onLightboxCreated(PictureService.CreateLightboxLoadedEvent event) {
        // With an empty list a local entry is built from the new id; otherwise item 0 is the row
        // inserted by createLightbox and only receives its server id.
        if (lightboxesAdapter.getCount() == 0) {
            Lightbox newLightbox = new Lightbox();
            newLightbox.setName(getString(R.string.mobile_lightbox));
            newLightbox.setLightboxId(event.lightboxId);
            newLightbox.setEditable("1");
            newLightbox.setShared("0");
            newLightbox.setOwner(App.getInstance().getPreferences().getUsername());
            lightboxesAdapter.add(newLightbox);
        } else {
            lightboxesAdapter.getItem(0).setLightboxId(event.lightboxId);
        }
        // Item 0 is stored as the default lightbox in both cases.
        App.getInstance().getUserPreferences().setDefaultLightbox(Lightbox.buildToJSON(lightboxesAdapter.getItem(0)));
        lightboxesAdapter.getItem(0).setRenameMode(false);
        lightboxesAdapter.setRenamedPosition(-1);
        // setupViewItems sets this fragment as the adapter's rename listener, so this call
        // restores clicks, the menu item, the drawer and the header.
        lightboxesAdapter.renameModeListener.onRenameMode(false);
        lightboxesAdapter.notifyDataSetChanged();
    }

    @Subscribe
    public void onLightboxCreateFailed(PictureService.CreateLightboxErrorEvent event) {
        lightboxCreatedAlertDialog(event.message);
    }

    private void setupViewItems() {
        // rootView is set in onCreateView, so this must run after it.
        lightboxesLV = rootView.findViewById(R.id.lightbox_list);
        lightboxesLV.setOnItemClickListener(this);

        LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
        createLightboxHeaderView = layoutInflater.inflate(R.layout.view_create_lightbox, null);
        createLightboxHeaderView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createLightbox();
            }
        });
        // Guard against adding the create header twice.
        if (lightboxesLV.getHeaderViewsCount() == 0) {
            lightboxesLV.addHeaderView(createLightboxHeaderView);
        }

        listFooterProgress = layoutInflater.inflate(R.layout.footer_progress, null);

        //adding preloading images
        preloadSizeProvider = new ViewPreloadSizeProvider<>();
        // The adapter and the preloader share one size provider, so preloaded images match the
        // size the rows display.
        lightboxesAdapter = new LightboxesAdapter(getActivity(), this, preloadSizeProvider);
        lightboxesAdapter.setRenameModeListener(this);
        ListPreloader<Lightbox> preloader =
                new ListPreloader<>(lightboxesAdapter, preloadSizeProvider, PRELOAD_AHEAD_ITEMS);
        lightboxesLV.addOnScrollListener(preloader);

        lightboxesLV.setAdapter(lightboxesAdapter);
        setupParallaxList();

        scrollListener = new EndlessScrollListener(this) {
            @Override
            public void onLoadMore() {
                // Skips past pages already fetched when the cursor is behind highestPageLoaded.
                if (lastPageLoaded < highestPageLoaded) {
                    lastPageLoaded = highestPageLoaded + 1;
                }
                loadMore = true;
                loadMoreItems();
            }

            @Override
            public void onLoadLess() {
                // No page exists above page 1, so the previous-page flags are cleared and nothing
                // is requested.
                if (lastPageLoaded == 1) {
                    scrollListener.setIsPreviousPageLoading(false);
                    scrollListener.setHasLess(false);
                    return;
                }

                loadLess = true;

                loadLessItems();
            }
        };
        lightboxesLV.addOnScrollListener(scrollListener);
    }

    /**
     * Creates a new empty Lightbox in edit and rename mode and inserts it at the top of the list
     */
    private void createLightbox() {
        // The new row has no id here; onLightboxCreated writes the server id into item 0.
        Lightbox emptyLightbox = new Lightbox();
        emptyLightbox.setEditMode(true);
        emptyLightbox.setRenameMode(true);
        emptyLightbox.setShared("0");
        emptyLightbox.setEditable("1");
        emptyLightbox.setOwner(App.getInstance().getPreferences().getUsername());
        // Inserted at index 0 and marked as the renamed position, which keeps back navigation
        // blocked until rename mode ends.
        lightboxesAdapter.insert(emptyLightbox, 0);
        lightboxesAdapter.setRenamedPosition(0);
        getActivity().invalidateOptionsMenu();
        lightboxesLV.removeHeaderView(createLightboxHeaderView);
        lightboxesAdapter.renameModeListener.onRenameMode(true);
    }

    private void setupParallaxList() {
        lightboxesLV.setOnDetectScrollListener(new OnDetectScrollListener() {
            @Override
            public void onUpScrolling() {
                // Covers shift 1.5 pixels against each scroll step, giving the parallax effect.
                translateParallaxImage(0.0f, -1.5f);
            }

            @Override
            public void onDownScrolling() {
                translateParallaxImage(0.0f, 1.5f);
            }
        });
    }

    private void translateParallaxImage(float dx, float dy) {
        int firstPosition = lightboxesLV.getFirstVisiblePosition();
        int lastPosition = lightboxesLV.getLastVisiblePosition();

        // Visible children number last minus first plus one; header and footer rows have no
        // lightbox_cover and are skipped by the null check.
        for (int i = 0; i <= lastPosition - firstPosition; i++) {
            View child = lightboxesLV.getChildAt(i);

            ImageView imageView = child.findViewById(R.id.lightbox_cover);
            if (imageView != null) {
                // The view's matrix is shifted, set back and redrawn, so the offset builds up
                // across scroll steps.
                Matrix matrix = imageView.getImageMatrix();
                matrix.postTranslate(dx, dy);
                imageView.setImageMatrix(matrix);
                imageView.invalidate();
            }
        }
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (!lightboxesAdapter.isEditMode()) {
            // The list's adapter wraps the header, so the raw position maps to the right lightbox
            // here.
            Lightbox clickedLightbox = (Lightbox) parent.getAdapter().getItem(position);
            Intent intent = new Intent(getActivity(), LightboxPicturesActivity.class);
            intent.putExtra("key_lightbox", clickedLightbox);
            startActivity(intent);
            // Stored so updateLightboxImagesCount can replace this row with fresher data on
            // return.
            App.getInstance().lastClickedLightbox = clickedLightbox;
            App.getInstance().lastClickedLightboxIndex = position;
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        final MenuItem item = menu.findItem(R.id.action_edit);
        if (shouldSeeOptionMenu) {
            item.setVisible(true);
        } else {
            item.setVisible(false);
        }
        if (lightboxesAdapter != null) {
            // The title shows which action tapping it performs, done while editing and edit
            // otherwise.
            item.setTitle(lightboxesAdapter.isEditMode() ? R.string.done : R.string.edit);
        }
    }

    private void lightboxCreatedAlertDialog(String message) {
        new AlertDialog.Builder(getActivity())
                .setTitle("Error")
                .setMessage(message)
                // Specifying a listener allows you to take an action before dismissing the dialog.
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .create()
                .show();
    }

    private void loadMoreItems() {
        // The footer spinner stays until the reply handler removes it.
        if (lightboxesLV.getFooterViewsCount() == 0) {
            lightboxesLV.addFooterView(listFooterProgress);
        }
        PictureService.GetLightboxesEvent getLightboxesEvent = new PictureService.GetLightboxesEvent(lastPageLoaded);
        getLightboxesEvent.setReplyTo(EVENT_REPLY_LIGHTBOXES_RESULT);
        mBus.post(getLightboxesEvent);

        // Records the requested page at once, before the reply arrives.
        highestPageLoaded = lastPageLoaded;
    }

    private void loadLessItems() {
        // When the cursor sits at or past the starting page, the request is built from the lowest
        // page loaded: lowest 3 and cursor 5 give cursor 3, a request for page 2, and lowest 2.
        if (lastPageLoaded >= firstPageLoaded) {
            lastPageLoaded = lowestPageLoaded;
        }

        if (lastPageLoaded > 1) {
            lastPageLoaded--;

            PictureService.GetLightboxesEvent getLightboxesEvent = new PictureService.GetLightboxesEvent(lastPageLoaded);
            getLightboxesEvent.setReplyTo(EVENT_REPLY_LIGHTBOXES_RESULT);
            mBus.post(getLightboxesEvent);

            lowestPageLoaded = lastPageLoaded;
            // Cleared again by the reply handler.
            scrollListener.setIsPreviousPageLoading(true);
        } else {
            // Nothing was requested, so no reply will clear the flag.
            loadLess = false;
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            App.getInstance().sendFirebaseAnalyticsCurrentScreenName(TAG);
        }
    }

    private void loadFirstItems() {
        Log.d(TAG, "loadFirstItems: lastPageLoaded: " + lastPageLoaded);
        // Later resumes with an empty list post nothing, because isFirstRun is false after the
        // first pause.
        if (isFirstRun) {
            if (lightboxesLV != null && lightboxesLV.getFooterViewsCount() == 0) {
                lightboxesLV.addFooterView(listFooterProgress);
            }
            PictureService.GetLightboxesEvent getLightboxesEvent = new PictureService.GetLightboxesEvent(lastPageLoaded);
            getLightboxesEvent.setReplyTo(EVENT_REPLY_LIGHTBOXES_RESULT);
            mBus.post(getLightboxesEvent);
        }
    }

    public void onBackPressed() {
        lightboxesAdapter.onBackPressed();
    }

    public boolean allowBackPressed() {
        // -1 means no row is being renamed; only then may back navigation leave the screen.
        return lightboxesAdapter.getRenamedPosition() == -1;
    }

    public void hideKeyboard(View view) {
        try {
            InputMethodManager inputManager = (InputMethodManager) getActivity().
                    getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(view.getWindowToken(),
                    0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * We need to distribute the edit mode action to the activity that contains this fragment is also dependent on this
     *
     * @param isEditMode if true shows that the list is entering edit mode
     */
    public void setEditMode(boolean isEditMode) {
        // The listener hears the change before the adapter switches its rows.
        editModeListener.onEditModeChanged(isEditMode);
        lightboxesAdapter.setEditMode(isEditMode);
    }

    /**
     * Downloads each lightbox's cover one at a time at 640 by 480 through the parallax request
     * builder, blocking the background thread on each result. cancel may be called from the main
     * thread, hence the volatile flag read before every item.
     */
    private static class BackgroundThumbnailFetcher implements Runnable {

        private List<Lightbox> lightboxes;
        private Context context;
        private volatile boolean isCancelled;

        public BackgroundThumbnailFetcher(Context context, List<Lightbox> lightboxes) {
            this.context = context;
            this.lightboxes = lightboxes;
        }

        public void cancel() {
            isCancelled = true;
        }

        @Override
        public void run() {
            // Lowest priority so prefetching does not compete with the UI thread.
            Process.setThreadPriority(Process.THREAD_PRIORITY_LOWEST);
            for (Lightbox lightbox : lightboxes) {
                if (isCancelled) {
                    return;
                }
                // Lightboxes without a preview image have nothing to prefetch.
                if (lightbox.getPreviewImage() == null) {
                    continue;
                }
                FutureTarget target = Factories.getParallaxListRequestBuilder(context, lightbox.getPreviewImage().getPreviewUrl(), lightbox.getPreviewImage().getPreviewCrop()).into(640, 480);
                try {
                    // Blocks until the load ends; interruption and load failure are only logged at
                    // debug level and the loop moves on.
                    target.get();
                } catch (InterruptedException e) {
                    if (Log.isLoggable(TAG, Log.DEBUG)) {
                        Log.d(TAG, "Interrupted waiting for background downloadOnly", e);
                    }
                } catch (ExecutionException e) {
                    if (Log.isLoggable(TAG, Log.DEBUG)) {
                        Log.d(TAG, "Got ExecutionException waiting for background downloadOnly", e);
                    }
                }
                // Releases the target once its load has ended, so finished prefetches hold no
                // request.
                Glide.clear(target);
            }
        }
    }

    public void addCreateLightboxButton() {
        // Same guard as elsewhere: the header is added only when the list has none.
        if (lightboxesLV.getHeaderViewsCount() == 0) {
            lightboxesLV.addHeaderView(createLightboxHeaderView);
        }
    }

    public void removeCreateLightboxButton() {
        lightboxesLV.removeHeaderView(createLightboxHeaderView);
    }
}

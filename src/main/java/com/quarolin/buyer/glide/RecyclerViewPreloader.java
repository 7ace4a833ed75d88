package com.quarolin.buyer.glide;

import android.app.Activity;
import android.app.Fragment;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.ListPreloader;
import com.bumptech.glide.RequestManager;

/**
 * A convenience class to instantiate a {@link RecyclerView.OnScrollListener} instance to preload resources
 * in a {@link RecyclerView}. {@link ListPreloader} provides a low-ceremony option to perform efficent preloading
 * in a {@link RecyclerView}.
 *
 * <p><b>Note:</b> All loading targets must be different {@link ImageView}s (or receive individual callbacks).
 * You can either return 0 in {@link com.bumptech.glide.ListPreloader.PreloadSizeProvider#getPreloadSize(Object, int, int)} or a
 * subclass of {@link com.bumptech.glide.request.target.ViewTarget} in
 * {@link ListPreloader.PreloadSizeProvider#getPreloadSize(Object, int, int)} to avoid reusing the same {@link ImageView}
 * across preload requests and scrolling.
 *
 */
public final class RecyclerViewPreloader<T> extends RecyclerView.OnScrollListener {
    /**
     * Set once in the constructor and receives every scroll event this listener gets.
     */
    private final RecyclerToListViewScrollListener recyclerScrollListener;

    /**
     * Constructor for {@link RecyclerViewPreloader} that accepts a {@link Activity} for use when
     * loading resources.
     *
     * @param activity   The {@link Activity} to use during loading.
     * @param preloadModelProvider The {@link ListPreloader.PreloadModelProvider} to return information about items to
     *                             load ahead of time
     * @param preloadDimensionProvider     The {@link ListPreloader.PreloadSizeProvider} To return the size of the
     *                             views we will load ahead of time.
     * @param maxPreload           The maximum number of items to preload in any one call
     *                             to {@link ListPreloader.PreloadModelProvider#getPreloadItems(int)}.
     */
    public RecyclerViewPreloader(Activity activity, ListPreloader.PreloadModelProvider<T> preloadModelProvider,
                                 ListPreloader.PreloadSizeProvider<T> preloadDimensionProvider, int maxPreload) {
        // Glide.with ties the preload requests to this Activity's lifecycle.
        this(Glide.with(activity), preloadModelProvider, preloadDimensionProvider, maxPreload);
    }

    /**
     * Constructor for {@link RecyclerViewPreloader} that accepts a {@link FragmentActivity} for use when
     * loading resources.
     *
     * @param activity   The {@link FragmentActivity} to use during loading.
     * @param preloadModelProvider The {@link ListPreloader.PreloadModelProvider} to return information about items to
     *                             load ahead of time
     * @param preloadDimensionProvider     The {@link ListPreloader.PreloadSizeProvider} To return the size of the
     *                             views we will load ahead of time.
     * @param maxPreload           The maximum number of items to preload in any one call
     *                             to {@link ListPreloader.PreloadModelProvider#getPreloadItems(int)}.
     */
    public RecyclerViewPreloader(FragmentActivity activity, ListPreloader.PreloadModelProvider<T> preloadModelProvider,
                                 ListPreloader.PreloadSizeProvider<T> preloadDimensionProvider, int maxPreload) {
        // Glide.with ties the preload requests to this FragmentActivity's lifecycle.
        this(Glide.with(activity), preloadModelProvider, preloadDimensionProvider, maxPreload);
    }

    /**
     * Constructor for {@link RecyclerViewPreloader} that accepts a {@link Fragment} for use when
     * loading resources.
     *
     * @param fragment   The {@link Fragment} to use during loading.
     * @param preloadModelProvider The {@link ListPreloader.PreloadModelProvider} to return information about items to
     *                             load ahead of time
     * @param preloadDimensionProvider     The {@link ListPreloader.PreloadSizeProvider} To return the size of the
     *                             views we will load ahead of time.
     * @param maxPreload           The maximum number of items to preload in any one call
     *                             to {@link ListPreloader.PreloadModelProvider#getPreloadItems(int)}.
     */
    public RecyclerViewPreloader(Fragment fragment, ListPreloader.PreloadModelProvider<T> preloadModelProvider,
                                 ListPreloader.PreloadSizeProvider<T> preloadDimensionProvider, int maxPreload) {
        // Glide.with ties the preload requests to this framework Fragment's lifecycle.
        this(Glide.with(fragment), preloadModelProvider, preloadDimensionProvider, maxPreload);
    }

    /**
     * Constructor for {@link RecyclerViewPreloader} that accepts an AndroidX
     * {@link androidx.fragment.app.Fragment} for use when loading resources.
     *
     * @param fragment   The AndroidX {@link androidx.fragment.app.Fragment} to use during loading.
     * @param preloadModelProvider The {@link ListPreloader.PreloadModelProvider} to return information about items to
     *                             load ahead of time
     * @param preloadDimensionProvider     The {@link ListPreloader.PreloadSizeProvider} To return the size of the
     *                             views we will load ahead of time.
     * @param maxPreload           The maximum number of items to preload in any one call
     *                             to {@link ListPreloader.PreloadModelProvider#getPreloadItems(int)}.
     */
    public RecyclerViewPreloader(androidx.fragment.app.Fragment fragment, ListPreloader.PreloadModelProvider<T> preloadModelProvider,
                                 ListPreloader.PreloadSizeProvider<T> preloadDimensionProvider, int maxPreload) {
        // Glide 3 has no with(AndroidX Fragment): the preload requests follow its activity's lifecycle.
        this(Glide.with(fragment.getActivity()), preloadModelProvider, preloadDimensionProvider, maxPreload);
    }

    /**
     * Every other constructor ends here after resolving a RequestManager through Glide.with. Each
     * instance owns one ListPreloader, so a RecyclerView needs its own RecyclerViewPreloader.
     * maxPreload caps how many items a single getPreloadItems call may return.
     */
    public RecyclerViewPreloader(RequestManager requestManager, final ListPreloader.PreloadModelProvider<T> preloadModelProvider,
                                 ListPreloader.PreloadSizeProvider<T> preloadDimensionProvider, int maxPreload) {
        final ListPreloader<T> preloader = new ListPreloader<>(preloadModelProvider, preloadDimensionProvider, maxPreload);
        // The ListPreloader is reachable only through this wrapper, which keeps the preloading
        // state for this listener alone.
        this.recyclerScrollListener = new RecyclerToListViewScrollListener(preloader);
    }

    /**
     * Only onScrolled is overridden. Scroll-state changes reach the base class and are not
     * forwarded to the wrapper.
     */
    @Override
    public void onScrolled(RecyclerView view, int dx, int dy) {
        recyclerScrollListener.onScrolled(view, dx, dy);
    }
}

/*
 * A search-results screen that puts a "sort by" header of seven options above a paged picture list
 * and restarts paging from page one when the user picks a different order. Query options can
 * arrive in the fragment arguments, which seed the sort key and offset and switch the header into
 * a separate wrapper instead of the list. Loading goes through the event bus: the first-page,
 * next-page and previous-page overrides post the event from getLoadEvent and share the page
 * counters (firstPageLoaded, lastPageLoaded, lowestPageLoaded, highestPageLoaded) with the parent
 * class. After login it fetches lightboxes through the bus with a reply tag, picks or creates a
 * default lightbox, and marks its pictures in the results adapter.
 */
package com.quarolin.buyer.picture.fragment;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quarolin.buyer.App;
import com.quarolin.buyer.R;
import com.quarolin.buyer.event.BaseBusEvent;
import com.quarolin.buyer.picture.Lightbox;
import com.quarolin.buyer.picture.Picture;
import com.quarolin.buyer.picture.service.PictureService;
import com.squareup.otto.Subscribe;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SearchResultsLightboxWithSortResultsFragment extends SearchResultsLightboxFragment {
    /**
     * Stays 0 unless the arguments carry an "Offset" entry. syncForLoadingFirstItems resets it to
     * 1.
     */
    protected int offset;
    /**
     * Inflated in onActivityCreated and attached later by addSortView, so addSortView must not run
     * before onActivityCreated.
     */
    protected View sortView;
    /**
     * Must equal one of the seven keys tested in setupSortView to be highlighted. An "OrderBy"
     * value matching none leaves every option unhighlighted and the button text as the layout sets
     * it.
     */
    protected String sortBy = "MostRelevant";
    /**
     * Gate for loadFirstItems, which runs only while this is true and then clears it. While it is
     * still true, a sort click only stores the new key and does not reset paging.
     */
    protected boolean isFirstSearch;
    /**
     * Derived from offset by getInternalOffset, only when the arguments hold an "Offset" entry.
     */
    protected int internalPageOffset;
    /**
     * Stays null when the arguments carry no "QUERRYMAP" entry.
     */
    protected HashMap<String, String> options;
    /**
     * True whenever a query map came in the arguments. addSortView then places the sort header in
     * the big wrapper instead of adding it to the list.
     */
    private boolean isSearchOpenFromDeepLink = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isFirstSearch = true;
        // The query map is read as a serialized HashMap of string keys to string values, and every
        // later lookup in it is optional.
        if (getArguments() != null && getArguments().containsKey("QUERRYMAP")) {
            options=(HashMap<String, String>) getArguments().getSerializable("QUERRYMAP");
            // saveView is an empty hook here, called with the raw map before "OrderBy" and
            // "Offset" are read.
            saveView(options);
            if (options.containsKey("OrderBy")){
                sortBy=options.get("OrderBy");
            }
            if (options.containsKey("Offset")) {
                // The offset must be a decimal integer string. Integer.parseInt throws
                // NumberFormatException for anything else, such as an empty value.
                offset = Integer.parseInt(options.get("Offset"));
                internalPageOffset = getInternalOffset(offset);
            }
            // Set whenever a query map is present, even if it has neither "OrderBy" nor "Offset".
            isSearchOpenFromDeepLink=true;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        changeMenuButton(0);
    }

    /**
     * Empty in this class; onCreate calls it once with the argument map.
     */
    public void saveView(Map<String, String> options) {
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Inflating against searchResultsList with attachToRoot false gives the header
        // list-compatible layout params without attaching it.
        sortView = LayoutInflater.from(getActivity()).inflate(R.layout.view_sortby, searchResultsList, false);
        setupSortView(sortView);
    }

    @Override
    protected void loadFirstItems() {
        // Later calls do nothing until syncForLoadingFirstItems sets isFirstSearch again, so a
        // first-page request is posted once per search. The event goes out after
        // super.loadFirstItems has run.
        if (isFirstSearch == true) {
            super.loadFirstItems();
            mBus.post(getLoadEvent());
            isFirstSearch = false;
        }
    }

    @Override
    protected void loadMoreItems() {
        // The event is posted only when no load is in progress. super.loadMoreItems runs in every
        // case.
        if (!isLoading) {
            mBus.post(getLoadEvent());
        }
        super.loadMoreItems();
    }


    @Override
    protected void loadLessItems() {
        // When the last loaded page has not dropped below the first one, it jumps to the lowest
        // page already loaded. For example, with first=3, last=4 and lowest=2, last becomes 2 and
        // then 1 below, and a load is requested.
        if (lastPageLoaded >= firstPageLoaded) {
            lastPageLoaded = lowestPageLoaded;
        }
        // Page 1 is the floor. With lowest=1, last becomes 1 and nothing is posted or loaded.
        if (lastPageLoaded > 1) {
            lastPageLoaded--;
            if (!isLoading) {
                mBus.post(getLoadEvent());
            }
            super.loadLessItems();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            // Reports the screen name to analytics each time the fragment becomes visible, not
            // only once.
            App.getInstance().sendFirebaseAnalyticsCurrentScreenName(getClass().getCanonicalName());
        }
    }

    /**
     * Binds the header rows and paints the current sortBy. It resets every bar, text colour and
     * typeface first, so only the row matching sortBy ends up with a visible bar, green bold text
     * and its label on the button.
     */
    protected void setupSortView(View v) {
        final RelativeLayout mostRelevantWrapper = v.findViewById(R.id.sortby_most_relevant_wrapper);
        final RelativeLayout bestSellingWrapper = v.findViewById(R.id.sortby_best_selling_wrapper);
        final RelativeLayout mostDownloadedWrapper = v.findViewById(R.id.sortby_most_downloaded_wrapper);
        final RelativeLayout latestUploadsWrapper = v.findViewById(R.id.sortby_latest_uploads_wrapper);
        final RelativeLayout lowestPriceWrapper = v.findViewById(R.id.sortby_lowest_price_wrapper);
        final RelativeLayout largestFirstWrapper = v.findViewById(R.id.sortby_largest_first_wrapper);
        final RelativeLayout smallestFirstWrapper = v.findViewById(R.id.sortby_smallest_first_wrapper);
        final LinearLayout mostRelevantWrapperBar = v.findViewById(R.id.sortby_most_relevant_bar);
        final LinearLayout bestSellingWrapperBar = v.findViewById(R.id.sortby_best_selling_bar);
        final LinearLayout mostDownloadedWrapperBar = v.findViewById(R.id.sortby_most_downloaded_bar);
        final LinearLayout latestUploadsWrapperBar = v.findViewById(R.id.sortby_latest_uploads_bar);
        final LinearLayout lowestPriceWrapperBar = v.findViewById(R.id.sortby_lowest_price_bar);
        final LinearLayout largestFirstWrapperBar = v.findViewById(R.id.sortby_largest_first_bar);
        final LinearLayout smallestFirstWrapperBar = v.findViewById(R.id.sortby_smallest_first_bar);
        final TextView mostRelevantWrapperText = v.findViewById(R.id.sortby_most_relevant_text);
        final TextView bestSellingWrapperText = v.findViewById(R.id.sortby_best_selling_text);
        final TextView mostDownloadedWrapperText = v.findViewById(R.id.sortby_most_downloaded_text);
        final TextView latestUploadsWrapperText = v.findViewById(R.id.sortby_latest_uploads_text);
        final TextView lowestPriceWrapperText = v.findViewById(R.id.sortby_lowest_price_text);
        final TextView largestFirstWrapperText = v.findViewById(R.id.sortby_largest_first_text);
        final TextView smallestFirstWrapperText = v.findViewById(R.id.sortby_smallest_first_text);
        final Button button = v.findViewById(R.id.sortby_change_btn);
        final RelativeLayout sortbyMask = v.findViewById(R.id.sortby_mask);
        // hide all bars
        mostRelevantWrapperBar.setVisibility(View.INVISIBLE);
        bestSellingWrapperBar.setVisibility(View.INVISIBLE);
        mostDownloadedWrapperBar.setVisibility(View.INVISIBLE);
        latestUploadsWrapperBar.setVisibility(View.INVISIBLE);
        lowestPriceWrapperBar.setVisibility(View.INVISIBLE);
        largestFirstWrapperBar.setVisibility(View.INVISIBLE);
        smallestFirstWrapperBar.setVisibility(View.INVISIBLE);
        // color all text white
        mostRelevantWrapperText.setTextColor(getResources().getColor(R.color.white));
        bestSellingWrapperText.setTextColor(getResources().getColor(R.color.white));
        mostDownloadedWrapperText.setTextColor(getResources().getColor(R.color.white));
        latestUploadsWrapperText.setTextColor(getResources().getColor(R.color.white));
        lowestPriceWrapperText.setTextColor(getResources().getColor(R.color.white));
        largestFirstWrapperText.setTextColor(getResources().getColor(R.color.white));
        smallestFirstWrapperText.setTextColor(getResources().getColor(R.color.white));
        mostRelevantWrapperText.setTypeface(Typeface.DEFAULT);
        bestSellingWrapperText.setTypeface(Typeface.DEFAULT);
        mostDownloadedWrapperText.setTypeface(Typeface.DEFAULT);
        latestUploadsWrapperText.setTypeface(Typeface.DEFAULT);
        lowestPriceWrapperText.setTypeface(Typeface.DEFAULT);
        largestFirstWrapperText.setTypeface(Typeface.DEFAULT);
        smallestFirstWrapperText.setTypeface(Typeface.DEFAULT);
        // highlight the current sort option and set the button text
        if (sortBy.equals("MostRelevant")) {
            mostRelevantWrapperBar.setVisibility(View.VISIBLE);
            button.setText(getString(R.string.most_relevant));
            mostRelevantWrapperText.setTextColor(getResources().getColor(R.color.green));
            mostRelevantWrapperText.setTypeface(Typeface.DEFAULT_BOLD);
        }
        // These checks are independent ifs, but sortBy holds one string, so at most one branch
        // runs.
        if (sortBy.equals("BestSelling")) {
            bestSellingWrapperBar.setVisibility(View.VISIBLE);
            button.setText(getString(R.string.best_selling));
            bestSellingWrapperText.setTextColor(getResources().getColor(R.color.green));
            bestSellingWrapperText.setTypeface(Typeface.DEFAULT_BOLD);
        }
        if (sortBy.equals("MostDownloaded")) {
            mostDownloadedWrapperBar.setVisibility(View.VISIBLE);
            button.setText(getString(R.string.most_downloaded));
            mostDownloadedWrapperText.setTextColor(getResources().getColor(R.color.green));
            mostDownloadedWrapperText.setTypeface(Typeface.DEFAULT_BOLD);
        }
        if (sortBy.equals("LatestUploads")) {
            latestUploadsWrapperBar.setVisibility(View.VISIBLE);
            button.setText(getString(R.string.latest_uploads));
            latestUploadsWrapperText.setTextColor(getResources().getColor(R.color.green));
            latestUploadsWrapperText.setTypeface(Typeface.DEFAULT_BOLD);
        }
        if (sortBy.equals("LowestPrice")) {
            lowestPriceWrapperBar.setVisibility(View.VISIBLE);
            button.setText(getString(R.string.lowest_price));
            lowestPriceWrapperText.setTextColor(getResources().getColor(R.color.green));
            lowestPriceWrapperText.setTypeface(Typeface.DEFAULT_BOLD);
        }
        if (sortBy.equals("LargestFirst")) {
            largestFirstWrapperBar.setVisibility(View.VISIBLE);
            button.setText(getString(R.string.largest_first));
            largestFirstWrapperText.setTextColor(getResources().getColor(R.color.green));
            largestFirstWrapperText.setTypeface(Typeface.DEFAULT_BOLD);
        }
        if (sortBy.equals("SmallestFirst")) {
            smallestFirstWrapperBar.setVisibility(View.VISIBLE);
            button.setText(getString(R.string.smallest_first));
            smallestFirstWrapperText.setTextColor(getResources().getColor(R.color.green));
            smallestFirstWrapperText.setTypeface(Typeface.DEFAULT_BOLD);
        }
        // hides the sort by options view when it is shown
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (sortbyMask.getVisibility() == View.VISIBLE) {
                    sortAddMoveUpAnimation(sortbyMask);
                }
            }
        });
        // on click event to change color and text of sort by selection
        View.OnClickListener sortClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // hide all bars
                mostRelevantWrapperBar.setVisibility(View.INVISIBLE);
                bestSellingWrapperBar.setVisibility(View.INVISIBLE);
                mostDownloadedWrapperBar.setVisibility(View.INVISIBLE);
                latestUploadsWrapperBar.setVisibility(View.INVISIBLE);
                lowestPriceWrapperBar.setVisibility(View.INVISIBLE);
                largestFirstWrapperBar.setVisibility(View.INVISIBLE);
                smallestFirstWrapperBar.setVisibility(View.INVISIBLE);
                // reset all texts to white and regular typeface
                mostRelevantWrapperText.setTextColor(getResources().getColor(R.color.white));
                bestSellingWrapperText.setTextColor(getResources().getColor(R.color.white));
                mostDownloadedWrapperText.setTextColor(getResources().getColor(R.color.white));
                latestUploadsWrapperText.setTextColor(getResources().getColor(R.color.white));
                lowestPriceWrapperText.setTextColor(getResources().getColor(R.color.white));
                largestFirstWrapperText.setTextColor(getResources().getColor(R.color.white));
                smallestFirstWrapperText.setTextColor(getResources().getColor(R.color.white));
                mostRelevantWrapperText.setTypeface(Typeface.DEFAULT);
                bestSellingWrapperText.setTypeface(Typeface.DEFAULT);
                mostDownloadedWrapperText.setTypeface(Typeface.DEFAULT);
                latestUploadsWrapperText.setTypeface(Typeface.DEFAULT);
                lowestPriceWrapperText.setTypeface(Typeface.DEFAULT);
                largestFirstWrapperText.setTypeface(Typeface.DEFAULT);
                smallestFirstWrapperText.setTypeface(Typeface.DEFAULT);
                // choose the sort by view and set green vertical bar and color
                switch (view.getId()) {
                    case R.id.sortby_most_relevant_wrapper:
                        mostRelevantWrapperBar.setVisibility(View.VISIBLE);
                        sortBy = "MostRelevant";
                        button.setText(getString(R.string.most_relevant));
                        mostRelevantWrapperText.setTextColor(getResources().getColor(R.color.green));
                        mostRelevantWrapperText.setTypeface(Typeface.DEFAULT_BOLD);
                        break;
                    case R.id.sortby_best_selling_wrapper:
                        bestSellingWrapperBar.setVisibility(View.VISIBLE);
                        sortBy = "BestSelling";
                        button.setText(getString(R.string.best_selling));
                        bestSellingWrapperText.setTextColor(getResources().getColor(R.color.green));
                        bestSellingWrapperText.setTypeface(Typeface.DEFAULT_BOLD);
                        break;
                    case R.id.sortby_most_downloaded_wrapper:
                        mostDownloadedWrapperBar.setVisibility(View.VISIBLE);
                        sortBy = "MostDownloaded";
                        button.setText(getString(R.string.most_downloaded));
                        mostDownloadedWrapperText.setTextColor(getResources().getColor(R.color.green));
                        mostDownloadedWrapperText.setTypeface(Typeface.DEFAULT_BOLD);
                        break;
                    case R.id.sortby_latest_uploads_wrapper:
                        latestUploadsWrapperBar.setVisibility(View.VISIBLE);
                        sortBy = "LatestUploads";
                        button.setText(getString(R.string.latest_uploads));
                        latestUploadsWrapperText.setTextColor(getResources().getColor(R.color.green));
                        latestUploadsWrapperText.setTypeface(Typeface.DEFAULT_BOLD);
                        break;
                    case R.id.sortby_lowest_price_wrapper:
                        lowestPriceWrapperBar.setVisibility(View.VISIBLE);
                        sortBy = "LowestPrice";
                        button.setText(getString(R.string.lowest_price));
                        lowestPriceWrapperText.setTextColor(getResources().getColor(R.color.green));
                        lowestPriceWrapperText.setTypeface(Typeface.DEFAULT_BOLD);
                        break;
                    case R.id.sortby_largest_first_wrapper:
                        largestFirstWrapperBar.setVisibility(View.VISIBLE);
                        sortBy = "LargestFirst";
                        button.setText(getString(R.string.largest_first));
                        largestFirstWrapperText.setTextColor(getResources().getColor(R.color.green));
                        largestFirstWrapperText.setTypeface(Typeface.DEFAULT_BOLD);
                        break;
                    case R.id.sortby_smallest_first_wrapper:
                        smallestFirstWrapperBar.setVisibility(View.VISIBLE);
                        sortBy = "SmallestFirst";
                        button.setText(getString(R.string.smallest_first));
                        smallestFirstWrapperText.setTextColor(getResources().getColor(R.color.green));
                        smallestFirstWrapperText.setTypeface(Typeface.DEFAULT_BOLD);
                        break;
                }

                // After a search has run, paging is reset and page one is requested again with the
                // new sortBy. Before the first search, the key is only stored.
                if (!isFirstSearch) {
                    syncForLoadingFirstItems();
                }
                // Runs after every selection and leaves the mask VISIBLE when the animation ends.
                sortAddMoveDownAnimation(sortbyMask);
            }
        };
        mostRelevantWrapper.setOnClickListener(sortClickListener);
        bestSellingWrapper.setOnClickListener(sortClickListener);
        mostDownloadedWrapper.setOnClickListener(sortClickListener);
        latestUploadsWrapper.setOnClickListener(sortClickListener);
        lowestPriceWrapper.setOnClickListener(sortClickListener);
        largestFirstWrapper.setOnClickListener(sortClickListener);
        smallestFirstWrapper.setOnClickListener(sortClickListener);
    }


    /**
     * Slides the view out and sets it to GONE when the animation ends, so it stops taking layout
     * space.
     */
    private void sortAddMoveUpAnimation(final View animatedView) {
        Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.sort_move_up);
        animatedView.startAnimation(animation);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                animatedView.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
    }

    /**
     * Counterpart of the move-up animation. The view ends VISIBLE.
     */
    private void sortAddMoveDownAnimation(final View animatedView) {
        Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.sort_move_down);
        animatedView.startAnimation(animation);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                animatedView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
    }

    /**
     * Toggles clickability of all seven option rows. This class only calls it with true, from
     * addSortView.
     */
    private void setSortByViewClickable(View v, boolean isClickable) {
        final RelativeLayout mostRelevantWrapper = v.findViewById(R.id.sortby_most_relevant_wrapper);
        final RelativeLayout bestSellingWrapper = v.findViewById(R.id.sortby_best_selling_wrapper);
        final RelativeLayout mostDownloadedWrapper = v.findViewById(R.id.sortby_most_downloaded_wrapper);
        final RelativeLayout latestUploadsWrapper = v.findViewById(R.id.sortby_latest_uploads_wrapper);
        final RelativeLayout lowestPriceWrapper = v.findViewById(R.id.sortby_lowest_price_wrapper);
        final RelativeLayout largestFirstWrapper = v.findViewById(R.id.sortby_largest_first_wrapper);
        final RelativeLayout smallestFirstWrapper = v.findViewById(R.id.sortby_smallest_first_wrapper);
        mostRelevantWrapper.setClickable(isClickable);
        bestSellingWrapper.setClickable(isClickable);
        mostDownloadedWrapper.setClickable(isClickable);
        latestUploadsWrapper.setClickable(isClickable);
        lowestPriceWrapper.setClickable(isClickable);
        largestFirstWrapper.setClickable(isClickable);
        smallestFirstWrapper.setClickable(isClickable);
    }

    /**
     * Resets all page counters and offset to 1 and reopens the isFirstSearch gate, so the
     * loadFirstItems call that follows actually posts a new load event.
     */
    protected void syncForLoadingFirstItems() {
        lastPageLoaded = 1;
        firstPageLoaded = 1;
        lowestPageLoaded = 1;
        highestPageLoaded = 1;
        offset = 1;
        isFirstSearch = true;
        loadMore = true;
        loadLess = false;
        loadFirstItems();

        // Both the adapter and its picture list are emptied. This happens after the new first-page
        // load has been requested.
        resultsAdapter.clear();
        resultsAdapter.getPictureList().clear();
    }

    /**
     * Called with the total result count. It enables the option rows, writes the formatted count,
     * and attaches the header once.
     */
    protected void addSortView(int sortbyImagesCount) {
        setSortByViewClickable(sortView, true);
        TextView sortby_images_count = sortView.findViewById(R.id.sortby_images_count);
        // The pattern groups digits in threes, so 1234567 becomes "1,234,567" with the default
        // locale's grouping separator.
        DecimalFormat numberFormat = new DecimalFormat("#,###,###");
        sortby_images_count.setText(String.format(getString(R.string._images), numberFormat.format(sortbyImagesCount)));
        // Adds the header only while the list has at most one header and the screen was not opened
        // with a query map, so repeated calls do not stack copies.
        if (searchResultsList.getHeaderViewsCount() <= 1) {
            if (isSearchOpenFromDeepLink==false) {
                searchResultsList.addHeaderView(sortView);
            }
           }
        // With a query map, the header goes at index 0 of the big wrapper instead. The wrapper is
        // given FrameLayout params of full width and content height.
        if (isSearchOpenFromDeepLink) {
            LinearLayout bigWrapper = getView().findViewById(R.id.search_results_lightbox_bigWrapper);
            bigWrapper.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            // The parent check keeps repeat calls from adding the view again. ViewGroup.addView
            // throws IllegalStateException for a child that already has a parent.
            if (sortView.getParent() != bigWrapper) {
                bigWrapper.addView(sortView, 0);
            }
        }
    }

    @Override
    public void userLoggedIn() {
        super.userLoggedIn();
        BaseBusEvent event = new PictureService.GetLightboxesEvent(1);
        event.setReplyTo("REPLY_SEARCH_RESULTS_FRAGMENT");
        mBus.post(event);
    }

    @Subscribe
    public void onGetLightboxesLoaded(PictureService.GetLightboxesLoadedEvent event) {
        // Only replies carrying this fragment's tag are handled. Other GetLightboxesLoadedEvent
        // posts pass through untouched.
        if (event.hasReplyTo() && event.getReplyTo().equals("REPLY_SEARCH_RESULTS_FRAGMENT")) {
            defaultLightbox = Lightbox.getDefaultLightbox(getActivity());
            // When no default lightbox is stored and the reply is non-empty, the first lightbox
            // becomes the default. It is saved as JSON in user preferences.
            if (event.lightboxes.size() > 0  && defaultLightbox == null){
                App.getInstance().getUserPreferences().setDefaultLightbox(Lightbox.buildToJSON(event.lightboxes.get(0)));
                defaultLightbox = event.lightboxes.get(0);
            }
            // With no lightboxes at all, a creation request is posted using the
            // R.string.mobile_lightbox name. The result comes back through onLightboxCreated.
            if (event.lightboxes.size() == 0) {
                mBus.post(new PictureService.CreateLightboxEvent(getString(R.string.mobile_lightbox), null));
            }
            // Runs for every tagged reply, whether a default was found, chosen or a creation was
            // requested.
            mobileLightbox.loadFirstItems();
        }
    }

    @Subscribe
    public void onLightboxCreated(PictureService.CreateLightboxLoadedEvent event) {
        createLightbox(event.lightboxId);
        mobileLightbox.loadFirstItems();
    }

    @Override
    public void onLightboxImagesLoaded(List<Picture> imagesFromLightbox) {
        super.onLightboxImagesLoaded(imagesFromLightbox);
        // Nothing is marked when there is no default lightbox.
        if (defaultLightbox != null) {
            // addAll copies references only, so setting the flags below changes the same Picture
            // objects that were passed in.
            List<Picture> copiedPicturesFromMobileLightbox = new ArrayList<>();
            copiedPicturesFromMobileLightbox.addAll(imagesFromLightbox);

            for (Picture picture : copiedPicturesFromMobileLightbox) {
                picture.setInLightbox(true);
                picture.setInLightboxId(defaultLightbox.getLightboxId());
            }
            // The adapter receives the pictures already flagged as in the default lightbox, with
            // its id set.
            resultsAdapter.updateLatestImageAddedToLb(copiedPicturesFromMobileLightbox);
        }
    }
}

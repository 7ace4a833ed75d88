/*
 * Shows a search dialog pinned to the top of the screen, with a text box above a two-page pager of
 * previous searches and search filters. Debounced text changes swap the pager for a suggestions
 * list and post requests for related or popular searches on an event bus. The matching loaded
 * events come back through the subscriber methods, which fill one shared list adapter. Pressing
 * Enter or tapping a suggestion saves the keywords to the search history, reports them to
 * analytics and opens the search results screen. The fragment is subscribed to the bus only
 * between onResume and onPause, and a registered holder is told when the dialog closes.
 */
package com.quarolin.buyer.picture.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.quarolin.buyer.App;
import com.quarolin.buyer.BaseDialogFragment;
import com.quarolin.buyer.R;
import com.quarolin.buyer.activity.SearchActivity;
import com.quarolin.buyer.picture.HistoryItem;
import com.quarolin.buyer.picture.adapter.SearchesAdapter;
import com.quarolin.buyer.picture.listener.DelayedTextWatcher;
import com.quarolin.buyer.picture.service.PictureService;
import com.quarolin.buyer.picture.service.SearchHistory;
import com.quarolin.buyer.views.PagerSlidingTabStrip;
import com.squareup.otto.Subscribe;

/**
 * One instance handles clicks, keys, debounced text, list taps and option-visibility changes, so
 * each callback below runs on the same view fields.
 */
public class SearchImagesDialogFragment extends BaseDialogFragment
        implements View.OnClickListener, View.OnKeyListener, DelayedTextWatcher.OnTextChanged, AdapterView.OnItemClickListener,
                SearchOptionsFragment.OptionsVisibleListener {

    private static final String TAG = SearchImagesDialogFragment.class.getName();

    protected ViewPager searchOptionsTabs;
    protected View searchOptionsCt;
    protected EditText searchInput;
    protected TextView searchInputCancel;
    protected ImageView searchClear;
    /**
     * Starts as an empty string so setupViewItems can take its length for the cursor position even
     * when setKeywords was never called; it must not be null at that point.
     */
    protected String keywords = "";
    /**
     * Read once in setupViewItems, so it has to be set before the view is created to take effect.
     */
    protected String inputHint;
    protected ListView relatedSearchesLv;
    protected String category;
    /**
     * Optional; the dismiss handler checks for null before notifying it.
     */
    protected DialogHolder dialogHolder;
    /**
     * Assigned only when the pager builds its second page, so it stays null until then and callers
     * check for null first.
     */
    protected SearchOptionsFragment.Main optionsFragment;

    public void setDialogHolder(DialogHolder dialogHolder) {
        this.dialogHolder = dialogHolder;
    }

    public String getInputHint() {
        return inputHint;
    }

    public void setInputHint(String inputHint) {
        this.inputHint = inputHint;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    /**
     * Like the hint, the keywords are copied into the input only when the view is built, so later
     * calls do not change text already shown.
     */
    public void setKeywords(String keywords) {
        this.keywords = keywords;
    }

    // region Override Methods

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the dialog places the returned view itself.
        View v = inflater.inflate(R.layout.fragment_search, container, false);

        setupViewItems(v);

        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, after the dialog window exists, so the top-centred layout is
        // applied again each time the dialog comes back.
        setDialogProperties();

        getDialog().getWindow().setWindowAnimations(R.style.dialog_animation_fade);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // A window feature can only be requested before content is set, which is why this happens
        // here, before the dialog is returned.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        return dialog;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs before onStart, so the display-width layout set here is then replaced by the
        // MATCH_PARENT width in setDialogProperties.
        setDialogDimens();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registration enables the two @Subscribe handlers that fill the suggestions list.
        App.getInstance().getBus().register(this);

        setCurrentTab();
    }

    /**
     * Page 1 is the filters page in SearchOptionsPagerAdapter; if history exists, the pager keeps
     * the page it already shows.
     */
    protected void setCurrentTab() {
        // If there are no history items to show, display the options tab by default
        if ( ! SearchHistory.getInstance().hasItems())
            searchOptionsTabs.setCurrentItem(1);
    }

    @Override
    public void onPause() {
        super.onPause();

        mBus.unregister(this);
    }

    // endregion

    // region Methods

    protected void setupViewItems(View v) {
        searchOptionsTabs = v.findViewById(R.id.search_options_tabs);
        // The child fragment manager makes the history and filter pages belong to this dialog
        // rather than to the activity.
        searchOptionsTabs.setAdapter(new SearchOptionsPagerAdapter(getChildFragmentManager()));
        PagerSlidingTabStrip tabs = v.findViewById(R.id.tabs);
        tabs.setViewPager(searchOptionsTabs);
        tabs.setTabSelectedTextColor(getResources().getColor(R.color.green));
        searchOptionsCt = v.findViewById(R.id.search_options_ct);
        searchInput = v.findViewById(R.id.search_input);
        searchInputCancel = v.findViewById(R.id.search_cancel);
        searchClear = v.findViewById(R.id.search_clear);
        relatedSearchesLv = v.findViewById(R.id.search_related_searches_lv);

        searchInput.setHint(getInputHint());
        relatedSearchesLv.setOnItemClickListener(this);
        searchInputCancel.setOnClickListener(this);
        // The text is set before either watcher is attached, so the prefilled keywords neither
        // post a suggestions request nor change the typeface; the selection then puts the cursor
        // at the end.
        searchInput.setText(keywords);
        searchInput.setSelection(keywords.length());
        searchInput.setOnKeyListener(this);
        searchInput.addTextChangedListener(new DelayedTextWatcher(this));
        searchInput.setOnClickListener(this);
        searchClear.setOnClickListener(this);
        // Italic while the box is empty and normal once it holds text.
        searchInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (searchInput.getText().length() > 0)
                    searchInput.setTypeface(null, Typeface.NORMAL);
                else
                    searchInput.setTypeface(null, Typeface.ITALIC);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void afterTextChanged(Editable s) {}
        });
    }

    private void setDialogDimens() {
        int width = App.getInstance().getDisplayWidth();
        getDialog().getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Keeps the keyboard open whenever the dialog has focus.
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

    private void setDialogProperties() {
        Window window = getDialog().getWindow();
        // Pins the dialog to the top centre, dims the screen behind it to 0.8, and uses a
        // transparent background so only the inflated layout is drawn.
        window.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);
        WindowManager.LayoutParams wlp = getDialog().getWindow().getAttributes();
        wlp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        wlp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        wlp.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE;
        wlp.x = 0;
        wlp.dimAmount = 0.8f;

        window.addFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
        window.setAttributes(wlp);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    // endregion

    // region Listeners

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.search_cancel:
                getDialog().dismiss();
                break;
            case R.id.search_input:
                // Tapping back into the input collapses the filter options if the filters page has
                // been built.
                if (optionsFragment != null)
                    optionsFragment.hideOptions();
                break;
            case R.id.search_clear:
                // Clearing the text goes through the text watchers, so the clear button hides and
                // the filters pane returns.
                searchInput.setText("");
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // The base dismissal runs first, then the optional holder is told.
        if (dialogHolder != null)
            dialogHolder.onSearchDialogDismiss();
    }

    @Subscribe
    public void onRelatedSearchesLoaded(PictureService.GetRelatedSearchesLoadedEvent event) {
        // The adapter is created by whichever loaded event arrives first and reused after that, so
        // related and popular results share one adapter; the cast holds because only these
        // handlers set the list's adapter.
        SearchesAdapter adapter = (SearchesAdapter)relatedSearchesLv.getAdapter();
        if (adapter == null) {
            adapter = new SearchesAdapter(getActivity(), searchInput);
            adapter.setRelatedSearches(event.relatedSearches);
            relatedSearchesLv.setAdapter(adapter);
        }
        else {
            adapter.setRelatedSearches(event.relatedSearches);
            adapter.notifyDataSetChanged();
        }
    }

    @Subscribe
    public void onPopularSearchesLoaded(PictureService.GetPopularSearchesLoadedEvent event) {
        // Same lazy creation as above, but it fills the popular list instead.
        SearchesAdapter adapter = (SearchesAdapter)relatedSearchesLv.getAdapter();
        if (adapter == null) {
            adapter = new SearchesAdapter(getActivity(), searchInput);
            adapter.setPopularSearches(event.popularList);
            relatedSearchesLv.setAdapter(adapter);
        }
        else {
            adapter.setPopularSearches(event.popularList);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Acting only on ACTION_DOWN gives one search per Enter press; returning true keeps the
        // key from being handled further.
        if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
            performSearch(searchInput.getText().toString());
            return true;
        }

        return false;
    }

    @Override
    public void onTextChanged(Editable s) {
        // For example, "" hides the clear button and shows the filters; "ab" (length 2) shows the
        // list and asks for popular searches while showPopular is true; "abc" (length 3) asks for
        // searches related to "abc".
        searchClear.setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
        if (s.length() > 2) {
            searchOptionsCt.setVisibility(View.GONE);
            relatedSearchesLv.setVisibility(View.VISIBLE);
            mBus.post(new PictureService.GetRelatedSearchesEvent(s.toString()));
        }
        else if (showPopular() && s.length() > 0) {
            searchOptionsCt.setVisibility(View.GONE);
            relatedSearchesLv.setVisibility(View.VISIBLE);
            mBus.post(new PictureService.GetPopularSearchesEvent());
        }
        else {
            searchOptionsCt.setVisibility(View.VISIBLE);
            relatedSearchesLv.setVisibility(View.GONE);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The tapped item's toString() becomes the search keywords.
        performSearch(parent.getItemAtPosition(position).toString());
    }

    protected void performSearch(String keywords) {
        // The keywords are saved to history before the results screen opens, so they appear among
        // previous searches on the next visit.
        saveToHistory(keywords);

        App.getInstance().sendFirebaseAnalyticsSearch(keywords);

        Intent intent = new Intent(getActivity(), SearchActivity.class);
        // The results screen receives the keywords under the "key_keywords" extra.
        intent.putExtra("key_keywords", keywords);
        startActivity(intent);
    }

    protected void saveToHistory(String keywords) {
        SearchHistory.getInstance().add(new HistoryItem(keywords));
    }

    @Override
    public void onOptionsVisible(boolean visible) {
        // Only a true value acts: it drops focus from the input and hides the keyboard. Any
        // exception, such as one from getActivity() returning null after detachment, is caught and
        // printed.
        if (visible) {
            searchInput.clearFocus();
            try {
                InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Subclasses can return false so that one- and two-character input keeps the filters pane
     * visible instead of requesting popular searches.
     */
    protected boolean showPopular() {
        return true;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        if (isVisibleToUser) {
            // The screen is reported under TAG, the class's fully qualified name.
            App.getInstance().sendFirebaseAnalyticsCurrentScreenName(TAG);
        }
    }

    // endregion

    // region Helpers

    class SearchOptionsPagerAdapter extends FragmentPagerAdapter {

        public SearchOptionsPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public Fragment getItem(int position) {
            // Position 0 is the history page and position 1 the filters page; the filters page is
            // also stored in optionsFragment and wired back to this dialog's visibility callback.
            switch (position) {
                case 0:
                    return new SearchHistoryFragment();
                case 1:
                    optionsFragment = new SearchOptionsFragment.Main();
                    optionsFragment.setOptionsVisibleListener(SearchImagesDialogFragment.this);
                    return optionsFragment;
                default:
                    return null;
            }
        }

        @Override
        public int getCount() {
            // Matches the two positions handled in getItem and getPageTitle; any other position
            // returns null in both.
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    // Titles come from string resources and are upper-cased for the tab strip.
                    return getActivity().getString(R.string.prev_searches).toUpperCase();
                case 1:
                    return getActivity().getString(R.string.search_filters).toUpperCase();
                default:
                    return null;
            }
        }
    }

    /**
     * Lets the screen that opens the dialog react to it; this class calls onSearchDialogDismiss
     * from onDismiss.
     */
    public interface DialogHolder {
        void onSearchDialogShow();
        void onSearchDialogDismiss();
    }

    // endregion
}

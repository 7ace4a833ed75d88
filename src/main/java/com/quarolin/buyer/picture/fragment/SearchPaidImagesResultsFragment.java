/*
 * Shows paid-image search results under a custom action bar that holds the search keywords and a
 * filter button, which drops down a search-options popup. onActivityCreated reads the keywords and
 * category, builds the action bar, then calls initOptionsDialog, which sets searchOptionsFragment;
 * getLoadEvent reads that field. getLoadEvent turns the options, keywords, page and sort order
 * into a search event, and the reply comes back through the Otto handler onSearchPaidImagesLoaded.
 * That handler dismisses the progress dialog, updates the sort and header views, and fills the
 * list. Changing an option shows a progress dialog and reloads, except before the first search,
 * and saveView writes the option flags to shared preferences.
 */
package com.quarolin.buyer.picture.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.quarolin.buyer.R;
import com.quarolin.buyer.activity.DrawerActivity;
import com.quarolin.buyer.event.BaseBusEvent;
import com.quarolin.buyer.picture.service.PictureService;
import com.quarolin.buyer.utils.Typefaces;
import com.squareup.otto.Subscribe;

import java.util.Map;

public class SearchPaidImagesResultsFragment extends SearchResultsLightboxWithSortResultsFragment implements View.OnClickListener, SearchOptionsFragment.OnOptionSelectedListener {

	private static final String TAG = SearchPaidImagesResultsFragment.class.getCanonicalName();
	/**
	 * Argument keys read in onActivityCreated; if there are no arguments, keywords and categoryId
	 * stay null.
	 */
	public static final String KEY_KEYWORDS = "key_keywords";
	public static final String KEY_CATEGORY = "key_category";
	protected TextView filters;
	/**
	 * Looked up by view id in getSearchOptionsFragment; its getApiKeys builds the request
	 * parameters for every load.
	 */
	public SearchOptionsFragment searchOptionsFragment;
	/**
	 * Created once, the first time initOptionsDialog runs, and reused after that; null until then,
	 * which the dismiss and click checks allow for.
	 */
	protected PopupWindow searchOptionsPopup;
	protected String keywords = null;
	protected String categoryId = null;
	protected View suggestedKeywordsView;
	protected View noResultsView;
	protected ActionBar actionBar;
	/**
	 * Created lazily by showProgress and dismissed when results arrive.
	 */
	protected ProgressDialog progressDialog;
	private SearchHistoryFragment searchHistoryFragment;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The history fragment gets its arguments here: no dividers, with a title bar.
		Bundle searchHistoryFragmentArguments = new Bundle();
		searchHistoryFragmentArguments.putBoolean("show_dividers", false);
		searchHistoryFragmentArguments.putBoolean("show_titlebar", true);
		searchHistoryFragment = new SearchHistoryFragment();
		searchHistoryFragment.setArguments(searchHistoryFragmentArguments);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_search_results_lightbox, container, false);
		addPullToRefreshFunctionality(view);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		keywords = getArguments() != null ? getArguments().getString(KEY_KEYWORDS) : null;
		categoryId = getArguments() != null ? getArguments().getString(KEY_CATEGORY) : null;

		// setupCustomActionBar assigns actionBar and filters, which the popup show and dismiss
		// code later uses.
		setupCustomActionBar();

		initOptionsDialog();

		LayoutInflater inflater = LayoutInflater.from(getActivity());
		// Inflated with the list as parent only for layout params (attach is false); these views
		// are added later as list headers.
		suggestedKeywordsView = inflater.inflate(R.layout.view_suggested_keywords, searchResultsList, false);
		noResultsView = inflater.inflate(R.layout.view_no_results, searchResultsList, false);
	}

	protected void setupCustomActionBar() {
		// The host must be a DrawerActivity, or this cast throws ClassCastException.
		DrawerActivity activity = (DrawerActivity) getActivity();
		actionBar = activity.getSupportActionBar();
		actionBar.setTitle(keywords);

		LayoutInflater inflater = LayoutInflater.from(getActivity());
		View actionBarView = inflater.inflate(R.layout.field_action_search, null);
		actionBar.setCustomView(actionBarView);
		actionBar.setDisplayShowCustomEnabled(true);
		TextView title = actionBarView.findViewById(R.id.action_bar_title);
		// The Toolbar's content insets are set to zero so the custom view can use the full width;
		// the custom view has a parent only after setCustomView.
		Toolbar parent =(Toolbar) actionBarView.getParent();
		parent.setContentInsetsAbsolute(0,0);
		filters = actionBarView.findViewById(R.id.action_bar_filter);
		Typeface typefaceBoldCondensed = Typefaces.getTypeFaceBoldCondensed(getActivity());
		filters.setTypeface(typefaceBoldCondensed);
		filters.setOnClickListener(this);
		title.setText(keywords);
		title.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The host activity must also implement DialogHolder; tapping the title asks it to
				// reopen the search dialog.
				SearchImagesDialogFragment.DialogHolder dialogHolder = (SearchImagesDialogFragment.DialogHolder) getActivity();
				dialogHolder.onSearchDialogShow();
			}
		});
	}

	@Override
	public void onPause() {
		// Closes the options popup, and resets the filter button style, before the fragment
		// pauses.
		searchOptionsDialogDismiss();
		super.onPause();
	}

	@Override
	protected BaseBusEvent getLoadEvent() {
		// Built from the current keywords, lastPageLoaded and sortBy, so later pages and re-sorts
		// reuse the same options.
		PictureService.SearchPaidImagesEvent event = new PictureService.SearchPaidImagesEvent(
				searchOptionsFragment.getApiKeys(keywords, lastPageLoaded, sortBy));
		event.setReplyTo("REPLY_SEARCH_RESULTS_FRAGMENT");
		return event;
	}

	@Subscribe
	public void onSearchPaidImagesLoaded(PictureService.SearchPaidImagesLoadedEvent event) {
		onSearchPaidImagesLoaded((PictureService.SearchImagesLoadedEvent) event);
	}

	public void onSearchPaidImagesLoaded(PictureService.SearchImagesLoadedEvent event) {
		Log.d(TAG, "onSearchPaidImagesLoaded");
		if (progressDialog != null) {
			progressDialog.dismiss();
		}

		addSortView(event.imagesCount);

		// Headers change only while the adapter is still empty, that is, before any page of this
		// search has been shown.
		if(resultsAdapter.getCount()==0) {
	        if(event.imagesCount == 0) {
				Typeface typefaceLight = Typefaces.getTypeFaceLight(getActivity());
				TextView noResultsTv = noResultsView.findViewById(R.id.no_matches_for_your_search);
				noResultsTv.setTypeface(typefaceLight);
				// The no-results header is added only while the list holds two or fewer header
				// views.
				if(searchResultsList.getHeaderViewsCount() <= 2) {
					searchResultsList.addHeaderView(noResultsView);

				}
			}else{
				if(searchResultsList.getHeaderViewsCount() > 0) {
					searchResultsList.removeHeaderView(noResultsView);
				}
			}

			if (event.suggestedKeywords != null) {
				TextView suggestedKeywordsTv = suggestedKeywordsView.findViewById(R.id.suggested_keywords);
				TextView noExactMatches = suggestedKeywordsView.findViewById(R.id.no_exact_matches_for_your_search);
				Typeface typefaceLight = Typefaces.getTypeFaceLight(getActivity());
				noExactMatches.setTypeface(typefaceLight);

				// The keyword is put into a resource string and parsed as HTML, so markup in the
				// string shows as styled text.
				suggestedKeywordsTv.setText(Html.fromHtml(String.format(getResources().getString(R.string.displaying_results_for_instead), event.suggestedKeywords)));
				if(searchResultsList.getHeaderViewsCount()<=2){
					searchResultsList.addHeaderView(suggestedKeywordsView);
				}
			}else{
				if(searchResultsList.getHeaderViewsCount() > 0) {
					searchResultsList.removeHeaderView(suggestedKeywordsView);
				}
			}
		}

        // Fills the list first and then restores the scroll position from internalPageOffset.
        prepareForPopulateViewWithData(event.pictures, event.imagesCount);
        scrollToOffset(internalPageOffset);

		// With exactly one match, the host activity is finished and that picture opens at position
		// 0 with no clicked view; the isEmpty check covers a total of one with an empty page.
		if (event.imagesCount == 1) {
			// a single result opens that picture directly
			getActivity().finish();
			if (!event.pictures.isEmpty()) {
				imageClickAction(event.pictures.get(0), null, 0);
			}
		}
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		if (id == R.id.action_bar_filter) {
			// The filter button toggles the popup: it closes if already showing and opens
			// otherwise.
			if(searchOptionsPopup != null && searchOptionsPopup.isShowing()){
				searchOptionsDialogDismiss();
			}else{
				searchOptionsDialogShow();
			}
		}
	}

	@Override
	public void saveView(Map<String, String> savedData) {
		Log.d(TAG, "saveView");
		// Options are kept in a private preferences file named after SearchOptionsFragment.TAG.
		SharedPreferences sharedPref = getActivity().getSharedPreferences(SearchOptionsFragment.TAG, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		Log.d(TAG, "options.get(PictureService.API_KEY_PHOTOS: " + savedData.get("Photos"));
		// The same rule holds for each of the thirteen flags: a present value is stored as a
		// boolean, and a missing one removes the key so readers fall back to their default.
		if (savedData.get("Photos") != null) {
			editor.putBoolean("Photos", binaryToBoolean(savedData.get("Photos")));
		} else {
			editor.remove("Photos");
		}
		if (savedData.get("Illustrations") != null) {
			editor.putBoolean("Illustrations", binaryToBoolean(savedData.get("Illustrations")));
		} else {
			editor.remove("Illustrations");
		}
		if (savedData.get("RF") != null) {
			editor.putBoolean("RF", binaryToBoolean(savedData.get("RF")));
		} else {
			editor.remove("RF");
		}
		if (savedData.get("Editorial") != null) {
			editor.putBoolean("Editorial", binaryToBoolean(savedData.get("Editorial")));
		} else {
			editor.remove("Editorial");
		}
		if (savedData.get("Exclusive") != null) {
			editor.putBoolean("Exclusive", binaryToBoolean(savedData.get("Exclusive")));
		} else {
			editor.remove("Exclusive");
		}
		if (savedData.get("ContentFilter") != null) {
			editor.putBoolean("ContentFilter", binaryToBoolean(savedData.get("ContentFilter")));
		} else {
			editor.remove("ContentFilter");
		}
		if (savedData.get("OnlyWithPeople") != null) {
			editor.putBoolean("OnlyWithPeople", binaryToBoolean(savedData.get("OnlyWithPeople")));
		} else {
			editor.remove("OnlyWithPeople");
		}
		if (savedData.get("Color") != null) {
			editor.putBoolean("Color", binaryToBoolean(savedData.get("Color")));
		} else {
			editor.remove("Color");
		}
		if (savedData.get("Monochrome") != null) {
			editor.putBoolean("Monochrome", binaryToBoolean(savedData.get("Monochrome")));
		} else {
			editor.remove("Monochrome");
		}
		if (savedData.get("Landscape") != null) {
			editor.putBoolean("Landscape", binaryToBoolean(savedData.get("Landscape")));
		} else {
			editor.remove("Landscape");
		}
		if (savedData.get("Portrait") != null) {
			editor.putBoolean("Portrait", binaryToBoolean(savedData.get("Portrait")));
		} else {
			editor.remove("Portrait");
		}
		if (savedData.get("Square") != null) {
			editor.putBoolean("Square", binaryToBoolean(savedData.get("Square")));
		} else {
			editor.remove("Square");
		}
		if (savedData.get("Panorama") != null) {
			editor.putBoolean("Panorama", binaryToBoolean(savedData.get("Panorama")));
		} else {
			editor.remove("Panorama");
		}
		// commit writes synchronously before saveView returns.
		editor.commit();

	}

	private boolean binaryToBoolean(String s) {
		// Only the exact string "1" is true; "0", "true" and "" all give false; a null s would
		// throw, which the callers' null checks prevent.
		return s.equals("1");
	}

	protected void initOptionsDialog() {
		View view = View.inflate(getActivity(), getOptionsDialogLayout(), null);
		// A semi-transparent full-screen backdrop; the listener set below dismisses the popup when
		// it is tapped.
		view.setBackgroundColor(getResources().getColor(R.color.grey_dark_transparent));
		searchOptionsFragment = getSearchOptionsFragment();
		searchOptionsFragment.setOnOptionSelectedListener(this);
		if(searchOptionsPopup == null) {
			// Filling the screen, outside-touchable and focusable lets touches outside the popup
			// and the back key reach it.
			searchOptionsPopup = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			searchOptionsPopup.setOutsideTouchable(true);
			searchOptionsPopup.setFocusable(true);
		}
		view.setOnClickListener(v -> {
			searchOptionsDialogDismiss();
		});
	}

	/**
	 * Subclasses can override this to supply a different options fragment.
	 */
	protected SearchOptionsFragment getSearchOptionsFragment() {
		return (SearchOptionsFragment) getFragmentManager().findFragmentById(R.id.dialog_options_menu);
	}

	/**
	 * Subclasses can override this to supply a different popup layout.
	 */
	protected int getOptionsDialogLayout() {
		return R.layout.dialog_search_options;
	}

	private void searchOptionsDialogShow(){
		// Reads the theme's action bar height, in pixels, to offset the drop-down.
		TypedArray attributes = getActivity().getTheme().obtainStyledAttributes(new int[]{android.R.attr.actionBarSize});
		double actionBarHeight = attributes.getDimension(0, 0.0F);
		attributes.recycle();

		// The popup drops from the custom action bar view, shifted down by a tenth of the bar
		// height; for example 168 px gives (int) 16.8 = 16.
		searchOptionsPopup.showAsDropDown(actionBar.getCustomView(),0, (int) (actionBarHeight*0.1));
		// Highlights the filter button while the popup is open; searchOptionsDialogDismiss reverts
		// it.
		filters.setBackgroundResource(R.drawable.filter_white_bg);
		filters.setTextColor(getResources().getColor(R.color.green));
	}

	protected void searchOptionsDialogDismiss(){
		// Acts only while the popup is showing, so repeat calls, such as one from onPause, do
		// nothing.
		if(searchOptionsPopup!=null && searchOptionsPopup.isShowing()) {
			searchOptionsPopup.dismiss();
			filters.setBackgroundColor(getResources().getColor(R.color.transparent));
			// A resource id of 0 clears the background drawable.
			filters.setBackgroundResource(0);
			filters.setTextColor(getResources().getColor(R.color.white));
		}
	}

	@Override
	public void onOptionSelected() {
		// Option changes made before the first search only update state; after that, each change
		// shows progress and reloads from the first items.
		if (!isFirstSearch) {
			showProgress();
			syncForLoadingFirstItems();
		}
	}

	private ProgressDialog createProgressDialog(Context context) {
		ProgressDialog dialog = new ProgressDialog(context);
		try {
			// show() can throw BadTokenException if the activity window is gone; it is swallowed,
			// and the dialog is still configured and returned.
			dialog.show();
		} catch (WindowManager.BadTokenException e) {
		}
		dialog.setCancelable(false);
		// setContentView is called after show(), replacing the default progress layout with the
		// custom one.
		dialog.setContentView(R.layout.dialog_progress);
		return dialog;
	}

	private void showProgress() {
		// A single dialog is reused; later calls just show it again.
		if (progressDialog == null) {
			progressDialog = createProgressDialog(getActivity());
			progressDialog.show();
		} else {
			progressDialog.show();
		}

	}

	// Otto registers only the handlers declared on the class itself.
	@Override
	@Subscribe
	public void onGetLightboxesLoaded(PictureService.GetLightboxesLoadedEvent event) {
		super.onGetLightboxesLoaded(event);
	}

	@Override
	@Subscribe
	public void onLightboxCreated(PictureService.CreateLightboxLoadedEvent event) {
		super.onLightboxCreated(event);
	}
}

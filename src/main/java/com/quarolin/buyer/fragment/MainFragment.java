/*
 * Drives the home screen: a sliding-up panel over a background gallery, with horizontal section
 * galleries, a search field, a sell-photos button and a free-images button. onActivityCreated sets
 * up the child fragments and views; the panel callbacks and gradualBackGroundColor then fade the
 * arrow, prompt and buttons out and the sections in as the panel rises. While resumed, the
 * fragment is registered on the bus, requests lightboxes until a reply arrives and community stats
 * on every resume, and reacts to those replies, to network reconnection and to user load or
 * logout. The search field opens SearchImagesDialogFragment and stays disabled until the dialog
 * reports its dismissal.
 */
package com.quarolin.buyer.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.quarolin.buyer.App;
import com.quarolin.buyer.BaseFragment;
import com.quarolin.buyer.R;
import com.quarolin.buyer.activity.BaseActivity;
import com.quarolin.buyer.activity.CategoriesActivity;
import com.quarolin.buyer.activity.DrawerActivity;
import com.quarolin.buyer.event.NetworkConnectedEvent;
import com.quarolin.buyer.picture.CommunityStats;
import com.quarolin.buyer.picture.Lightbox;
import com.quarolin.buyer.picture.fragment.BackgroundFragment;
import com.quarolin.buyer.picture.fragment.HorizontalCategoriesFragment;
import com.quarolin.buyer.picture.fragment.HorizontalEditorsChoiceFragment;
import com.quarolin.buyer.picture.fragment.HorizontalFeaturedContributorFragment;
import com.quarolin.buyer.picture.fragment.HorizontalFreeImagesFragment;
import com.quarolin.buyer.picture.fragment.HorizontalGalleryFragment;
import com.quarolin.buyer.picture.fragment.SearchImagesDialogFragment;
import com.quarolin.buyer.picture.service.PictureService;
import com.quarolin.buyer.user.User;
import com.quarolin.buyer.user.service.UserService;
import com.quarolin.buyer.utils.Utils;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

public class MainFragment extends BaseFragment implements
        SlidingUpPanelLayout.PanelSlideListener,
        View.OnClickListener,
        SearchImagesDialogFragment.DialogHolder {

    public static final String KEY_OPEN_EXPLORE = "open_explore";

    private final static String TAG = "com.quarolin.buyer.fragment.MainFragment";

    private ImageView slidingUpArrow;
    private TextView slideUpText;
    private RelativeLayout dragPanel;
    private LinearLayout sectionsWrapper;

    public SlidingUpPanelLayout mSlidingUpPanelLayout;

    private View sellPhotosBtn;
    private TextView searchField;
    private SearchImagesDialogFragment searchImagesDialogFragment;
    /**
     * Other code sets this to ask for the panel to open; onResume checks it, and expandPanel
     * clears it once the panel is expanded.
     */
    public boolean isExpanding=false;
    private View freeImagesBtn;
    private View sellPhotosIc;
    private View sellPhotosIcWithText;

    /**
     * Kept so onNetworkConnected can make each section gallery reload its thumbnails;
     * setupSectionsViews fills it.
     */
    private List<HorizontalGalleryFragment> horizontalGalleryFragments;

    /**
     * Guards the lightbox request in onResume; onCreate resets it and the first lightbox reply
     * sets it, so the request repeats on each resume only until a reply is received.
     */
    private boolean isLightboxLoaded;

    public MainFragment() {
        horizontalGalleryFragments = new ArrayList<HorizontalGalleryFragment>();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        isLightboxLoaded = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_main_screen, container, false);
        freeImagesBtn = view.findViewById(R.id.free_images_btn);
        freeImagesBtn.setOnClickListener(this);
        return view;
    }

    /**
     * Setup runs here rather than in onCreateView because the helpers reach views through
     * getView(), which is set only after onCreateView returns.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Setup all the views of the slide up panel
        setupSlideUpPanelViewItems();
        // Setup the ToolBar
        setupToolBar();
        setupBackgroundGallery();
        setupSectionsViews();

        // Created once and reused for every later tap on the search field; onSearchDialogShow
        // depends on it already existing.
        searchImagesDialogFragment = new SearchImagesDialogFragment();
        searchImagesDialogFragment.setDialogHolder(this);
    }

    /**
     * Setup the background gallery grid
     */
    private void setupBackgroundGallery(){
        // Uses the activity's fragment manager, so the container ids are looked up among the
        // activity's views.
        FragmentManager fm = getActivity().getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.background, new BackgroundFragment());
        ft.commit();
    }
    private void setupSectionsViews(){
        FragmentManager fm = getActivity().getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        HorizontalCategoriesFragment categoryFragment = new HorizontalCategoriesFragment();
        HorizontalEditorsChoiceFragment editorsChoiceFragment = new HorizontalEditorsChoiceFragment();
        HorizontalFeaturedContributorFragment featuredContributorFragment = new HorizontalFeaturedContributorFragment();
        HorizontalFreeImagesFragment freeImagesFragment = new HorizontalFreeImagesFragment();

        // The order here is the order in which onNetworkConnected reloads them.
        horizontalGalleryFragments.add(categoryFragment);
        horizontalGalleryFragments.add(editorsChoiceFragment);
        horizontalGalleryFragments.add(featuredContributorFragment);
        horizontalGalleryFragments.add(freeImagesFragment);

        ft.replace(R.id.main_screen_section_categories, categoryFragment );
        ft.replace(R.id.main_screen_section_editors_choice, editorsChoiceFragment);
        ft.replace(R.id.main_screen_section_featured_contributors, featuredContributorFragment);
        ft.replace(R.id.main_screen_section_free_categs, freeImagesFragment);
        ft.commit();
    }

    @Subscribe
    public void onNetworkConnected(NetworkConnectedEvent event) {
        // Asks every section gallery to reload its thumbnails when the connected event arrives.
        if (horizontalGalleryFragments != null) {
            for (HorizontalGalleryFragment fragment : horizontalGalleryFragments) {
                fragment.reloadThumbs();
            }
        }
    }

    @Override
    protected void onDrawerClose() {
        super.onDrawerClose();
        // Assumes the host activity is a DrawerActivity; any other host makes this cast throw
        // ClassCastException.
        DrawerActivity activity = (DrawerActivity) getActivity();
        activity.menuDrawer.closeForgotPasswordScreen();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registering before the posts below lets the replies to them reach the subscriber methods
        // here.
        mBus.register(this);

        changeMenuButton(0);

        // A pending expansion request is carried out by expandPanel after a 10 ms delay.
        if(isExpanding){
            expandPanel();
        }

        // If the panel is fully expanded, show the gallery and change the transparency of the background
        if( mSlidingUpPanelLayout.getPanelState().equals(SlidingUpPanelLayout.PanelState.EXPANDED) ){
            gradualBackGroundColor(1f);
            sectionsWrapper.setVisibility(View.VISIBLE);
        } else {
            gradualBackGroundColor(0f);
            // INVISIBLE rather than GONE keeps the sections' layout space while the panel is
            // collapsed.
            sectionsWrapper.setVisibility(View.INVISIBLE);
        }

        // Load lightboxes if needed
        if(App.getInstance().getUserSession().isLoggedIn() && !isLightboxLoaded){
            // Sent on each resume only until onGetLightboxesLoaded sets isLightboxLoaded.
            mBus.post(new PictureService.GetLightboxesEvent(1, 1));
        }

        // Requested on every resume; onCommunityStatsLoaded stores the count and refreshes the
        // search placeholder.
        mBus.post(new PictureService.GetCommunityStatsEvent());

        updateSellImagesBtn();
    }

    @Subscribe
    public void onCommunityStatsLoaded(PictureService.CommunityStatsLoadedEvent event) {
        try {
            CommunityStats stats = event.communityStats;
            // The total arrives as a string; a non-numeric value throws NumberFormatException,
            // which the catch logs, leaving the stored count and the placeholder unchanged.
            App.getInstance().getPreferences().setStatsPicturesCount(Integer.parseInt(stats.getTotalFiles()));

            updateSearchFieldPlaceholderText();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // From here on no bus events reach the fragment until the next onResume.
        mBus.unregister(this);
    }

    /**
     * Setup the SlidePanel Views
     */
    private void setupSlideUpPanelViewItems() {
        mSlidingUpPanelLayout = getView().findViewById(R.id.sliding_layout);
        dragPanel = getView().findViewById(R.id.main_sliding_panel);
        sectionsWrapper = getView().findViewById(R.id.main_sections_wrapper);

        mSlidingUpPanelLayout.setPanelSlideListener(this);

        // Panel Drag Height
        mSlidingUpPanelLayout.setPanelHeight((int)(Utils.getDisplayHeight(getActivity())/2.1));


        searchField = getView().findViewById(R.id.main_search_field);
        searchField.setOnClickListener(this);
        // The parallax offset is 38% and the drag panel 85% of the display height: on a 2000 px
        // display that is 760 px and 1700 px, and the collapsed panel height set above is 952 px
        // (2000 / 2.1, truncated).
        mSlidingUpPanelLayout.setParalaxOffset((int)(Utils.getDisplayHeight(getActivity())*0.38));
        SlidingUpPanelLayout.LayoutParams dragTitleWrapperParams = new SlidingUpPanelLayout.LayoutParams(Utils.getDisplayWidth(getActivity()), (int)(Utils.getDisplayHeight(getActivity())*0.85));
        dragPanel.setLayoutParams(dragTitleWrapperParams);

        slideUpText = getView().findViewById(R.id.main_slide_up_text);
        slidingUpArrow = getView().findViewById(R.id.main_slide_up_arrow);
        // The prompt stays hidden until the arrow animation ends, when moveUpArrow's listener
        // shows it and starts it blinking.
        slideUpText.setVisibility(View.GONE);
        sellPhotosBtn = getView().findViewById(R.id.main_sell_photos_btn);
        sellPhotosBtn.setOnClickListener(this);

        sellPhotosIc = getView().findViewById(R.id.ic_sell_photos);
        sellPhotosIcWithText = getView().findViewById(R.id.ic_sell_photos_with_txt);

        // Animations
        slidingUpArrow.startAnimation( moveUpArrow() );

        // Uses the count cached in preferences, so the count stored by an earlier stats reply
        // shows before fresh stats arrive.
        updateSearchFieldPlaceholderText();
    }

    /**
     * The template receives the rounded count in millions as a long.
     */
    private String formatSearchInputPlaceholderText(long n) {
        String template = getResources().getString(R.string.search_number_of_downloads);
        return String.format(template, n);
    }

    /**
     * Converts the stored picture count to millions and rounds to the nearest whole number:
     * 2,600,000 gives 2.6 and then 3, while 400,000 gives 0.
     */
    private void updateSearchFieldPlaceholderText() {
        double picturesCount = App.getInstance().getPreferences().getStatsPicturesCount();
        picturesCount = picturesCount / 1000000;

        long n = Math.round(picturesCount);
        searchField.setText(formatSearchInputPlaceholderText(n));
    }

    /**
     * The state change is posted with a 10 ms delay on a Handler bound to the calling thread's
     * looper, so it runs after the current callback finishes; isExpanding is cleared only when it
     * runs.
     */
    public void expandPanel(){
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mSlidingUpPanelLayout.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
                isExpanding=false;
            }
        }, 10);
    }

    /**
	 * Animates the arrow 
	 * @return the Animation
	 */
	private Animation moveUpArrow(){
		// Moves the arrow up from one of its own heights below its place to that place while
		// fading it in, both over 1500 ms.
		TranslateAnimation moveUp  = new TranslateAnimation( TranslateAnimation.ABSOLUTE,0,  TranslateAnimation.ABSOLUTE,0, TranslateAnimation.RELATIVE_TO_SELF,1f, TranslateAnimation.RELATIVE_TO_SELF,0f);
	    moveUp.setDuration(1500);
	    moveUp.setInterpolator(new LinearInterpolator());

	    AlphaAnimation fadeIn = new AlphaAnimation(0.0f, 1.0f);
	    fadeIn.setDuration(1500);

	    // Passing true makes the set share one interpolator among its children.
	    AnimationSet moveAndFadeIn = new AnimationSet(true);
	    moveAndFadeIn.addAnimation(moveUp);
	    moveAndFadeIn.addAnimation(fadeIn);
	    
	    moveAndFadeIn.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// Chains the animations, so the prompt appears and starts blinking only after the
				// arrow has finished.
				slideUpText.setVisibility(View.VISIBLE);
				slideUpText.startAnimation( blinkAnimation(true) );
			}
		});
	    return moveAndFadeIn;
	}

	@Override
	public void onPanelSlide(View panel, float slideOffset) {
        // Sections become visible once the slide passes 10%, but only onPanelCollapsed hides them
        // again, so sliding back down keeps them visible while their alpha drops toward 0.
        if(slideOffset>0.1){
			sectionsWrapper.setVisibility(View.VISIBLE);
		}

		// Gradually change the color of the background while sliding up
		gradualBackGroundColor(slideOffset);
	}

	@Override
	public void onPanelCollapsed(View panel) {
		slideUpText.setVisibility(View.VISIBLE);
		sectionsWrapper.setVisibility(View.INVISIBLE);
		// Footer buttons are hidden on expand and restored here, so they show only over the
		// collapsed panel.
		getView().findViewById(R.id.footer_buttons).setVisibility(View.VISIBLE);
		gradualBackGroundColor(0f);
	}

	@Override
	public void onPanelExpanded(View panel) {
		slideUpText.setVisibility(View.INVISIBLE);
		getView().findViewById(R.id.footer_buttons).setVisibility(View.GONE);
		gradualBackGroundColor(1f);
	}

	@Override
	public void onPanelAnchored(View panel) {

	}

	@Override
	public void onPanelHidden(View panel) {

	}

	@Override
	public void onClick(View v) {
        switch (v.getId()) {
            case R.id.main_search_field:
                searchField.setEnabled(false); // prevent multiple quick input field clicks
                Animation moveUpAnim = AnimationUtils.loadAnimation(getActivity(),R.anim.move_up);
                Animation fadeInAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out);
                AnimationSet moveUpAndFadeInAnim = new AnimationSet(true);
                moveUpAndFadeInAnim.addAnimation(moveUpAnim);
                moveUpAndFadeInAnim.addAnimation(fadeInAnim);
                // Fill-after leaves the field moved and faded once the animation ends;
                // onSearchDialogDismiss plays move_down to bring it back.
                moveUpAndFadeInAnim.setFillAfter(true);
                searchField.startAnimation( moveUpAndFadeInAnim );
                moveUpAndFadeInAnim.setAnimationListener(new AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        // The dialog opens when the animation starts, not when it ends, so the
                        // field's exit plays alongside the dialog.
                        onSearchDialogShow();
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                break;
            case R.id.main_sell_photos_btn:
                ((BaseActivity) getActivity()).onSellPhotosClicked();
                break;
            case R.id.free_images_btn:
                Intent intent = new Intent(getActivity(), CategoriesActivity.class);
                intent.putExtra(CategoriesActivity.EXTRA_FREE_IMAGES, true);
                startActivity(intent);
                break;
            default:
                break;
        }


	}

	/**
	 * Change gradually the background color when sliding up the panel
	 * @param slideOffset - the slide offset of the panel
	 */
	private void gradualBackGroundColor(float slideOffset) {
		// Moves the arrow's top margin from a quarter of the display height down to 0 as the panel
		// rises: on a 2000 px display, offset 0 gives 500 px and offset 0.5 gives 250 px.
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) slidingUpArrow.getLayoutParams();
		params.setMargins(0, (int) ( (1-slideOffset)*Utils.getDisplayHeight(getActivity())/4), 0, 0);
		slidingUpArrow.setLayoutParams(params);
		slidingUpArrow.setAlpha(1-slideOffset);

		slideUpText.setAlpha(1-slideOffset);
		sellPhotosBtn.setAlpha(1-slideOffset);
		// The sections fade in at the same rate as the arrow, prompt and buttons fade out.
		sectionsWrapper.setAlpha(slideOffset);

        freeImagesBtn.setAlpha(1-slideOffset);

		// Clamping to 0.8 caps the background at alpha 204 (0xcc), so it never turns fully opaque
		// black; offsets below 0.1 give a transparent background.
		if(slideOffset > 0.8){
			slideOffset = 0.8f;
		}
		if(slideOffset < 0.1){
			slideOffset = 0f;
            // Background should be transparent
            mSlidingUpPanelLayout.setBackgroundColor(getResources().getColor(R.color.transparent));
		}

		if(slideOffset > 0.1 && slideOffset < 0.85){
			// Alpha is the offset scaled to 0–255 in hex: offset 0.5 gives 127, "7f", so the
			// colour is #7f000000, half-transparent black; offsets in this range give at least 25,
			// so the alpha always has two hex digits.
			String alpha = Integer.toHexString( (int)(slideOffset*255) );
			String hex = "#"+alpha+"000000";
			try {
				mSlidingUpPanelLayout.setBackgroundColor( Color.parseColor(hex) );
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Combines a one-second fade-in with a blink between 30% and full opacity that reverses
	 * forever when regular is true; every call here passes true.
	 */
	private Animation blinkAnimation(boolean regular){
		Animation fadeInAnim = new AlphaAnimation(0.0f, 1.0f);
		fadeInAnim.setDuration(1000);

		Animation blinkAnim = new AlphaAnimation(0.3f, 1.0f);
		blinkAnim.setStartOffset(20);

		blinkAnim.setRepeatMode(Animation.REVERSE);

		if(regular){
			blinkAnim.setDuration(1000);
			blinkAnim.setRepeatCount(Animation.INFINITE);
		}

		AnimationSet moveUpAndFadeInAnim = new AnimationSet(true);
		moveUpAndFadeInAnim.addAnimation(fadeInAnim);
		moveUpAndFadeInAnim.addAnimation(blinkAnim);
		return moveUpAndFadeInAnim;
	}

    @Subscribe
    public void onGetLightboxesLoaded(PictureService.GetLightboxesLoadedEvent event){
    	Log.d(TAG, "menuDrawer:onGetLightboxesLoaded "+event.lightboxes.size());
    	// The stored default is checked first, so an existing default is never replaced.
    	Lightbox defaultLightbox = Lightbox.getDefaultLightbox(getActivity());

    	if(event.lightboxes.size()>0 && defaultLightbox == null){
    		// Use the first lightbox as the default one
    		App.getInstance().getUserPreferences().setDefaultLightbox( Lightbox.buildToJSON( event.lightboxes.get(0) ) );
        }
    	// An empty list triggers a create request; onLightboxCreated makes the created lightbox
    	// the default when the reply arrives.
    	if(event.lightboxes.size()==0){
            // Request creation of the mobile lightbox
            mBus.post(new PictureService.CreateLightboxEvent(getString(R.string.mobile_lightbox), null));
		}
        // Set even when the list was empty, so onResume does not ask again while the creation is
        // pending.
        isLightboxLoaded = true;
    }

    @Subscribe
    public void onLightboxCreated(PictureService.CreateLightboxLoadedEvent event) {
       // Builds the default locally from the requested name and the returned id instead of
       // fetching the list again.
       Lightbox lightbox = new Lightbox();
       lightbox.setName( getString(R.string.mobile_lightbox) );
       lightbox.setLightboxId(event.lightboxId);

        // Store the created lightbox as the default one
        App.getInstance().getUserPreferences().setDefaultLightbox( Lightbox.buildToJSON( lightbox ) );
    }

    @Subscribe
    public void onUserLoaded(UserService.UserLoadedEvent event) {
        updateSellImagesBtn();
    }

    @Subscribe
    public void onUserLogout(UserService.UserLogoutEvent event) {
        updateSellImagesBtn();
    }

    /**
     * Called back by the search dialog; it re-enables the field that onClick disabled and animates
     * it back down only if the fragment is still visible.
     */
    @Override
    public void onSearchDialogDismiss(){
        Log.d(TAG, "onDialogDismiss");
        searchField.setEnabled(true);

        if (this.isVisible()) {
            Animation moveDown = AnimationUtils.loadAnimation(getActivity().getApplicationContext(), R.anim.move_down);
            searchField.startAnimation(moveDown);
        }
    }
    @Override
    public void onSearchDialogShow(){
        // The dialog's hint repeats the placeholder text, which shows the picture count in
        // millions.
        searchImagesDialogFragment.setInputHint(searchField.getText().toString());
        searchImagesDialogFragment.show(getActivity().getSupportFragmentManager(), "search_dialog");
    }

    /**
     * uploads arrives as a string and is parsed; with no user in the session it stays 0.
     */
    private void updateSellImagesBtn() {
        User user =  App.getInstance().getUserSession().getUser();
        int uploads = 0;
        if (user != null) {
            uploads = Integer.parseInt(user.getUploads());
        }

        boolean isUploader = uploads > 0;

        // The compact icon is shown to uploaders or when the seller app is installed; everyone
        // else sees the icon with text.
        if (isUploader || Utils.isPackageInstalled(App.SELLERS_APP_PACKAGE_NAME, getActivity())) {
            sellPhotosIcWithText.setVisibility(View.GONE);
            sellPhotosIc.setVisibility(View.VISIBLE);
        }
        else {
            sellPhotosIcWithText.setVisibility(View.VISIBLE);
            sellPhotosIc.setVisibility(View.GONE);
        }
    }

}

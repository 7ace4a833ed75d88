/*
 * Shows the details of one picture: a preview and a zoomable fullscreen copy, description, author,
 * id, license and download count, plus either six size tabs or a single details panel that get
 * size, resolution, price and download state. Data arrives over the app's event bus: onResume
 * posts requests for the paid image and its related sections, and subscribed handlers, filtered by
 * image id, fill the views and add one child fragment per related section. Loaded data and flags
 * survive through saved state and the retained instance, and the spinner stays until both the
 * picture data and the main preview are in. All clicks go through onClick, which first consumes a
 * pending first tap before handling fullscreen, dialogs, sharing and the portfolio link.
 */
package com.quarolin.buyer.picture.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTabHost;
import androidx.fragment.app.FragmentTransaction;

import com.bumptech.glide.GenericRequestBuilder;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.quarolin.buyer.App;
import com.quarolin.buyer.BaseFragment;
import com.quarolin.buyer.R;
import com.quarolin.buyer.activity.BaseActivity;
import com.quarolin.buyer.activity.DrawerActivity;
import com.quarolin.buyer.activity.ImageDetailsActivity;
import com.quarolin.buyer.activity.PortfolioActivity;
import com.quarolin.buyer.dialogs.LicenceInfoDialog;
import com.quarolin.buyer.dialogs.ReportImageDialogFragment;
import com.quarolin.buyer.glide.Factories;
import com.quarolin.buyer.picture.Lightbox;
import com.quarolin.buyer.picture.Picture;
import com.quarolin.buyer.picture.RelatedImage;
import com.quarolin.buyer.picture.download.PictureDownloadQueue;
import com.quarolin.buyer.picture.service.PictureDownloadService;
import com.quarolin.buyer.picture.service.PictureService;
import com.quarolin.buyer.utils.BitmapUtils;
import com.quarolin.buyer.utils.RemoteLog;
import com.quarolin.buyer.utils.Typefaces;
import com.quarolin.buyer.views.TargetImageView;
import com.quarolin.buyer.views.TouchImageView;
import com.facebook.CallbackManager;
import com.facebook.FacebookSdk;
import com.facebook.share.widget.LikeView;
import com.google.android.gms.plus.PlusOneButton;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Callback;
import com.twitter.sdk.android.tweetcomposer.TweetComposer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import uk.co.deanwild.flowtextview.FlowTextView;

/** Class that handles the image details image. **/
public class ImageDetailsFragment extends BaseFragment implements View.OnClickListener, Parcelable {

    /**
     * State of the picture in the default lightbox, handed to the tab fragment to set its add
     * button; updatePictureUI picks only ADD_TO_LB or ADDED_TO_LB, and any other state comes in
     * through setPictureInLbStatus.
     */
    public enum PictureInLbStatus {
        ADD_TO_LB, ADDING_TO_LB, ADDED_TO_LB, REMOVING_FROM_LB
    }

    /**
     * Keys for the arguments that newInstance writes and onCreateView reads; the image-loaded,
     * related-loaded, full-picture and full-description keys are used for saved instance state
     * instead.
     */
    public static final String BUNDLE_DEFAULT_DOWNLOAD_BUTTON_TEXT = "DefaultDownloadButtonText";
    public static final String BUNDLE_FROM_DOWNLOADS_FRAGMENT = "FromDownloadsFragment";
    public static final String BUNDLE_FULL_DESCRIPTION = "FULL_DESCRIPTION";
    public static final String BUNDLE_FULL_PICTURE = "FULL_IMAGE";
    public static final String BUNDLE_IMAGE = "Image";
    public static final String BUNDLE_IS_IMAGE_LOADED = "IS_IMAGE_LOADED";
    public static final String BUNDLE_IS_RELATED_LOADED = "IS_SIMILAR_LOADED";
    public static final String BUNDLE_SHOW_NON_TABBED_VIEW = "ShowNonTabbedView";
    public static final String BUNDLE_TAG = "Tag";

    public static final double PICTURE_CROP_SIZE = 90.;
    /**
     * Request code passed to the plus-one button when it is initialised in onResume.
     */
    private static final int PLUS_ONE_REQUEST_CODE = 0;
    private static final String BUNDLE_RELATED_IMAGES = "RELATED_IMAGES";

    private static final String TAG = "ImageDetailsFragment";

    /**
     * Tab tags; each tab's ImageDetailsTabFragment is added under its tag, so currentTab can find
     * the fragment by tag.
     */
    private static final String TAB_SIZE_XS = "xs";
    private static final String TAB_SIZE_S = "s";
    private static final String TAB_SIZE_M = "m";
    private static final String TAB_SIZE_L = "l";
    private static final String TAB_SIZE_XL = "xl";
    private static final String TAB_SIZE_MAX = "max";

    /**
     * Tab labels that are also size codes for XS to XL; the max tab's label is "Max" but its size
     * code is "X", as the maps in onCreateView show.
     */
    public static final String XS = "XS";
    public static final String S = "S";
    public static final String M = "M";
    public static final String L = "L";
    public static final String XL = "XL";
    public static final String MAX = "Max";

    /**
     * Packs all options into the arguments bundle, so a fragment recreated by the framework
     * through the no-argument constructor still finds them in onCreateView.
     */
    public static ImageDetailsFragment newInstance(String tag, Picture picture, boolean showNonTabbedView, String defaultDownloadButtonText, boolean isFromDownloads) {
        ImageDetailsFragment fragment = new ImageDetailsFragment();
        Bundle args = new Bundle();
        args.putString(BUNDLE_TAG, tag);
        args.putParcelable(BUNDLE_IMAGE, picture);
        args.putBoolean(BUNDLE_SHOW_NON_TABBED_VIEW, showNonTabbedView);
        args.putString(BUNDLE_DEFAULT_DOWNLOAD_BUTTON_TEXT, defaultDownloadButtonText);
        args.putBoolean(BUNDLE_FROM_DOWNLOADS_FRAGMENT, isFromDownloads);
        fragment.setArguments(args);
        return fragment;
    }

    private TouchImageView mFullImage;
    private TargetImageView mImgPicture;
    private ImageButton shareBtn;
    private TextView mTvPicDesc;
    private TextView mTvAuthor;
    private TextView mLabelAuthor;
    private TextView mTvPicId;
    private TextView mTvLicense;
    private TextView mTvDownloads;
    private RelativeLayout mMainLayout;
    private ScrollView mScrollView;
    private RelativeLayout mFooterLayout;
    private RelativeLayout mTopLayout;
    private ProgressBar mSpinner;
    private LinearLayout mLlSimilarSection;
    private LinearLayout mLlImageDetailsTabFragment;

    private PlusOneButton mPlusOneButton;

    /**
     * The picture passed in the arguments, which holds at least the id used to request and filter
     * data.
     */
    protected Picture mPicture;
    /**
     * The full picture delivered by the bus; null until the first matching GetImageLoadedEvent,
     * and restored from saved state.
     */
    private Picture mLoadedPicture;
    private RelativeLayout mRlPicInfo;
    private FragmentTabHost mTabHost;
    private ArrayList<TextView> mTabTextList;
    /**
     * Used only when the single details panel is shown, or for a free picture (see
     * getImageDetailsTabFragment).
     */
    protected ImageDetailsTabFragment mImageDetailsTabFragment;
    protected boolean mShowNonTabbedFragment;
    private boolean mComingFromDownloadsFragment;

    /**
     * True once a matching picture event has been handled; together with isMainImageLoaded it
     * decides the spinner.
     */
    private boolean isPictureDataLoaded;

    private int screenHeight = 0;
    private int screenWidth = 0;


    private boolean mImageResized;

    /**
     * Tab tag to size code and back, e.g. "max" to "X" and "X" to "max".
     */
    private HashMap<String, String> mTabToSizeMap = new HashMap<String, String>();
    private HashMap<String, String> mSizeToTabMap = new HashMap<String, String>();

    /**
     * Size code to whether its download button may be enabled; every size starts true and becomes
     * false on a redownload price or a buy success, and it is only consulted when opened from
     * downloads.
     */
    private HashMap<String, Boolean> mSizeToDownloadEnabledMap = new HashMap<String, Boolean>();

    private PictureInLbStatus mPictureInLbStatus;
    private String mDefaultDownloadButtonText;
    private String mTag;

    /**
     * Tag of the selected tab, "xs" at first; it picks both the size shown and the tab fragment
     * that is updated.
     */
    private String currentTab;
    private List<RelatedImage> mRelatedSections;
    /**
     * Set by taps on the images and cleared in onPause, so only fullscreen changes that follow a
     * tap are animated.
     */
    private boolean shouldAnimate;
    private boolean isMainImageLoaded;
    private boolean isRelatedLoaded;
    private ImageView mSwipeNotification;
    private boolean mFirstTap;
    private View socialsWrapper;
    private ImageButton socialLikesBtn;
    private ImageButton closeSocialLikesBtn;
    private CallbackManager callbackManager;
    private FlowTextView flowTextView;
    private String authorUsername;
    private boolean isFullDescriptionOn;

    /**
     * Sets the defaults a fresh or framework-recreated instance needs before any view exists.
     */
    public ImageDetailsFragment() {
        mTabTextList = new ArrayList<TextView>();
        currentTab = TAB_SIZE_XS;
        mPictureInLbStatus = PictureInLbStatus.ADD_TO_LB;
        shouldAnimate = false;
        mRelatedSections = new ArrayList<>();
        isRelatedLoaded = false;
        isMainImageLoaded = false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The SDK is initialised before the like view is configured in setFacebookLikeButton.
        FacebookSdk.sdkInitialize(getActivity());
        // Restores loaded state only for a recreated instance; a retained instance keeps its
        // fields and gets a null bundle here.
        if (savedInstanceState != null) {
            isPictureDataLoaded = savedInstanceState.getBoolean(BUNDLE_IS_IMAGE_LOADED, false);
            isRelatedLoaded = savedInstanceState.getBoolean(BUNDLE_IS_RELATED_LOADED, false);
            mLoadedPicture = (Picture) savedInstanceState.get(BUNDLE_FULL_PICTURE);
            mRelatedSections = (ArrayList<RelatedImage>) savedInstanceState.get(BUNDLE_RELATED_IMAGES);
            isFullDescriptionOn = savedInstanceState.getBoolean(BUNDLE_FULL_DESCRIPTION, false);
        }
        // Screen size is read once and later used as the target size of the preview requests.
        screenHeight = App.getInstance().getDisplayHeight();
        screenWidth = App.getInstance().getDisplayWidth();

        // Receives activity results forwarded by onActivityResult for the like view.
        callbackManager = CallbackManager.Factory.create();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View itemView = inflater.inflate(R.layout.fragment_item_view, container, false);

        Bundle args = getArguments();
        // Arguments are read on every view creation, so a retained instance picks up the same
        // values again.
        mPicture = args.getParcelable(BUNDLE_IMAGE);
        mShowNonTabbedFragment = args.getBoolean(BUNDLE_SHOW_NON_TABBED_VIEW);
        mDefaultDownloadButtonText = args.getString(BUNDLE_DEFAULT_DOWNLOAD_BUTTON_TEXT);
        mTag = args.getString(BUNDLE_TAG);
        mComingFromDownloadsFragment = args.getBoolean(BUNDLE_FROM_DOWNLOADS_FRAGMENT);

        mTopLayout = itemView.findViewById(R.id.topLayout);
        mFooterLayout = itemView.findViewById(R.id.footer);
        mScrollView = itemView.findViewById(R.id.scrollView);
        mMainLayout = itemView.findViewById(R.id.rlMain);
        mSpinner = itemView.findViewById(R.id.spinner);
        // Called right after the spinner is found, so a retained instance with everything loaded
        // hides it straight away instead of waiting for a new event.
        updateSpinner();

        mRlPicInfo = itemView.findViewById(R.id.rlPicInfo);
        mLlImageDetailsTabFragment = itemView.findViewById(R.id.imageDetailsTabFragment);
        mImgPicture = itemView.findViewById(R.id.imgSelected);
        mImgPicture.setOnClickListener(this);

        mFullImage = itemView.findViewById(R.id.fullscreenImage);
        mFullImage.setOnClickListener(this);
        mFullImage.setType(TouchImageView.PhotoScreen.IMAGE_DETAILS);

        shareBtn = itemView.findViewById(R.id.picture_share);
        shareBtn.setOnClickListener(this);

        mTvPicDesc = itemView.findViewById(R.id.tvPictureDesc);
        mTvAuthor = itemView.findViewById(R.id.tvAuthor);
        mLabelAuthor = itemView.findViewById(R.id.labelAuthor);
        mTvPicId = itemView.findViewById(R.id.tvPicId);
        mTvLicense = itemView.findViewById(R.id.tvLicense);
        mTvLicense.setOnClickListener(this);
        mTvDownloads = itemView.findViewById(R.id.tvDownloads);
        flowTextView = itemView.findViewById(R.id.buttons_wrapper);
        // The expanded description view takes the collapsed text's color and the float dimen for
        // text size, so toggling between them keeps the same look.
        flowTextView.setColor(mTvPicDesc.getCurrentTextColor());
        TypedValue outValue = new TypedValue();
        getResources().getValue(R.dimen.image_details_text_size, outValue, true);
        float fontSize = outValue.getFloat();
        flowTextView.setTextSize(fontSize);

        mTvPicDesc.setOnClickListener(this);
        mTvAuthor.setOnClickListener(this);
        mLabelAuthor.setOnClickListener(this);
        flowTextView.setOnClickListener(this);

        mLlSimilarSection = itemView.findViewById(R.id.llSimilarSection);
        mSwipeNotification = itemView.findViewById(R.id.swipe_notification);

        // Re-adds related sections after restore; existing tags are skipped, so sections that
        // survived with the child fragment manager are not duplicated.
        if (isRelatedLoaded && mRelatedSections != null) {
            updateRelatedFragments(mRelatedSections);
        }

        mTabToSizeMap.put(TAB_SIZE_XS, XS);
        mTabToSizeMap.put(TAB_SIZE_S, S);
        mTabToSizeMap.put(TAB_SIZE_M, M);
        mTabToSizeMap.put(TAB_SIZE_L, L);
        mTabToSizeMap.put(TAB_SIZE_XL, XL);
        mTabToSizeMap.put(TAB_SIZE_MAX, "X");

        mSizeToTabMap.put(XS, TAB_SIZE_XS);
        mSizeToTabMap.put(S, TAB_SIZE_S);
        mSizeToTabMap.put(M, TAB_SIZE_M);
        mSizeToTabMap.put(L, TAB_SIZE_L);
        mSizeToTabMap.put(XL, TAB_SIZE_XL);
        mSizeToTabMap.put("X", TAB_SIZE_MAX);

        // All sizes start enabled; updatePictureUI and onImageBoughtSuccess switch single sizes
        // off.
        mSizeToDownloadEnabledMap.put(XS, true);
        mSizeToDownloadEnabledMap.put(S, true);
        mSizeToDownloadEnabledMap.put(M, true);
        mSizeToDownloadEnabledMap.put(L, true);
        mSizeToDownloadEnabledMap.put(XL, true);
        mSizeToDownloadEnabledMap.put("X", true);

        //Initialise tabs
        if (mShowNonTabbedFragment) {
            // Non-tabbed mode uses one details panel placed in the container instead of a tab
            // host.
            mImageDetailsTabFragment = createTabDetailsFragment();
        } else {
            View view = inflater.inflate(R.layout.fragment_tab_host, mLlImageDetailsTabFragment, true);
            mTabHost = view.findViewById(android.R.id.tabhost);
            // The tab host uses the child fragment manager, so each tab's fragment is a child of
            // this fragment and can be looked up by its tab tag.
            mTabHost.setup(getActivity(), getChildFragmentManager(), R.id.realtabcontent);

            // The retained fragment builds new tabs for each new view, so the old ones are dropped.
            mTabTextList.clear();
            // The order matters: the max tab is added sixth, which is the index 5 used by
            // hideMaxTab.
            setupTab(TAB_SIZE_XS, XS);
            setupTab(TAB_SIZE_S, S);
            setupTab(TAB_SIZE_M, M);
            setupTab(TAB_SIZE_L, L);
            setupTab(TAB_SIZE_XL, XL);
            setupTab(TAB_SIZE_MAX, MAX);

            mTabHost.getTabWidget().setDividerDrawable(null);

            // Bolds the selected tab's label and then records its tag as currentTab.
            mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
                @Override
                public void onTabChanged(String tabId) {
                    TextView selectedTab = mTabHost.getCurrentTabView().findViewById(R.id.tabsText);
                    updateTextViewStyle(selectedTab);

                    currentTab = tabId;
                }
            });
        }

        // Find the Google+ share button.
        mPlusOneButton = itemView.findViewById(R.id.plus_one_button);

        Button tweetButton = itemView.findViewById(R.id.tweet_button);
        tweetButton.setOnClickListener(this);

        // The report button may be absent from the inflated layout, hence the null check.
        View reportButton = itemView.findViewById(R.id.btn_send_report);
        if (reportButton != null) {
            reportButton.setOnClickListener(this);
        }

        setupViewItems(itemView);
        // The instance is kept across configuration changes, so loaded data and flags carry over
        // to the next view created for it.
        setRetainInstance(true);

        return itemView;
    }

    /**
     * Replaces the container's content with a new details panel and stores it in the field as well
     * as returning it.
     */
    protected ImageDetailsTabFragment createTabDetailsFragment() {
        mImageDetailsTabFragment = new ImageDetailsTabFragment();
        getChildFragmentManager().beginTransaction().replace(R.id.imageDetailsTabFragment, mImageDetailsTabFragment).commit();
        return mImageDetailsTabFragment;
    }

    /**
     * Wires the social panel toggles; their visibility swaps are done in onClick.
     */
    private void setupViewItems(View v) {
        socialsWrapper = v.findViewById(R.id.socials_wrapper);
        socialLikesBtn = v.findViewById(R.id.picture_social_likes);
        socialLikesBtn.setOnClickListener(this);

        closeSocialLikesBtn = v.findViewById(R.id.picture_close_button);
        closeSocialLikesBtn.setOnClickListener(this);
    }

    /**
     * The like target is the picture's detail URL as a page object, and the fragment is set on the
     * view so results come back to this fragment's onActivityResult.
     */
    private void setFacebookLikeButton(View rootView, Picture image) {
        final LikeView likeView = rootView.findViewById(R.id.fb_like_view);
        likeView.setLikeViewStyle(LikeView.Style.BUTTON);
        likeView.setHorizontalAlignment(LikeView.HorizontalAlignment.LEFT);
        likeView.setObjectIdAndType(image.getDetailUrl(), LikeView.ObjectType.PAGE);
        likeView.setFragment(this);
    }

    @Override
    public void onActivityResult(int requestCode, int responseCode, Intent data) {
        super.onActivityResult(requestCode, responseCode, data);
        if (callbackManager != null) {
            callbackManager.onActivityResult(requestCode, responseCode, data);
        }
    }

    /**
     * Adds one tab with the label view from createTabView; the tab's content is an
     * ImageDetailsTabFragment with no arguments, added under tabTag.
     */
    private void setupTab(String tabTag, String tabText) {
        View tabView = createTabView(mTabHost.getContext(), tabText);

        TabHost.TabSpec tabSpec = mTabHost
                .newTabSpec(tabTag)
                .setIndicator(tabView)
                .setContent(new TabHost.TabContentFactory() {
                    @Override
                    public View createTabContent(String tag) {
                        TextView textView = new TextView(getActivity());
                        mTabTextList.add(textView);
                        return textView;
                    }
                });

        mTabHost.addTab(tabSpec, ImageDetailsTabFragment.class, null);
    }

    /**
     * Inflates the tab label without a parent and records its text view, so updateTextViewStyle
     * can restyle every label.
     */
    private View createTabView(Context context, String text) {
        View view = LayoutInflater.from(context).inflate(R.layout.image_details_tab_background, null);
        TextView tabText = view.findViewById(R.id.tabsText);
        tabText.setText(text);
        mTabTextList.add(tabText);
        return view;
    }

    /**
     * Compares by reference: only the exact selected label becomes bold, and all others are set to
     * regular.
     */
    private void updateTextViewStyle(TextView selectedView) {
        for (TextView textView : mTabTextList) {
            if (textView == selectedView) {
                textView.setTypeface(Typefaces.getTypeFaceBold(getActivity()));
            } else {
                textView.setTypeface(Typefaces.getTypeFaceRegular(getActivity()));
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        App.getInstance().getBus().register(this);

        if (!isPictureDataLoaded) {
            loadImage();
        } else if (mTvPicId.length() == 0) {
            // New views of a retained or restored fragment show no picture id until they are
            // filled from the loaded picture.
            onImageLoaded(new PictureService.GetImageLoadedEvent(mLoadedPicture, false));
        }

        // Related images are requested only until a matching reply has been handled once.
        if (!isRelatedLoaded) {
            loadRelatedImages();
        }
        if (App.getInstance().isFullScreenActive()) {
            ((DrawerActivity) getActivity()).getSupportActionBar().hide();
        } else {
            ((DrawerActivity) getActivity()).getSupportActionBar().show();
        }

        // Applies the activity's current fullscreen state; shouldAnimate is false after a pause,
        // so this is applied without animation.
        ImageDetailsActivity activity = (ImageDetailsActivity) getActivity();
        setFullscreen(activity.isFullscreen());

        // Update the Google+ Share Button with the canonical URL.
        mPlusOneButton.initialize(mPicture.getDetailUrl(), PLUS_ONE_REQUEST_CODE);
    }

    /**
     * Same as loadImage(true).
     */
    public void loadImage() {
        loadImage(true);
    }

    /**
     * Posts a request keyed by image id; the reply is handled by onRelatedImagesLoaded.
     */
    public void loadRelatedImages() {
        App.getInstance().getBus().post(new PictureService.GetRelatedImagesEvent(mPicture.getImageId()));
    }

    public void loadImage(boolean isFirstLoad) {
        Log.d(TAG, "LOAD PAID IMAGES");
        App.getInstance().getBus().post(new PictureService.GetPaidImageEvent(mPicture.getImageId(), isFirstLoad));

    }

    @Override
    public void onPause() {
        // Unregisters first, so no bus event reaches this fragment while it is paused.
        App.getInstance().getBus().unregister(this);
        super.onPause();
        shouldAnimate = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves loaded flags, the loaded picture and related sections so onCreate can restore them
        // without asking the server again.
        outState.putBoolean(BUNDLE_IS_IMAGE_LOADED, isPictureDataLoaded);
        outState.putBoolean(BUNDLE_IS_RELATED_LOADED, isRelatedLoaded);
        outState.putParcelable(BUNDLE_FULL_PICTURE, mLoadedPicture);
        // The cast relies on the list being an ArrayList, as set in the constructor and
        // onRelatedImagesLoaded.
        outState.putParcelableArrayList(BUNDLE_RELATED_IMAGES, (ArrayList<RelatedImage>) mRelatedSections);
        // The description state is saved from the flow text view's visibility.
        outState.putBoolean(BUNDLE_FULL_DESCRIPTION, flowTextView.getVisibility() == View.VISIBLE);
        super.onSaveInstanceState(outState);
    }

    /**
     * Loads the preview URL with its crop through the shared request factory, fades it in and
     * sizes it to the screen; only a main-image request marks isMainImageLoaded.
     */
    private void showPicture(final TargetImageView imageView, final Picture picture, final boolean isMain) {
			GenericRequestBuilder bitmapRequestBuilder = Factories.getPhotoDetailsRequestBuilder(getActivity(), picture.
					getPreviewUrl(), picture.getPreviewCrop());

			bitmapRequestBuilder.animate(R.anim.fade_in);
			bitmapRequestBuilder.override(screenWidth, screenHeight);
			// Both success and failure end the wait for the main preview; returning false leaves
			// the default handling of the target in place.
			bitmapRequestBuilder.listener(new RequestListener() {
					@Override
					public boolean onException(Exception exception, Object model, Target target, boolean isFirstResource) {
						// A failed preview ends the wait too, so the spinner does not stay.
						if (isMain) {
							isMainImageLoaded = true;
						}
						updateSpinner();
						return false;
					}

					@Override
					public boolean onResourceReady(Object resource, Object model, Target target, boolean isFromMemoryCache, boolean isFirstResource) {
						if (isMain) {
							isMainImageLoaded = true;
						}
						updateSpinner();
						return false;
					}
				});
			bitmapRequestBuilder.into(imageView);
    }

    /**
     * The spinner hides only when both flags are true; e.g. data loaded but the preview still
     * pending keeps it visible.
     */
    private void updateSpinner() {
        if (isPictureDataLoaded && isMainImageLoaded) {
            mSpinner.setVisibility(View.GONE);
        } else {
            mSpinner.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The bus delivers by parameter type, so this handler takes paid image events and passes them
     * to the shared handler below.
     */
    @Subscribe
    public void onImageLoaded(PictureService.GetPaidImageLoadedEvent event) {
        onImageLoaded((PictureService.GetImageLoadedEvent) event);
    }

    /**
     * Not subscribed itself; called for bus events and directly from onResume with updateUI false
     * to refill a new view.
     */
    public void onImageLoaded(PictureService.GetImageLoadedEvent event) {
        //Check if we received the data for this image.
        if (!event.picture.getImageId().equals(mPicture.getImageId())) {
            return;
        }

        // The data flag is set after updatePictureUI has reset isMainImageLoaded, so the spinner
        // then waits for the preview listener.
        mLoadedPicture = event.picture;
        updatePictureUI(mLoadedPicture, event.updateUI);
        hideMaxTab(mLoadedPicture);
        isPictureDataLoaded = true;

        updateSpinner();

        setFacebookLikeButton(getView(), mLoadedPicture);
    }

    @Subscribe
    public void onRelatedImagesLoaded(PictureService.GetRelatedImagesLoadedEvent event) {

        //Check if we received the data for this view.
        if (!mPicture.getImageId().equals(event.imageId)) {
            return;
        }

        mRelatedSections = (ArrayList<RelatedImage>) event.relatedSections;

        updateRelatedFragments(mRelatedSections);
        isRelatedLoaded = true;
    }

    /**
     * Adds one HorizontalRelatedImagesFragment per section under the tag "related_section_" plus
     * its index, in one transaction; e.g. a first call with 3 sections adds tags 0 to 2, and a
     * later call with 4 adds only tag 3.
     */
    public void updateRelatedFragments(List<RelatedImage> relatedSections) {
        if (relatedSections == null) {
            return;
        }

        int size = relatedSections.size();
        // An empty list commits nothing.
        if (size > 0) {
            FragmentManager fm = getChildFragmentManager();
            FragmentTransaction tx = fm.beginTransaction();

            for (int i = 0; i < size; i++) {
                String tag = "related_section_" + i;
                Fragment f = fm.findFragmentByTag(tag);
                //Fragments should be created only once.
                if (f != null) {
                    continue;
                }
                RelatedImage r = relatedSections.get(i);
                f = HorizontalRelatedImagesFragment.newInstance(r.getTitle(), r.getPictureList(), r.getMore());
                tx.add(R.id.llSimilarSection, f, tag);
            }
            tx.commit();
        }
    }

    /**
     * In tabbed mode the sixth tab, the max tab, is shown only when the picture has a size with
     * code "X".
     */
    private void hideMaxTab(Picture picture) {
        //Hide the Max size if not returned from Server.
        if (!mShowNonTabbedFragment) {
            Picture.Size size = picture.getSize("X");
            if (size != null) {
                mTabHost.getTabWidget().getChildTabViewAt(5).setVisibility(View.VISIBLE);
            } else {
                mTabHost.getTabWidget().getChildTabViewAt(5).setVisibility(View.GONE);
            }
        }
    }

    /**
     * @param updateTabFragment Update the TabFragment UI Only if Picture object is actually loaded(from server) and not external passed ex: selectedPicture created from extras.
     */
    private void updatePictureUI(Picture picture, boolean updateTabFragment) {
        // Both previews are reloaded, so the spinner is shown again until the main one finishes.
        if (picture == null) return;
        isMainImageLoaded = false; //Should update spinner waiting for the main image.
        updateSpinner();

        showPicture(mImgPicture, picture, true);
        // The fullscreen copy is loaded with isMain false, so its result does not affect the
        // spinner.
        showPicture(mFullImage, picture, false);

        ((ImageDetailsActivity) getActivity()).setTitle(picture.getImageId(), picture.getTitle());

        // Falls back to the title when the description is null or empty.
        String description = picture.getDescription() != null && !picture.getDescription().isEmpty() ? picture.getDescription() : picture.getTitle();
        mTvPicDesc.setText(description);

        // Author label and name are hidden with INVISIBLE, not GONE, so they keep their space when
        // there is no author.
        if (picture.getAuthor() != null && !picture.getAuthor().isEmpty()) {
            mTvAuthor.setVisibility(View.VISIBLE);
            mLabelAuthor.setVisibility(View.VISIBLE);
            mTvAuthor.setText(picture.getAuthor());
            mTvAuthor.setPaintFlags(mTvAuthor.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        } else {
            mTvAuthor.setVisibility(View.INVISIBLE);
            mLabelAuthor.setVisibility(View.INVISIBLE);
        }
        authorUsername = picture.getAuthorUsername();

        mTvPicId.setText(picture.getImageId());

        // License text is chosen in order: "RF" shows the commercial string, else "ED" shows its
        // full name, else the default license code shows its full name or, failing that, its short
        // name. The tag holds the license code for the click handler.
        Picture.License license = picture.getLicense("RF");
        if (license != null) {
            mTvLicense.setText(getString(R.string.commercial));
            mTvLicense.setTag(license.getLicense());

        } else {
            license = picture.getLicense("ED");
            if (license != null) {
                mTvLicense.setText(license.getFullName());
                mTvLicense.setTag(license.getLicense());
            } else {
                if (picture.getDefaultLicense() != null) {
                    license = picture.getLicense(picture.getDefaultLicense());
                    if (license != null) {
                        mTvLicense.setText(license.getFullName() != null ? license.getFullName() : license.getShortName());
                        mTvLicense.setTag(license.getLicense());
                    }
                }
            }
        }

        mTvDownloads.setText(picture.getDownloads());

        // A price that has a redownload and an RF or ED license turns off the download button for
        // its size; e.g. such a price with size "M" maps "M" to false.
        List<Picture.Price> priceList = picture.getPriceList();
        if (priceList != null) {
            for (Picture.Price price : priceList) {
                if (price.getRedownload() != null && (price.getLicense().equals("RF") || price.getLicense().equals("ED"))) {
                    mSizeToDownloadEnabledMap.put(price.getSize(), false);
                }
            }
        }

        //In case we show Non Tabbed Fragment, the currentTab won't be reviewed
        if (!mShowNonTabbedFragment && updateTabFragment) {
            // Selects the tab for the server's default size, e.g. default size "X" selects tab
            // "max".
            currentTab = mSizeToTabMap.get(picture.getDefaultSize());
            mTabHost.setCurrentTabByTag(currentTab);
        }

        //If picture already has any redownloads available, use the size of the first one as the current tab.
        if (mShowNonTabbedFragment && mPicture.getRedownload().size() > 0) {
            currentTab = mSizeToTabMap.get(mPicture.getRedownload().get(0).getSize());
        }

        // Reference comparison: the info block is shown only when the picture passed in is the
        // loaded one.
        if (picture == mLoadedPicture) {
            mRlPicInfo.setVisibility(View.VISIBLE);
        }

        // ADDED_TO_LB is set only when the default lightbox id matches the picture's lightbox id
        // and the picture is flagged as in it; every other case resets to ADD_TO_LB.
        Lightbox lb = Lightbox.getDefaultLightbox(getActivity());
        if (lb != null && lb.getLightboxId() != null && lb.getLightboxId().equals(picture.getInLightboxId())) {
            if (picture.getInLightbox()) {
                mPictureInLbStatus = PictureInLbStatus.ADDED_TO_LB;
            } else {
                mPictureInLbStatus = PictureInLbStatus.ADD_TO_LB;
            }
        } else {
            mPictureInLbStatus = PictureInLbStatus.ADD_TO_LB;
        }

        updateTabFragment(picture, updateTabFragment);
    }

    /**
     * Pushes the full data of the loaded picture to the current details fragment; does nothing
     * while no picture has loaded.
     */
    public void updateDefaultTabFragment() {
        updateTabFragment(mLoadedPicture, true);
    }

    /**
     * Finds the size for the current tab, builds its fields and passes them to the details
     * fragment; if that fragment is missing or not yet added, nothing changes. With
     * updateTabFragment false only the price is refreshed.
     */
    private void updateTabFragment(Picture picture, boolean updateTabFragment) {
        if (picture == null) return;

        ImageDetailsTabFragment imageDetailsTabFragment = getImageDetailsTabFragment();
        if (imageDetailsTabFragment != null && imageDetailsTabFragment.isAdded()) {
            String currentSize = mTabToSizeMap.get(currentTab);
            String sizeName = "";
            String resolution = "";
            String license = "";
            String filesize = "";
            String price = "";
            Picture.Size size = null;
            long filesizeMB = -1;
            boolean isDownloadEnabled = true;
            size = picture.getSize(currentSize);

            if (size != null) {
                sizeName = size.getSize();
                // Example: a size of 1200 by 800 gives "1200x800px".
                resolution = size.getWidth() + "x" + size.getHeight() + "px";

                if (size.getFilesize() != null) {
                    filesize = size.getFilesize();
                }
                isDownloadEnabled = mSizeToDownloadEnabledMap.get(sizeName);
            }

            // The license used for price lookup is RF if present, else ED.
            Picture.License pictureLicense = picture.getLicense("RF");
            if (pictureLicense == null) pictureLicense = picture.getLicense("ED");
            if (pictureLicense != null) license = pictureLicense.getLicense();

            Picture.Price picPrice = picture.getPrice(license, currentSize);

            if (picPrice != null) {
                price = picPrice.getPrice();
            }
            // The file size string is parsed as a whole number; when absent, -1 is passed on.
            if (!filesize.isEmpty())
                filesizeMB = Long.parseLong(filesize);

            if (updateTabFragment) {
                imageDetailsTabFragment.setFragmentPicture(picture);
                imageDetailsTabFragment.setPictureSize(sizeName);
                imageDetailsTabFragment.setPictureResolution(resolution);
                imageDetailsTabFragment.setPictureLicense(license);
                updateFragmentPrice(imageDetailsTabFragment, picPrice, price);
                imageDetailsTabFragment.setPictureFilesize(filesizeMB);
                // The per-size download state applies only when opened from downloads; otherwise
                // the button is always enabled.
                imageDetailsTabFragment.setDownloadButtonEnabled(mComingFromDownloadsFragment ? isDownloadEnabled : true);
                imageDetailsTabFragment.setLightboxAddButton(mPictureInLbStatus);
                imageDetailsTabFragment.setDefaultDownloadButtonText(mDefaultDownloadButtonText);
                ImageDetailsActivity activity = (ImageDetailsActivity) getActivity();
                imageDetailsTabFragment.setCreditsAvailable(activity.isCreditsAvailable());
                imageDetailsTabFragment.setSubscriptionsAvailable(activity.isSubscriptionsAvailable());
                imageDetailsTabFragment.setSubscriptionsAvailableToday(activity.isSubscriptionsAvailableToday());
            } else
                updateFragmentPrice(imageDetailsTabFragment, picPrice, price);
        }
    }

    /**
     * A price in the unit "Subscription" is shown as a subscription cost, any other unit as the
     * picture price; a null price changes nothing.
     */
    private void updateFragmentPrice(ImageDetailsTabFragment imageDetailsTabFragment, Picture.Price picPrice, String price) {
        if (picPrice != null) {
            if (picPrice.getPriceUnit().equals("Subscription")) {
                imageDetailsTabFragment.setSubscriptionsCost(price);
            } else {
                imageDetailsTabFragment.setPicturePrice(price);
            }
        }
    }

    /**
     * Non-tabbed mode or a free loaded picture uses the single panel; otherwise the tab child
     * fragment tagged with currentTab, which can be null.
     */
    private ImageDetailsTabFragment getImageDetailsTabFragment() {
        return (mShowNonTabbedFragment || (mLoadedPicture != null && mLoadedPicture.isFree())) ? mImageDetailsTabFragment : (ImageDetailsTabFragment) getChildFragmentManager().findFragmentByTag(currentTab);
    }

    //lightbox
    public void setPictureInLbStatus(PictureInLbStatus pictureInLbStatus) {
        mPictureInLbStatus = pictureInLbStatus;
    }

    /**
     * If the details fragment has a pending first tap, it is switched off and true is returned, so
     * onClick ignores that one click.
     */
    public boolean checkFirstTap() {
        ImageDetailsTabFragment imageDetailsTabFragment = getImageDetailsTabFragment();
        if (imageDetailsTabFragment != null && imageDetailsTabFragment.isFirstTapEnabled()) {
            imageDetailsTabFragment.disableFirstTap();
            return true;
        }
        return false;
    }

    @Override public void onClick(View v) {
        if (checkFirstTap()) {
            return;
        }
        switch (v.getId()) {
            case R.id.imgSelected:
                Log.d(TAG, "imgSelected");
                // Flagged before toggling, so the following fullscreen change animates.
                shouldAnimate = true;
                toggleImageFullscreen();
                break;
            case R.id.fullscreenImage:
                Log.d(TAG, "mFullImage.isZoomedIn(): " + mFullImage.isZoomedIn());
                // Taps on a zoomed-in fullscreen image do not leave fullscreen.
                if (!mFullImage.isZoomedIn()) {
                    shouldAnimate = true;
                    toggleImageFullscreen();
                }
                break;
            case R.id.tvLicense:
                LicenceInfoDialog dialog = new LicenceInfoDialog();
                // The tag was set from the license code in updatePictureUI. "RF" opens the
                // commercial info, and any other code, or none, opens the editorial info.
                if ("RF".equals(mTvLicense.getTag())) {
                    dialog.setCommercial(true);
                } else {
                    dialog.setEditorial(true);
                }

                dialog.show(getChildFragmentManager(), LicenceInfoDialog.class.getCanonicalName());
                break;
            case R.id.tvPictureDesc:
                // Expands only when the last line is ellipsized, swapping the short text for the
                // flow text view.
                if (isEllipsize(mTvPicDesc)) {
                    mTvPicDesc.setVisibility(View.GONE);
                    Picture shown = mLoadedPicture == null ? mPicture : mLoadedPicture;
                    // Falls back to the title, as the collapsed text does.
                    String description = shown.getDescription() != null && !shown.getDescription().isEmpty() ? shown.getDescription() : shown.getTitle();
                    flowTextView.setText(description);
                    isFullDescriptionOn = true;
                }
                break;
            case R.id.buttons_wrapper:
                // Collapses back to the short description and resets the flow text to a single
                // space.
                mTvPicDesc.setVisibility(View.VISIBLE);
                flowTextView.setText(" ");
                isFullDescriptionOn = false;
                Log.d(TAG, "buttons_wrapper");
                break;
            case R.id.tvAuthor:
            // The author name and its label open the portfolio with the same username and shown
            // name.
            case R.id.labelAuthor: {
                Intent intent = new Intent(getActivity(), PortfolioActivity.class);
                intent.putExtra("username", authorUsername);
                intent.putExtra("author", mTvAuthor.getText());
                startActivity(intent);
            }
            break;
            case R.id.picture_share:
                // Sharing needs the loaded picture for its detail URL and title; before it loads
                // the tap does nothing.
                if (mLoadedPicture != null) {
                    SpannableStringBuilder sb = new SpannableStringBuilder();
                    sb.append(getString(R.string.check_out_this_photo_on_dreamstime));
                    sb.append("\n");
                    sb.append(mLoadedPicture.getDetailUrl());
                    sb.append(getString(R.string._dreamstimeapp));

                    Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");

                    shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, sb.toString());
                    shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, mLoadedPicture.getTitle());
                    startActivity(Intent.createChooser(shareIntent, getString(R.string.share_image)));
                }
                break;
            case R.id.tweet_button:
                // The tweet is built from the argument picture, so it works before the full data
                // loads.
                TweetComposer.Builder builder = new TweetComposer.Builder(getActivity())
                        .text(mPicture.getTitle() + ". Stock Photo - Image: " + mPicture.getImageId() + "\n" + mPicture.getDetailUrl()+" #stockimages via @dreamstime\n");
                builder.show();
                break;
            case R.id.picture_social_likes:
                // Shows the social panel and hides the description, flow text, share and likes
                // buttons; the close button reverses this.
                socialsWrapper.setVisibility(View.VISIBLE);
                mTvPicDesc.setVisibility(View.GONE);
                flowTextView.setVisibility(View.GONE);
                shareBtn.setVisibility(View.GONE);
                socialLikesBtn.setVisibility(View.GONE);
                closeSocialLikesBtn.setVisibility(View.VISIBLE);
                Log.d(TAG, "picture_social_likes");
                break;
            case R.id.picture_close_button:
                socialsWrapper.setVisibility(View.GONE);
                mTvPicDesc.setVisibility(View.VISIBLE);
                flowTextView.setVisibility(View.VISIBLE);
                flowTextView.setText(" ");
                shareBtn.setVisibility(View.VISIBLE);
                socialLikesBtn.setVisibility(View.VISIBLE);
                closeSocialLikesBtn.setVisibility(View.GONE);
                Log.d(TAG, "picture_close_button");
                break;
            case R.id.btn_send_report:
                // The report dialog is shown on the fragment manager that holds this fragment, not
                // on the child manager.
                ReportImageDialogFragment.newInstance(mPicture).show(getFragmentManager(), ReportImageDialogFragment.class.getCanonicalName());
                break;
            default:
                break;
        }

    }

    /**
     * Returns false while the view has no layout or no lines; otherwise true when the last line
     * has ellipsized characters, e.g. a 3-line layout whose third line is cut.
     */
    private boolean isEllipsize(final TextView textView) {
        Layout layout = textView.getLayout();
        if(layout != null){
            int lines = layout.getLineCount();
            if( lines > 0 ){
                return layout.getEllipsisCount(lines-1) > 0;
            }
        }
        return false;
    }

    /**
     * Asks the activity to toggle fullscreen mode.
     */
    public void toggleImageFullscreen() {
        ((ImageDetailsActivity) getActivity()).toggleFullscreen();
    }

    /**
     * The app-wide flag is stored even if the fragment is not added, so onResume reads it later;
     * the views are updated only when added.
     */
    public void setFullscreen(boolean fullscreen) {
        App.getInstance().setFullScreenActive(fullscreen);
        if (!isAdded()) return;
        setupFullscreen();
    }

    /**
     * Entering fullscreen with animation slides the panels down and the toolbar up, then swaps the
     * views after the panel animation ends; without animation the views swap at once. Leaving
     * restores the pager margin and views first, then animates if flagged.
     */
    private void setupFullscreen() {
        Animation slideDown = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_down);
        Animation slideDownDownloadBtn = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_up_download_btn);
        Animation slideUp = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_up);
        Animation slideDownAb = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_down_action_bar);

        Log.d(TAG, " App.getInstance().isFullScreenActive(): " + App.getInstance().isFullScreenActive());
        Log.d(TAG, " shouldAnimate " + shouldAnimate);
        if (App.getInstance().isFullScreenActive()) {
            if (shouldAnimate) {

                slideDown.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }
                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // The view swap is posted to run after the animation callback returns.
                        getView().post(new Runnable() {
                            @Override
                            public void run() {
                                ((ImageDetailsActivity) getActivity()).setPagerTopMargin(0);
                                mFullImage.setVisibility(View.VISIBLE);
                                mImgPicture.setVisibility(View.GONE);
                                mScrollView.setVisibility(View.GONE);
                                mFooterLayout.setVisibility(View.GONE);
                            }
                        });
                    }
                });

                // Fill-after keeps the panels at the end position until their visibility is
                // changed.
                slideDown.setFillAfter(true);
                mLlImageDetailsTabFragment.startAnimation(slideDown);
                mLlSimilarSection.startAnimation(slideDown);
                mRlPicInfo.startAnimation(slideDown);

                slideUp.setFillAfter(true);
                slideUp.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }
                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        ((DrawerActivity) getActivity()).getSupportActionBar().hide();
                    }
                });
                ((DrawerActivity) getActivity()).getToolbar().setAlpha(1);
                ((DrawerActivity) getActivity()).getToolbar().startAnimation(slideUp);

            } else {
                mFullImage.setVisibility(View.VISIBLE);
                mImgPicture.setVisibility(View.GONE);
                mScrollView.setVisibility(View.GONE);
                mFooterLayout.setVisibility(View.GONE);

            }

        } else {
            ((ImageDetailsActivity) getActivity()).setPagerTopMargin(getActionBarHeight());
            mFullImage.setVisibility(View.GONE);
            mImgPicture.setVisibility(View.VISIBLE);
            mScrollView.setVisibility(View.VISIBLE);
            mFooterLayout.setVisibility(View.VISIBLE);

            if (shouldAnimate) {
                mLlImageDetailsTabFragment.startAnimation(slideDownDownloadBtn);
                mLlSimilarSection.startAnimation(slideDownDownloadBtn);
                mRlPicInfo.startAnimation(slideDownDownloadBtn);
                ((DrawerActivity) getActivity()).getToolbar().startAnimation(slideDownAb);
                ((DrawerActivity) getActivity()).getSupportActionBar().show();
            }
        }
    }

    /**
     * Resolves the theme's action bar size in pixels, 0 if it is not defined; the typed array is
     * recycled after reading.
     */
    private int getActionBarHeight() {
        TypedArray a = getActivity().getTheme().obtainStyledAttributes(new int[]{android.R.attr.actionBarSize});
        int height = (int) a.getDimension(0, 0);
        a.recycle();
        return height;
    }

    /**
     * Picasso callback that passes success and failure to the spinner callback from BitmapUtils
     * and logs failures remotely.
     */
    private class OnImageLoadedCallback implements Callback {

        private Callback dismissSpinner;

        public OnImageLoadedCallback() {
            dismissSpinner = BitmapUtils.dismissSpinner();
        }

        @Override
        public void onSuccess() {
            dismissSpinner.onSuccess();

        }

        @Override
        public void onError(Exception e) {
            RemoteLog.d(TAG, e);
            dismissSpinner.onError(e);
        }

    }

    // DOWNLOAD SERVICE
    @Subscribe
    public void onShowPictureDownloadProgress(PictureDownloadService.ShowPictureDownloadProgressEvent event) {
    }

    /**
     * Asks whether to continue despite low disk space; Yes calls downloadAllPictures with true,
     * and No just closes the dialog, which cannot be dismissed in any other way.
     */
    @Subscribe
    public void onShowNotEnoughDiskSpaceContinuableEvent(PictureDownloadService.ShowNotEnoughDiskSpaceContinuableEvent event) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.not_enough_disk_space_title));
        builder.setMessage(getString(R.string.not_enough_disk_space_continuable))
                .setCancelable(false)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        PictureDownloadQueue.getInstance().downloadAllPictures(getActivity(), true);
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    @Subscribe
    public void onShowNotEnoughDiskSpaceEvent(PictureDownloadService.ShowNotEnoughDiskSpaceEvent event) {
        ((BaseActivity) getActivity()).showErrorMessage(getString(R.string.not_enough_disk_space_title), getString(R.string.not_enough_disk_space));
    }

    /**
     * Marks the bought size as not downloadable for this loaded picture; the button reflects it on
     * the next full updateTabFragment.
     */
    @Subscribe
    public void onImageBoughtSuccess(PictureDownloadService.BuyPictureSuccessEvent event) {
        if (mLoadedPicture == null || !event.imageId.equals(mLoadedPicture.getImageId())) {
            return;
        }
        mSizeToDownloadEnabledMap.put(event.size, false);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Reports this screen to analytics each time the fragment becomes visible to the user.
        if (isVisibleToUser) {
            App.getInstance().sendFirebaseAnalyticsCurrentScreenName(TAG);
        }
    }

    /**
     * Stores a first-tap flag for callers; checkFirstTap uses the details fragment's own flag
     * instead.
     */
    public void notifyFirstTap(boolean firstTap) {
        mFirstTap = firstTap;
    }

    public boolean isFirstTapEnabled() {
        return mFirstTap;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes nothing, and CREATOR returns a new fragment through the no-argument constructor, so
     * an unparceled instance has only the constructor defaults.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {

    }

    public static final Parcelable.Creator<ImageDetailsFragment> CREATOR = new Parcelable.Creator<ImageDetailsFragment>() {
        @Override
        public ImageDetailsFragment createFromParcel(Parcel in) {
            return new ImageDetailsFragment();
        }

        @Override
        public ImageDetailsFragment[] newArray(int size) {
            return new ImageDetailsFragment[size];
        }

    };
}

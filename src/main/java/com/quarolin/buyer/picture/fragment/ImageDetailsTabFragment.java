/*
 * Drives the download and lightbox controls of one picture's detail tab, along with the price,
 * resolution and credits texts around them. The parent ImageDetailsFragment passes in the picture
 * and its size, license, filesize, price and availability flags through the setters. A tap on the
 * download area then runs a chain of login, CC0, credit and profile checks before a download
 * request is queued. Results come back as bus events, received only between onResume and onPause,
 * and each handler drops events for other image ids. The isDownloading and mDownloaded flags,
 * together with mPictureInLbStatus, are the state shared by the tap handlers and the event
 * handlers.
 */
package com.quarolin.buyer.picture.fragment;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;
import androidx.core.content.FileProvider;

import com.quarolin.buyer.App;
import com.quarolin.buyer.BaseFragment;
import com.quarolin.buyer.R;
import com.quarolin.buyer.activity.BaseActivity;
import com.quarolin.buyer.dialogs.AuthDialogFragment;
import com.quarolin.buyer.picture.Lightbox;
import com.quarolin.buyer.picture.Picture;
import com.quarolin.buyer.picture.download.PictureDownloadQueue;
import com.quarolin.buyer.picture.service.PictureDownloadService;
import com.quarolin.buyer.picture.service.PictureService;
import com.quarolin.buyer.service.LocationService;
import com.quarolin.buyer.user.User;
import com.quarolin.buyer.user.fragment.EditProfileDialog;
import com.quarolin.buyer.user.service.UserService;
import com.quarolin.buyer.utils.BitmapUtils;
import com.quarolin.buyer.views.AnimatingProgressBar;
import com.quarolin.buyer.views.SquareLayout;
import com.squareup.otto.Subscribe;

import java.io.File;

public class ImageDetailsTabFragment extends BaseFragment implements
        View.OnClickListener, EditProfileDialog.OnDialogDismissedListener{

	private static final String TAG = ImageDetailsTabFragment.class.getSimpleName();

    private TextView mTvResolution;
    private TextView mTvResolutionText;
    private TextView mTvPriceText;
    private TextView mTvPrice;
    private AnimatingProgressBar mDownloadProgressBar;
    private TextView mDownloadButtonText;
    private SquareLayout mSquareLayout;
    private TextView mAvailableCreditsText;

    private FrameLayout mDownloadFrameLayout;
    /**
     * True after a completed download. The next tap then only restores the default layout, which
     * also clears this flag, instead of starting a new download.
     */
    private boolean mDownloaded;

    private Button mBtnAddToLightbox;

    /**
     * Lightbox state of the shown picture. ADDING_TO_LB and REMOVING_FROM_LB mark a request in
     * flight, and lightbox taps are ignored while either is set.
     */
    private ImageDetailsFragment.PictureInLbStatus mPictureInLbStatus = ImageDetailsFragment.PictureInLbStatus.ADD_TO_LB;

    private Picture mPicture;
    private String mSize;
    private long mFilesize;
    private String mLicense;
    private String mDefaultButtonText;
    /**
     * Cost parsed from the last price or subscription cost. It stays 0 until a numeric value
     * arrives, so with no cost set the credit check passes for any non-negative balance.
     */
    private int mCreditCost;
    private boolean creditsAvailable;
    private boolean subscriptionsAvailableToday;
    private boolean subscriptionsAvailable;
    /**
     * Set by setSubscriptionsCost and cleared by setPicturePrice, so whichever ran last decides
     * two things: whether the subscription count or the credit count is checked, and whether user
     * reloads refresh the price text.
     */
    private boolean subscriptionsActive;
    /**
     * Blocks download taps while true. It is set when a download is queued and by progress or
     * start events, cleared by error and completion events, and recomputed from the download queue
     * on resume.
     */
    private boolean isDownloading;
    /**
     * Changed only through setFirstTap, which mirrors every change to the parent fragment.
     */
    private boolean mFirstTap;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_picture_tab_info, container, false);
        mTvResolution = view.findViewById(R.id.tvResolution);
        mTvResolutionText = view.findViewById(R.id.tvResolutionText);
        mTvPriceText = view.findViewById(R.id.tvPriceText);
        mTvPrice = view.findViewById(R.id.tvPrice);
        mDownloadProgressBar = view.findViewById(R.id.downloadProgressBar);
        // Animation is switched off only when a download completes, and back on with each progress
        // event.
        mDownloadProgressBar.setAnimate(true);
        mDownloadButtonText = view.findViewById(R.id.downloadText);
        mDownloadFrameLayout = view.findViewById(R.id.downloadFrameLayout);
        // Both the download area and the lightbox button share this fragment as listener; onClick
        // tells them apart by view id.
        mDownloadFrameLayout.setOnClickListener(this);
        mAvailableCreditsText = view.findViewById(R.id.availableCreditsText);
        mBtnAddToLightbox = view.findViewById(R.id.btnAddToLightbox);
        mBtnAddToLightbox.setOnClickListener(this);
        mSquareLayout = view.findViewById(R.id.squareLayout);
        return view;
    }

    /**
     * Read when deciding whether to show the credits line and which out-of-credits page to open.
     * All three availability flags are only stored here and are supplied by the caller.
     */
    public boolean isSubscriptionsAvailable() {
        return subscriptionsAvailable;
    }

    public void setSubscriptionsAvailable(boolean subscriptionsAvailable) {
        this.subscriptionsAvailable = subscriptionsAvailable;
    }

    public boolean isSubscriptionsAvailableToday() {
        return subscriptionsAvailableToday;
    }

    public void setSubscriptionsAvailableToday(boolean subscriptionsAvailableToday) {
        this.subscriptionsAvailableToday = subscriptionsAvailableToday;
    }

    public boolean isCreditsAvailable() {
        return creditsAvailable;
    }

    public void setCreditsAvailable(boolean creditsAvailable) {
        this.creditsAvailable = creditsAvailable;
    }

    /**
     * Also called from onPause, so leaving the screen drops any half-shown download prompt: the
     * layout returns to its default and mDownloaded is cleared.
     */
    public void disableFirstTap() {
        setFirstTap(false);
        showLayoutForDownload(false);
    }

    public boolean isFirstTapEnabled() {
        return mFirstTap;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Pairs with the unregister in onPause, so the @Subscribe handlers below run only while
        // this tab is resumed.
        mBus.register(this);

        ((ImageDetailsFragment) getParentFragment()).updateDefaultTabFragment();
        // A download that ended while paused sent its end event to nobody here. The queue holds a
        // picture's request only until its download ends.
        isDownloading = mPicture != null && PictureDownloadQueue.getInstance().hasDownloadEvent(mPicture.getImageId());
    }

    @Override
    public void onPause() {
        // The layout reset that follows restores the default button text, so coming back to the
        // tab never shows the downloaded state.
        mBus.unregister(this);
        disableFirstTap();
        super.onPause();
    }

    /**
     * Must be set before taps or events have any effect, because every handler returns early while
     * the picture is null.
     */
    public void setFragmentPicture(Picture picture) {
        mPicture = picture;
    }

    public void setPictureSize(String size) {
        mSize = size;
    }

    /**
     * A null or empty resolution leaves both the previous value and the label's visibility
     * unchanged.
     */
    public void setPictureResolution(String resolution) {
        if (resolution != null && !resolution.isEmpty()) {
            mTvResolution.setText(resolution);
            mTvResolutionText.setVisibility(View.VISIBLE);
        }
    }

    public void setPictureLicense(String license) {
        mLicense = license;
    }

    /**
     * Example: "0" shows "Free" and sets the cost to 0. "5" shows "5 credits", reveals the price
     * label and sets the cost to 5.
     */
    public void setPicturePrice(String price) {
        subscriptionsActive = false;
        mTvPrice.setTypeface(null, Typeface.BOLD);
        if (price.equals("0")) {
            mTvPrice.setText("Free");
        } else {
            mTvPrice.setText(price+" credits");
            mTvPriceText.setVisibility(View.VISIBLE);
        }
        setCreditCost(price);
    }

    /**
     * An empty or non-numeric value keeps the previous mCreditCost rather than resetting it to 0.
     */
    private void setCreditCost(String price) {
        if (!price.isEmpty()) {
            try {
                mCreditCost = Integer.parseInt(price);
            } catch (NumberFormatException ignored) {
            }
        }
    }

    /**
     * The text shows the user's remaining subscription downloads, not this cost; the cost only
     * feeds checkEnoughCredit.
     */
    public void setSubscriptionsCost(String cost) {
        subscriptionsActive = true;
        User user = App.getInstance().getUserSession().getUser();
        updateSubscriptionsText(user);
        setCreditCost(cost);
    }

    /**
     * A null user leaves the current text in place. A subscription count of "-" is shown as 0,
     * with the number in bold followed by the downloads_left string.
     */
    private void updateSubscriptionsText(User user) {
        if (user != null) {
            String subscriptions = user.getSubscriptions();
            if (subscriptions.equals("-")) {
                subscriptions = "0";
            }
            mTvPrice.setTypeface(null, Typeface.NORMAL);
            String priceText = "<b>" + subscriptions+"</b> "+
                    getActivity().getString(R.string.downloads_left);
            mTvPrice.setText(Html.fromHtml(priceText));
            mTvPriceText.setVisibility(View.GONE);
        }
    }

    public void setPictureFilesize(long filesize) {
        mFilesize = filesize;
    }

    /**
     * Also zeroes the progress and clears the first-tap flag. Callers that want a progress value
     * must therefore set it after calling this.
     */
    public void setDownloadButtonEnabled(boolean enabled) {
        if (enabled) {
            updateProgressBarDrawable(R.drawable.download_progress_bar);
            mDownloadButtonText.setTextColor(getResources().getColor(R.color.white));
        } else {
            updateProgressBarDrawable(R.drawable.download_progress_bar_expired);
            mDownloadButtonText.setTextColor(getResources().getColor(R.color.download_expired_text));
        }
        mDownloadFrameLayout.setEnabled(enabled);
        mDownloadProgressBar.setProgress(0);
        setFirstTap(false);
    }

    private void updateProgressBarDrawable(int resid) {
        // Keep the previous bounds after swapping the progress drawable
        Rect rect = mDownloadProgressBar.getProgressDrawable().getBounds();
        // A freshly loaded drawable has no bounds of its own yet; copying the old ones lets it
        // draw at the right size before the next layout pass.
        mDownloadProgressBar.setProgressDrawable(getResources().getDrawable(resid));
        mDownloadProgressBar.getProgressDrawable().setBounds(rect);
    }

    /**
     * Pushes the state to the parent as well, so both fragments agree. A status without a drawable
     * throws instead of leaving a stale background.
     */
    public void setLightboxAddButton(ImageDetailsFragment.PictureInLbStatus inLightbox) {
        mPictureInLbStatus = inLightbox;
        ((ImageDetailsFragment) getParentFragment()).setPictureInLbStatus(inLightbox);
        int drawable;
        switch (inLightbox) {
            case ADD_TO_LB:
                drawable = R.drawable.add_to_lb;
                break;
            case ADDED_TO_LB:
                drawable = R.drawable.added_to_lb;
                break;
            case ADDING_TO_LB:
                drawable = R.drawable.add_to_lb_grayscale;
                break;
            case REMOVING_FROM_LB:
                drawable = R.drawable.added_to_lb_grayscale;
                break;
            default:
                throw new IllegalArgumentException("Unhandled PictureInLbStatus: "+ inLightbox);
        }
        mBtnAddToLightbox.setBackground(getResources().getDrawable(drawable));
    }

    public void setDefaultDownloadButtonText(String text) {
        mDefaultButtonText = text;
        mDownloadButtonText.setText(text);
    }

    /**
     * Accepting stores the CC0 flag and replays the download tap. onClick then runs again and this
     * time passes the CC0 check on to the credit and profile steps.
     */
    private void showCC0ConfirmationDialog() {
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        App.getInstance().getPreferences().setCC0Accepted(true);
                        mDownloadFrameLayout.callOnClick();
                        dialog.dismiss();
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        dialog.dismiss();
                        break;
                }
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(getString(R.string.cc0_title));
        builder.setMessage(getString(R.string.cc0_confirmation));
        builder.setNegativeButton(getString(R.string.cancel), listener);
        builder.setPositiveButton(getString(R.string.ok), listener);
        // Returning false leaves the back key to the dialog's own handling after this dismiss.
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                    dialog.dismiss();
                }
                return false;
            }
        });
        builder.show();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnAddToLightbox:
                updateLightboxAddButton();
                break;

            // The checks run in a fixed order: login, CC0 acceptance, an already finished
            // download, then free or paid. A finished download only resets the layout, so a new
            // download needs another tap. On both the free and paid paths an incomplete profile
            // opens the profile dialog first, and onEditDialogDismiss resumes the download on
            // confirm.
            case R.id.downloadFrameLayout:
                // Taps during a running download, or before a picture is set, do nothing.
                if (mPicture != null && !isDownloading) {
                    boolean loggedIn = checkLoggedIn();
                    if (!loggedIn) {
                        new AuthDialogFragment().show(getChildFragmentManager(), AuthDialogFragment.class.getCanonicalName());
                    } else if (mPicture.getLicense("CC0") != null &&
                            !App.getInstance().getPreferences().isCC0Accepted()) {
                        showCC0ConfirmationDialog();
                    } else if (mDownloaded) {
                        showLayoutForDownload(false);
                    } else if (mPicture.isFree()) { // Free image
                        if (!isProfileUpdated()) {
                            EditProfileDialog editProfileDialog = EditProfileDialog.newInstance(
                                    getString(R.string.edit_profile_title_download));
                            editProfileDialog.enableValidation();
                            editProfileDialog.setOnDialogDismissedListener(this);
                            editProfileDialog.show(getChildFragmentManager(), EditProfileDialog.class.getCanonicalName());
                        } else {
                            doDownload();
                        }
                    } else if (checkEnoughCredit()) {
                        if (!isProfileUpdated()) {
                            EditProfileDialog editProfileDialog = EditProfileDialog.newInstance(
                                    getString(R.string.edit_profile_title_download));
                            editProfileDialog.enableValidation();
                            editProfileDialog.setOnDialogDismissedListener(this);
                            editProfileDialog.show(getChildFragmentManager(), EditProfileDialog.class.getCanonicalName());
                        } else {
                            // Enough credits && user profile filled in so we can download the image
                            doDownload();
                        }
                    } else {
                        showCreditsErrorMessage();
                    }
                }
        }
    }

    /**
     * Shared entry point for the tap path and the profile-dialog confirm path.
     */
    private void doDownload() {
        downloadImage();
    }

    private boolean isProfileUpdated() {
        return App.getInstance().getUserSession().isProfileUpdated();
    }

    /**
     * The parent is notified on every change, so it must be an ImageDetailsFragment while this tab
     * is attached.
     */
    private void setFirstTap(boolean firstTap) {
        mFirstTap = firstTap;
        ((ImageDetailsFragment) getParentFragment()).notifyFirstTap(mFirstTap);
    }

    /**
     * true widens the download area to full width, with the "tap again" text and, for users
     * without subscriptions, their credit balance. false puts the area back beside the square
     * layout with the default text.
     */
    private void showLayoutForDownload(boolean showButton) {
        if (showButton) {
            mSquareLayout.setVisibility(View.GONE);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, mDownloadFrameLayout.getHeight());
            mDownloadFrameLayout.setLayoutParams(params);
            mDownloadButtonText.setText(getResources().getString(R.string.download_image_tap_again));
            updateProgressBarDrawable(R.drawable.download_progress_bar_prepared);
            User user = App.getInstance().getUserSession().getUser();
            String credits = "0";
            if (user != null) {
                credits = user.getCredits();
            }
            if (!isSubscriptionsAvailable()) {
                String userCreditsText = getString(R.string.item_view_credits_num, credits);
                Spannable wordToSpan = new SpannableString(userCreditsText);
                // The span doubles the text size from index 17 to the end of the formatted string.
                // The resource text must be at least that long, or setSpan throws.
                wordToSpan.setSpan(new RelativeSizeSpan(2.0f), 17, wordToSpan.length(), 0);
                mAvailableCreditsText.setText(wordToSpan);
                mAvailableCreditsText.setVisibility(View.VISIBLE);
            } else {
                mAvailableCreditsText.setVisibility(View.GONE);
            }
        } else {
            // Clearing mDownloaded here is what lets the next tap start a fresh download after a
            // completed one.
            mDownloaded = false;
            mSquareLayout.setVisibility(View.VISIBLE);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, mDownloadFrameLayout.getHeight());
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            params.addRule(RelativeLayout.RIGHT_OF, R.id.squareLayout);
            mDownloadFrameLayout.setLayoutParams(params);
            mDownloadButtonText.setText(mDefaultButtonText);
            updateProgressBarDrawable(R.drawable.download_progress_bar);
            mAvailableCreditsText.setVisibility(View.GONE);
        }
    }

    /**
     * isDownloading is set before the event is queued, so further taps are ignored until an error
     * or completion event, or a resume after the download ended, clears it.
     */
    private void downloadImage() {
        isDownloading = true;
        mDownloaded = false;
        mSquareLayout.setVisibility(View.GONE);
        mDownloadButtonText.setText(getResources().getString(R.string.download_image_downloading));
        updateProgressBarDrawable(R.drawable.download_progress_bar_downloading);
        // The event carries the size, license and filesize last given by the setters. Values that
        // were never set go out as null or 0.
        PictureService.DownloadImageEvent event = new PictureService.DownloadImageEvent();
        event.imageId = mPicture.getImageId();
        event.size = mSize;
        event.license = mLicense;
        event.filesize = mFilesize;
        event.title = mPicture.getTitle();
        event.thumbnailUrl = mPicture.getThumbnailUrl();
        event.isFree = mPicture.isFree();
        // The request is queued before the queue is processed. onResume later checks this same
        // queue to tell whether the download is still running.
        PictureDownloadQueue.getInstance().addDownloadEvent(event);
        PictureDownloadQueue.getInstance().downloadAllPictures(getActivity(), false);
        mAvailableCreditsText.setVisibility(View.GONE);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, mDownloadFrameLayout.getHeight());
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        mDownloadFrameLayout.setLayoutParams(params);
        setFirstTap(false);
    }

    /**
     * Taps in the two in-flight states are ignored, so at most one add or delete request is
     * outstanding per picture. When logged out, or when there is no default lightbox, the state
     * does not change.
     */
    private void updateLightboxAddButton() {
        if (mPicture == null) {
            return;
        }
        switch (mPictureInLbStatus) {
            case ADD_TO_LB:
                boolean loggedIn = checkLoggedIn();
                if (loggedIn) {
                    Lightbox lightbox = Lightbox.getDefaultLightbox(getActivity());
                    if (lightbox != null) {
                        mBus.post(new PictureService.AddLightboxImageEvent(mPicture.getImageId(), lightbox.getLightboxId()));
                        setLightboxAddButton(ImageDetailsFragment.PictureInLbStatus.ADDING_TO_LB);
                    }
                } else {
                    new AuthDialogFragment().show(getChildFragmentManager(), AuthDialogFragment.class.getCanonicalName());
                }
                break;
            case ADDED_TO_LB: {
                Lightbox lightbox = Lightbox.getDefaultLightbox(getActivity());
                if (lightbox != null) {
                    mBus.post(new PictureService.DeleteLightboxImageEvent(mPicture.getImageId(), lightbox.getLightboxId()));
                    setLightboxAddButton(ImageDetailsFragment.PictureInLbStatus.REMOVING_FROM_LB);
                }
                break;
            }
            case ADDING_TO_LB:
            case REMOVING_FROM_LB:
                break;
            default:
                throw new IllegalArgumentException("Unhandled PictureInLbStatus: "+ mPictureInLbStatus);
        }
    }

    /**
     * Success marks the picture as being in the default lightbox and records it in the session
     * list. Failure returns the button to ADD_TO_LB so the user can retry.
     */
    @Subscribe
    public void onAddedLightboxImage(PictureService.AddLightboxImageLoadedEvent event) {
        if (mPicture == null) {
            return;
        }

        if (event.imageId == null) {
            return;
        }

        if (mPicture.getImageId().equals(event.imageId)) {
            if (event.isSuccess) {
                // The flags below change the shown picture itself. A default lightbox must exist
                // here because its id is read without a null check.
                mPicture.setInLightboxId(Lightbox.getDefaultLightbox(getActivity()).getLightboxId());
                mPicture.setInLightbox(1);
                App.getInstance().getUserSession().getLatestPicturesAddedToLb().add(mPicture);
                setLightboxAddButton(ImageDetailsFragment.PictureInLbStatus.ADDED_TO_LB);
            } else {
                setLightboxAddButton(ImageDetailsFragment.PictureInLbStatus.ADD_TO_LB);
            }
        }
    }

    /**
     * Mirrors the add handler. Success sets the in-lightbox flag to 0 and records the picture in
     * the same session list; failure restores ADDED_TO_LB.
     */
    @Subscribe
    public void onDeletedLightboxImage(PictureService.DeleteLightboxImageLoadedEvent event) {
        if (mPicture == null) {
            return;
        }

        if (event.imageId == null) {
            return;
        }

        if (mPicture.getImageId().equals(event.imageId)) {
            if (event.isSuccess) {
                mPicture.setInLightboxId(Lightbox.getDefaultLightbox(getActivity()).getLightboxId());
                mPicture.setInLightbox(0);
                App.getInstance().getUserSession().getLatestPicturesAddedToLb().add(mPicture);
                setLightboxAddButton(ImageDetailsFragment.PictureInLbStatus.ADD_TO_LB);
            } else {
                setLightboxAddButton(ImageDetailsFragment.PictureInLbStatus.ADDED_TO_LB);
            }
        }
    }

    private void showLoggedInErrorMessage() {
        ((BaseActivity) getActivity()).showErrorMessage(getString(R.string.buy_photo_error_not_logged_in_title),
                getString(R.string.buy_photo_error_not_logged_in));
    }

    private boolean checkLoggedIn() {
        return App.getInstance().getUserSession().isLoggedIn();
    }

    /**
     * Only a confirmed profile dialog starts the download. Cancelling leaves the button idle, with
     * isDownloading still false.
     */
    @Override
    public void onEditDialogDismiss(boolean confirm) {
        if (confirm) {
            doDownload();
        }
    }

    /**
     * With subscriptions available and a user present, the subscriptions texts are chosen only
     * when subscriptions are available today or no credits are. Otherwise the credits texts are
     * chosen. The web address picked by the branch is built with the current location and opened
     * with a view intent.
     */
    private void showCreditsErrorMessage() {
        Uri uri = null;
        ErrorMessage error = new ErrorMessage();
        User user = App.getInstance().getUserSession().getUser();
        LocationService.Location location = App.getInstance().getLocationService().getCurrentLocation();
        if (isSubscriptionsAvailable() && user != null) {
            if (isSubscriptionsAvailableToday() || !isCreditsAvailable()) {
                error.title = getString(R.string.not_enough_subscriptions_title);
                error.message = String.format(getString(R.string.not_enough_subscriptions_message), user.getSubscriptionsReset());
                error.positiveButton = "Purchase credits";
                error.negativeButton = "Cancel";
                uri = App.getInstance().getDeepLinkService().buildWebUri(App.serverUrl("https://www.photostock.example/credits?fcr=1"), location);
            }
        } else {
            error.title = getString(R.string.not_enough_credits_title);
            error.message = getString(R.string.not_enough_credits_message);
            error.positiveButton = "Purchase subscription";
            error.negativeButton = "Cancel";
            uri = App.getInstance().getDeepLinkService().buildWebUri(App.serverUrl("https://www.photostock.example/credits?fcr=2"), location);
        }
        Intent open = new Intent(Intent.ACTION_VIEW);
        open.setData(uri);
        startActivity(open);
    }

    /**
     * Example: with subscriptionsActive false, credits "12" and a cost of 10, the check 12 >= 10
     * passes. A missing user fails at once. A balance that does not parse, such as "-", leaves the
     * value at -1 and also fails.
     */
    private boolean checkEnoughCredit() {
        int currentCredit = -1;
        User user = App.getInstance().getUserSession().getUser();
        if (user == null) {
            return false;
        }
        try {
            if (subscriptionsActive) {
                currentCredit = Integer.parseInt(user.getSubscriptions());
            } else {
                currentCredit = Integer.parseInt(user.getCredits());
            }
        } catch (NumberFormatException ignored) {
        }
        Log.d(TAG, "userCredits: "+currentCredit);
        Log.d(TAG, "mCreditCost: "+mCreditCost);
        Log.d(TAG, "subscriptionsActive: "+subscriptionsActive);
        return currentCredit != -1 && currentCredit >= mCreditCost;
    }

    /**
     * Shown from onPictureDownloadStarted, and only while this fragment is visible.
     */
    private void showShareDialog() {
        FreeDownloadPromoDialogFragment shareDialog = new FreeDownloadPromoDialogFragment();
        shareDialog.setPicture(mPicture);
        shareDialog.show(getChildFragmentManager(), FreeDownloadPromoDialogFragment.class.getName());
    }

    /**
     * Restores the default text and re-enables the button so the user can tap again.
     */
    @Subscribe
    public void onDownloadPictureError(PictureDownloadService.BuyPictureErrorEvent event) {
        if (mPicture == null) {
            return;
        }

        if (!event.imageId.equals(mPicture.getImageId())) {
            return;
        }

        mDownloadButtonText.setText(mDefaultButtonText);
        isDownloading = false;
        mDownloaded = false;
        setDownloadButtonEnabled(true);
    }

    /**
     * setDownloadButtonEnabled(false) zeroes the progress, so setProgress must come after it; in
     * the reverse order every event would show 0. Disabling the area also keeps taps out while
     * data arrives.
     */
    @Subscribe
    public void onShowPictureDownloadProgress(PictureDownloadService.ShowPictureDownloadProgressEvent event) {
        if (mPicture == null) {
            return;
        }

        if (!event.imageId.equals(mPicture.getImageId())) {
            return;
        }
        isDownloading = true;
        Log.d(TAG, "Download progress: "+event.progress);
        setDownloadButtonEnabled(false);
        mDownloadProgressBar.setAnimate(true);
        mDownloadProgressBar.setProgress(event.progress);
    }

    /**
     * isDownloading is set after the dialog check, so a start event blocks taps even before any
     * progress event arrives.
     */
    @Subscribe
    public void onPictureDownloadStarted(PictureDownloadService.DownloadStartedEvent event) {
        if (mPicture == null) {
            return;
        }

        if (event.imageId == null) {
            return;
        }

        if (!event.imageId.equals(mPicture.getImageId())) {
            return;
        }
        
        if (isVisible()) {
            showShareDialog();
        }
        isDownloading = true;
    }

    @Subscribe
    public void onPictureDownloadComplete(PictureDownloadService.PictureDownloadCompletedEvent event) {
        if (mPicture == null) {
            return;
        }

        if (!event.imageId.equals(mPicture.getImageId())) {
            return;
        }
        // setDownloadButtonEnabled(true) below re-enables the area disabled here and zeroes
        // progress again. The button therefore ends up tappable with the downloaded text, and
        // mDownloaded routes the next tap to the layout reset.
        mDownloadButtonText.setText(getResources().getString(R.string.download_image_image_downloaded));
        mDownloadProgressBar.setAnimate(false);
        mDownloadProgressBar.setProgress(0);
        mDownloadFrameLayout.setEnabled(false);
        updateProgressBarDrawable(R.drawable.download_progress_bar);
        setDownloadButtonEnabled(true);
        isDownloading = false;
        mDownloaded = true;
        Log.d(TAG, "Download complete: " + event.imageId);
        Log.d(TAG, "Download complete: App.getInstance().getPublicDownloadFolder().getAbsolutePath()" + App.getInstance().getPublicDownloadFolder().getAbsolutePath());
        Log.d(TAG, "Download complete: " + event.filename);
        // The image id must parse as an int, because it becomes both the notification id and the
        // pending intent's request code.
        createNotification(event.filename, Integer.parseInt(event.imageId));
    }

    /**
     * Returns without a notification when no public download folder is available.
     */
    private void createNotification(String filename, int imageId) {
        File folder = App.getInstance().getPublicDownloadFolder();
        if (folder == null) {
            return;
        }
        File file = new File(folder, filename);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // The media scan broadcast makes the new file visible to gallery apps.
            Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            mediaScanIntent.setData(Uri.fromFile(file));
            getContext().sendBroadcast(mediaScanIntent);
        }

        Uri photoURI;
        // Up to API 23 a plain file URI is used. Newer versions reject file URIs handed to other
        // apps, so a FileProvider content URI is used there instead.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M){
            photoURI = Uri.fromFile(file);
        } else {
            photoURI = FileProvider.getUriForFile(getContext(),
                    "com.quarolin.buy.provider",
                    file);
        }
        Bitmap bigIcon = BitmapUtils.getBitmapFromSdCard(file.getAbsolutePath());
        String mimeType = "*/*";
        MimeTypeMap map = MimeTypeMap.getSingleton();
        if (map.hasExtension(MimeTypeMap.getFileExtensionFromUrl(photoURI.toString()))) {
            mimeType = map.getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(photoURI.toString()));
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(photoURI, mimeType);
        // The read grant lets the viewing app open the content URI; NEW_TASK lets the activity
        // start from outside an existing task.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        int intentFlags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            intentFlags |= PendingIntent.FLAG_IMMUTABLE;
        }
        // Using the image id as request code gives each image its own pending intent.
        // FLAG_UPDATE_CURRENT refreshes that intent when the same image is downloaded again.
        PendingIntent pendingIntent = PendingIntent.getActivity(getActivity(), imageId, intent, intentFlags);
        // The image id is also the notification id, so downloading the same image again replaces
        // its notification instead of adding another.
        App.getInstance().showNotification(getActivity(), App.getInstance().buildNotification(getActivity(), getResources().getString(R.string.image_downloaded), null, android.R.drawable.stat_sys_download_done,
                bigIcon, new NotificationCompat.BigPictureStyle().bigPicture(bigIcon), -1, pendingIntent,
                NotificationManager.IMPORTANCE_HIGH).build(),
                imageId);
    }

    /**
     * Under subscription pricing, a user reload is requested so onUserLoaded can refresh the
     * downloads-left count. In both cases the parent reloads the image.
     */
    @Subscribe
    public void onImageBoughtSuccess(PictureDownloadService.BuyPictureSuccessEvent event) {
        if (mPicture == null) {
            return;
        }

        if (!event.imageId.equals(mPicture.getImageId())) {
            return;
        }

        if (subscriptionsActive) {
            mBus.post(new UserService.GetUserEvent(false));
        }

        ((ImageDetailsFragment) getParentFragment()).loadImage(false);
    }

    /**
     * Runs for every user load while this tab is registered, not only the ones it asked for. The
     * parent reloads the image each time, and the price text updates only under subscription
     * pricing.
     */
    @Subscribe
    public void onUserLoaded(UserService.UserLoadedEvent event) {
        User user = event.user;
        ((ImageDetailsFragment) getParentFragment()).loadImage(false);
        if (subscriptionsActive) {
            updateSubscriptionsText(user);
        }
    }

    /**
     * Steps the progress bar from 10 to 100 in ten half-second steps. The sleeps run on a
     * background thread, and each value is posted to the main looper because views must be changed
     * there.
     */
    private void testDownloadButton() {
        Log.d(TAG, "test download button in "+this);
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... ignored) {
                for (int i = 1; i <= 10; i++) {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    final int progress = i;
                    Handler h = new Handler(Looper.getMainLooper());
                    h.post(new Runnable() {
                        @Override
                        public void run() {
                            Log.d(TAG, "setting btn value to"+progress);
                            mDownloadProgressBar.setProgress(progress*10);
                        }
                    });
                }
                return null;
            }
        }.execute();
    }

    /**
     * Plain holder for the title, message and button texts picked in showCreditsErrorMessage.
     */
    private class ErrorMessage {
        public String title;
        public String message;
        public String positiveButton;
        public String negativeButton;
    }


}

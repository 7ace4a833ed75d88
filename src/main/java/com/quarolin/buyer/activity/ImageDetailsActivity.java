package com.quarolin.buyer.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.quarolin.buyer.App;
import com.quarolin.buyer.R;
import com.quarolin.buyer.picture.Picture;
import com.quarolin.buyer.picture.adapter.ImageDetailsPagerAdapterInterface;
import com.quarolin.buyer.picture.fragment.ImageDetailsFragment;
import com.quarolin.buyer.user.User;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Pages through a list of pictures, one details fragment each, starting at ImageIdsPos. The pager
 * lies under the toolbar: fullscreen hides the toolbar and the pages set the pager's top margin to
 * 0, so the picture takes the whole screen.
 */
public class ImageDetailsActivity extends DrawerActivity {

    private static final String TAG = ImageDetailsActivity.class.getCanonicalName();
    public static final String EXTRA_IMAGE_IDS = "ImageIds";
    public static final String EXTRA_IMAGE_IDS_POS = "ImageIdsPos";
    /**
     * A single picture: a Picture from a notification, or only its id from a deep link.
     */
    public static final String EXTRA_IMAGE_ID = "ImageId";
    private static final String STATE_FULLSCREEN = "Fullscreen";

    protected ArrayList<Picture> pictures;
    protected boolean showNonTabbedView;
    protected String defaultDownloadButtonText;
    protected boolean fromDownloadsFragment;
    private ViewPager pager;
    private boolean fullscreen;
    /**
     * Titles of the loaded pictures by image id. Neighbouring pages load too, so only the title of
     * the current page is shown.
     */
    private final HashMap<String, String> titles = new HashMap<>();

    @Override
    public void setContentView(int layoutResID) {
        // DrawerActivity sets activity_drawer, where the content sits below the toolbar. This
        // screen uses its own drawer layout with the same ids, where the toolbar lies over the pager.
        super.setContentView(layoutResID == R.layout.activity_drawer ? R.layout.activity_image_details : layoutResID);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addHomeUpArrow();

        Intent intent = getIntent();
        // Works for both the parcelable list extra and a plain ArrayList of Pictures.
        pictures = intent.getParcelableArrayListExtra(EXTRA_IMAGE_IDS);
        if (pictures == null) {
            pictures = new ArrayList<>();
            Picture picture = intent.getParcelableExtra(EXTRA_IMAGE_ID);
            String imageId = intent.getStringExtra(EXTRA_IMAGE_ID);
            if (picture == null && imageId != null) {
                picture = new Picture();
                picture.setImageId(imageId);
            }
            if (picture != null) {
                pictures.add(picture);
            }
        }
        // Nothing to show.
        if (pictures.isEmpty()) {
            finish();
            return;
        }
        showNonTabbedView = intent.getBooleanExtra(ImageDetailsFragment.BUNDLE_SHOW_NON_TABBED_VIEW, false);
        defaultDownloadButtonText = intent.getStringExtra(ImageDetailsFragment.BUNDLE_DEFAULT_DOWNLOAD_BUTTON_TEXT);
        if (defaultDownloadButtonText == null) {
            defaultDownloadButtonText = getString(R.string.download_image);
        }
        fromDownloadsFragment = intent.getBooleanExtra(ImageDetailsFragment.BUNDLE_FROM_DOWNLOADS_FRAGMENT, false);

        pager = findViewById(R.id.image_details_pager);
        pager.setAdapter(new ImageDetailsPagerAdapter(getSupportFragmentManager()));
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showTitle(pictures.get(position));
            }
        });
        pager.setCurrentItem(intent.getIntExtra(EXTRA_IMAGE_IDS_POS, 0));
        showTitle(pictures.get(pager.getCurrentItem()));

        if (savedInstanceState != null) {
            fullscreen = savedInstanceState.getBoolean(STATE_FULLSCREEN, false);
        }
        // The pages apply fullscreen without animation when resumed, which leaves the margin as
        // it is, so a screen restored in fullscreen sets it here.
        if (fullscreen) {
            setPagerTopMargin(0);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The flag is global and another details screen may have changed it. The pages read it
        // when they resume, after this.
        App.getInstance().setFullScreenActive(fullscreen);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(STATE_FULLSCREEN, fullscreen);
    }

    /**
     * The page fragment for a picture. Subclasses return their own fragment type.
     */
    protected Fragment createPage(Picture picture) {
        return ImageDetailsFragment.newInstance(picture.getImageId(), picture, showNonTabbedView,
                defaultDownloadButtonText, fromDownloadsFragment);
    }

    public boolean isFullscreen() {
        return fullscreen;
    }

    /**
     * Switches fullscreen on every live page, so the neighbours of the current page are already in
     * the same mode when swiped to. Only the tapped page animates.
     */
    public void toggleFullscreen() {
        fullscreen = !fullscreen;
        App.getInstance().setFullScreenActive(fullscreen);
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment instanceof ImageDetailsFragment) {
                ((ImageDetailsFragment) fragment).setFullscreen(fullscreen);
            }
        }
    }

    /**
     * The toolbar height outside fullscreen, 0 in fullscreen.
     */
    public void setPagerTopMargin(int margin) {
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) pager.getLayoutParams();
        params.topMargin = margin;
        pager.setLayoutParams(params);
    }

    /**
     * Called by a page when its picture data is shown. The toolbar changes only for the current
     * page.
     */
    public void setTitle(String imageId, String title) {
        titles.put(imageId, title);
        Picture current = pictures.get(pager.getCurrentItem());
        if (imageId != null && imageId.equals(current.getImageId())) {
            showTitle(current);
        }
    }

    /**
     * Shows the loaded title, else the one passed in, else the image id.
     */
    private void showTitle(Picture picture) {
        String title = titles.containsKey(picture.getImageId()) ? titles.get(picture.getImageId()) : picture.getTitle();
        setToolbarTitle(title == null || title.isEmpty() ? picture.getImageId() : title);
    }

    public boolean isCreditsAvailable() {
        User user = App.getInstance().getUserSession().getUser();
        return user != null && parseCount(user.getCredits()) > 0;
    }

    /**
     * True when the user has a subscription plan: it has an end date and a downloads count, and
     * "-" marks the absence of either.
     */
    public boolean isSubscriptionsAvailable() {
        User user = App.getInstance().getUserSession().getUser();
        return user != null && hasValue(user.getSubscriptionsEnd()) && hasValue(user.getSubscriptions());
    }

    /**
     * True when the plan has downloads left until its next reset (SubscriptionsReset).
     */
    public boolean isSubscriptionsAvailableToday() {
        return isSubscriptionsAvailable() && parseCount(App.getInstance().getUserSession().getUser().getSubscriptions()) > 0;
    }

    private static boolean hasValue(String value) {
        return value != null && !value.isEmpty() && !value.equals("-");
    }

    /**
     * Counts come as numeric strings. Null, "-" or any other text counts as 0.
     */
    private static int parseCount(String value) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private class ImageDetailsPagerAdapter extends FragmentStatePagerAdapter implements ImageDetailsPagerAdapterInterface {

        ImageDetailsPagerAdapter(FragmentManager fm) {
            // Every live page is resumed and gets setUserVisibleHint, which the pages use to
            // report the visible screen.
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return createPage(pictures.get(position));
        }

        @Override
        public int getCount() {
            return pictures.size();
        }
    }
}

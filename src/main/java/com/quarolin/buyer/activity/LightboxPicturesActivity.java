package com.quarolin.buyer.activity;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.fragment.app.FragmentManager;

import com.quarolin.buyer.R;
import com.quarolin.buyer.picture.Lightbox;
import com.quarolin.buyer.picture.fragment.LightboxImagesResultsFragment;
import com.quarolin.buyer.picture.service.PictureService;
import com.squareup.otto.Subscribe;

/**
 * The pictures of one lightbox. The lightbox comes as key_lightbox, or as key_lightbox_id from a
 * deep link, in which case it is loaded first. The action_edit item switches the edit mode of an
 * editable lightbox; a lightbox the user cannot edit is copied to the user's own instead.
 */
public class LightboxPicturesActivity extends DrawerActivity {

    private static final String TAG = LightboxPicturesActivity.class.getCanonicalName();
    private static final String FRAGMENT_TAG = LightboxImagesResultsFragment.class.getCanonicalName();
    private LightboxImagesResultsFragment fragment;
    /**
     * Null until the lightbox is known.
     */
    private Lightbox lightbox;
    private String lightboxId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addHomeUpArrow();
        setToolbarColor(getResources().getColor(R.color.green));

        // A recreated activity gets its fragment, and the lightbox in its arguments, back.
        fragment = (LightboxImagesResultsFragment) getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG);
        if (fragment != null) {
            showLightbox(fragment.getArguments().getParcelable(Lightbox.KEY_LIGHTBOX));
        } else if (getIntent().hasExtra(Lightbox.KEY_LIGHTBOX)) {
            showLightbox(getIntent().getParcelableExtra(Lightbox.KEY_LIGHTBOX));
        } else if (getIntent().hasExtra(Lightbox.KEY_LIGHTBOX_ID)) {
            // The reply arrives on the main thread after onResume has registered this activity.
            lightboxId = getIntent().getStringExtra(Lightbox.KEY_LIGHTBOX_ID);
            mBus.post(new PictureService.GetLightboxEvent(lightboxId));
        } else {
            // A deep link opened while signed out carries no lightbox: nothing to show.
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        mBus.register(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mBus.unregister(this);
    }

    @Subscribe
    public void onLightboxLoaded(PictureService.GetLightboxLoadedEvent event) {
        // Only the lightbox this screen asked for is shown, once.
        if (lightbox != null || lightboxId == null || event.lightbox == null
                || !lightboxId.equals(event.lightbox.getLightboxId())) {
            return;
        }
        showLightbox(event.lightbox);
    }

    /**
     * Sets the title and, unless it is already there, adds the fragment for the lightbox.
     */
    private void showLightbox(Lightbox lightbox) {
        this.lightbox = lightbox;
        setToolbarTitle(lightbox.getName() == null ? "" : lightbox.getName());
        if (fragment == null) {
            fragment = new LightboxImagesResultsFragment();
            Bundle bundle = new Bundle();
            bundle.putParcelable(Lightbox.KEY_LIGHTBOX, lightbox);
            // The fragment reads Offset as an int. A deep link carries it as a String; one that is
            // not a number is ignored.
            if (getIntent().hasExtra("Offset")) {
                try {
                    bundle.putInt("Offset", Integer.parseInt(getIntent().getStringExtra("Offset")));
                } catch (NumberFormatException ignored) {
                }
            }
            fragment.setArguments(bundle);
            FragmentManager fragmentManager = getSupportFragmentManager();
            fragmentManager.beginTransaction()
                    .add(R.id.drawer_main_layout, fragment, FRAGMENT_TAG)
                    .commit();
        }
        invalidateOptionsMenu();
    }

    /**
     * False until the fragment has been added (it is added asynchronously).
     */
    private boolean isEditMode() {
        return fragment != null && fragment.isAdded() && fragment.isEditMode();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.lightboxes, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.action_edit);
        item.setVisible(lightbox != null);
        if (lightbox != null) {
            if (lightbox.isEditable()) {
                item.setTitle(isEditMode() ? R.string.done : R.string.edit);
            } else {
                item.setTitle(R.string.copy_lightbox);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_edit) {
            if (!lightbox.isEditable()) {
                // The fragment opens the copy when LightboxCopiedEvent arrives.
                mBus.post(new PictureService.CopyLightboxEvent(lightbox.getLightboxId()));
            } else if (isEditMode()) {
                fragment.deactivateEditMode();
            } else if (fragment.isAdded()) {
                fragment.activateEditMode();
            }
            invalidateOptionsMenu();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back leaves edit mode first, dropping the selection.
        if (isEditMode()) {
            fragment.deactivateEditMode();
            invalidateOptionsMenu();
        } else {
            super.onBackPressed();
        }
    }
}

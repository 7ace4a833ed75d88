package com.quarolin.buyer.activity;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.fragment.app.FragmentManager;

import com.quarolin.buyer.R;
import com.quarolin.buyer.picture.fragment.LightboxListFragment;

/**
 * The user's lightboxes. The list fragment is tagged with its canonical class name and drives the
 * drawer (mDrawerLayout, mDrawerToggle), the title and the action_edit item itself; this screen
 * switches edit mode and routes back presses through it.
 */
public class LightboxesActivity extends DrawerActivity {

    private static final String TAG = LightboxesActivity.class.getCanonicalName();
    private static final String FRAGMENT_TAG = LightboxListFragment.class.getCanonicalName();
    private LightboxListFragment lightboxListFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.lightboxes);
        setToolbarColor(getResources().getColor(R.color.green));

        // A recreated activity gets its fragment back from the fragment manager.
        FragmentManager fragmentManager = getSupportFragmentManager();
        lightboxListFragment = (LightboxListFragment) fragmentManager.findFragmentByTag(FRAGMENT_TAG);
        if (lightboxListFragment == null) {
            lightboxListFragment = new LightboxListFragment();
            // Offset (a deep link's String) is passed only when the intent has it. Otherwise the
            // fragment gets no arguments at all.
            if (getIntent().hasExtra("Offset")) {
                Bundle bundle = new Bundle();
                bundle.putString("Offset", getIntent().getExtras().getString("Offset"));
                lightboxListFragment.setArguments(bundle);
            }
            fragmentManager.beginTransaction()
                    .add(R.id.drawer_main_layout, lightboxListFragment, FRAGMENT_TAG)
                    .commit();
        }
        // The fragment's onPrepareOptionsMenu shows or hides action_edit and names it Edit or Done.
        lightboxListFragment.setHasOptionsMenu(true);
    }

    /**
     * The fragment names the screen through Activity.setTitle. The system title is hidden, so the
     * toolbar title shows it.
     */
    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        if (mToolbarTitle != null && title != null) {
            setToolbarTitle(title.toString());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.lightboxes, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_edit) {
            lightboxListFragment.setEditMode(!lightboxListFragment.getLightboxesAdapter().isEditMode());
            invalidateOptionsMenu();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // While a lightbox is being renamed, back only ends the rename.
        if (lightboxListFragment.allowBackPressed()) {
            super.onBackPressed();
        } else {
            lightboxListFragment.onBackPressed();
        }
    }
}

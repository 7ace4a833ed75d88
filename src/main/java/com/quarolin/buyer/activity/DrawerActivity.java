/*
 * Hosts a screen with a navigation drawer. onCreate sets the drawer layout and adds the MenuDrawer
 * fragment, then finds the toolbar wrapper and the drawer. It then makes the toolbar the support
 * action bar, with an ActionBarDrawerToggle attached. The toggle is kept in step with the drawer
 * through onPostCreate, onConfigurationChanged and onOptionsItemSelected, and it hides the soft
 * keyboard whenever the drawer opens or closes. Subclasses add their content after super.onCreate
 * and change the toolbar through the title, subtitle, color and up-arrow helpers, which rely on
 * views captured in setupActionBar.
 */
package com.quarolin.buyer.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentTransaction;

import com.quarolin.buyer.App;
import com.quarolin.buyer.R;
import com.quarolin.buyer.fragment.MenuDrawer;
import com.quarolin.buyer.picture.Picture;
import com.quarolin.buyer.picture.fragment.SearchImagesDialogFragment;
import com.quarolin.buyer.user.fragment.LoginFragment;
import com.quarolin.buyer.user.fragment.RegisterFragment;
import com.squareup.otto.Bus;

import java.util.ArrayList;

/**
 * Listens to the register and login fragments and holds the search dialog for this screen.
 */
public class DrawerActivity extends BaseActivity implements RegisterFragment.OnFragmentInteractionListener, LoginFragment.OnFragmentInteractionListener, SearchImagesDialogFragment.DialogHolder {

    /**
     * Log tag built from this class's canonical name, so subclasses also log under it.
     */
    private static final String TAG = DrawerActivity.class.getCanonicalName();
    /**
     * Fragment managing the behaviors, interactions and presentation of the navigation drawer.
     */
    public MenuDrawer menuDrawer;
    /**
     * Title view inside the toolbar, assigned in setupActionBar; it is null until onCreate reaches
     * that step.
     */
    public TextView mToolbarTitle;
    /**
     * Drawable which replaces the drawer icon
     */
    public ActionBarDrawerToggle mDrawerToggle;
    /**
     * DrawerLayout used to display the drawer menu
     */
    public DrawerLayout mDrawerLayout;
    /**
     * Wrapper around the toolbar, looked up in setupViewItems and left for subclasses to use.
     */
    protected RelativeLayout toolbarWrapper;
    /**
     * Created in setupSearchImagesDialogFragment and shown by onSearchDialogShow.
     */
    protected SearchImagesDialogFragment searchImagesDialogFragment;
    /**
     * Fetched from the application singleton before any setup step runs.
     */
    protected Bus mBus;
    private Toolbar mToolbar;
    private TextView mSubTitle;


    public Toolbar getToolbar() {
        return mToolbar;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mBus = App.getInstance().getBus();
        // The layout must be set before the setup steps, because each one looks up views or
        // containers in it.
        setContentView(R.layout.activity_drawer);
        setupDrawer();
        setupViewItems();
        setupActionBar();
        setupSearchImagesDialogFragment();
    }


    /**
     * Creates one dialog on each onCreate and passes this activity to it as its DialogHolder.
     */
    protected void setupSearchImagesDialogFragment() {
        searchImagesDialogFragment = new SearchImagesDialogFragment();
        searchImagesDialogFragment.setDialogHolder(this);
    }

    /**
     * Fragment interactions from the register and login fragments trigger no action here.
     */
    @Override
    public void onFragmentInteraction(Uri uri) {
    }

    protected void setupViewItems() {
        toolbarWrapper = findViewById(R.id.toolbar_wrapper);
        mDrawerLayout = findViewById(R.id.drawer_layout);
    }

    /**
     * Inserts the drawer fragment in the UI.
     */
    private void setupDrawer() {
        menuDrawer = new MenuDrawer();

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // Tagged with the canonical class name so the fragment can be found by tag. The
        // drawer_menu_layout container must exist in activity_drawer, and commit schedules the add
        // instead of running it at once.
        transaction.add(R.id.drawer_menu_layout, menuDrawer, MenuDrawer.class.getCanonicalName());
        transaction.commit();
    }

    /**
     * Sets up the action bar behaviors, listeners and appearance.
     */
    protected void setupActionBar() {
        mToolbar = findViewById(R.id.toolbar);
        // Green is set here as the default, and setToolbarColor can replace it later.
        mToolbar.setBackgroundColor(getResources().getColor(R.color.green));
        mToolbar.setTitleTextColor(getResources().getColor(R.color.white));
        mToolbarTitle = mToolbar.findViewById(R.id.toolbar_title);
        mToolbarTitle.setVisibility(View.VISIBLE);
        mSubTitle = mToolbar.findViewById(R.id.toolbar_subtitle);
        final DrawerLayout drawerLayout = findViewById(R.id.drawer_layout);

        mDrawerToggle = new ActionBarDrawerToggle(this, drawerLayout,
                mToolbar, R.string.drawer_open, R.string.drawer_close) {

            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
                Log.d(TAG, "mDrawerToggle onDrawerClosed");
                // Returns the drawer menu from the forgot-password screen, so the next opening
                // does not start on it.
                menuDrawer.closeForgotPasswordScreen();

                // If no view has focus, getCurrentFocus returns null, and the resulting exception
                // is caught and printed instead of crashing the activity.
                try {
                    InputMethodManager imm =
                            (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            /** Called when a drawer has settled in a completely open state. */
            public void onDrawerOpened(View drawerView) {
                Log.d(TAG, "mDrawerToggle onDrawerOpened");
                super.onDrawerOpened(drawerView);
                try {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        // Call set supportActionBar and setDisplayShowTitleEnabled in order to remove the default title!
        setSupportActionBar(mToolbar);

        // Registering the toggle as the drawer listener is what makes the callbacks above run and
        // keeps the indicator in step with the drawer.
        drawerLayout.setDrawerListener(mDrawerToggle);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
        }
    }

    /**
     * Replaces the drawer indicator with a back arrow. This needs setupActionBar to have run,
     * because mDrawerToggle and the support action bar are both set there.
     */
    public void addHomeUpArrow() {
        mDrawerToggle.setDrawerIndicatorEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Syncing after state restore makes the indicator match whether the drawer came back open
        // or closed.
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle gets the first chance at each item, so a home tap can open or close the
        // drawer.
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        switch (item.getItemId()) {
            // The send item is consumed without any action.
            case R.id.action_send:
                return true;
            case R.id.action_search:
                // After showing the dialog, control breaks out of the switch and still reaches the
                // superclass handler, whose result is returned.
                onSearchDialogShow();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Needs setupActionBar to have run, since it writes to the title view found there.
     */
    public void setToolbarTitle(String title) {
        mToolbarTitle.setVisibility(View.VISIBLE);
        mToolbarTitle.setText(title);
    }

    protected void setToolbarSubtitle(String title) {
        mSubTitle.setVisibility(View.VISIBLE);
        mSubTitle.setText(title);
    }

    protected void setToolbarColor(int color) {
        mToolbar.setBackgroundColor(color);
    }

    public MenuDrawer getMenuFragment() {
        return menuDrawer;
    }

    @Override
    public void onSearchDialogShow() {
        // Shown through the support fragment manager with no tag.
        searchImagesDialogFragment.show(getSupportFragmentManager(), null);
    }

    @Override
    public void onSearchDialogDismiss() {

    }


    /**
     * Wraps the one picture in a single-element list with position 0, the only valid index. The
     * list goes in as a Serializable extra, so Picture must be serializable for the intent to be
     * delivered.
     */
    public void openImageDetails(Picture picture) {
        ArrayList<Picture> allImages = new ArrayList<>();
        allImages.add(picture);

        Intent intent = new Intent(this, ImageDetailsActivity.class);
        intent.putExtra(ImageDetailsActivity.EXTRA_IMAGE_IDS, allImages);
        intent.putExtra(ImageDetailsActivity.EXTRA_IMAGE_IDS_POS, 0);

        startActivity(intent);
    }
}

/*
 * Shared base for the app's fragments. On creation it takes the application's Otto event bus. Once
 * its view exists, a subclass calls setupToolBar, which makes the layout's toolbar the hosting
 * DrawerActivity's action bar and links it to the activity's drawer layout through an
 * ActionBarDrawerToggle. That toggle then receives configuration changes and menu clicks, and its
 * drawer-closed callback passes on to the overridable onDrawerClose hook. The title, subtitle and
 * colour setters depend on the views that setupToolBar stores.
 */
package com.quarolin.buyer;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.quarolin.buyer.activity.DrawerActivity;
import com.quarolin.buyer.fragment.MenuDrawer;
import com.squareup.otto.Bus;

/**
 * The base {@link Fragment} for all the fragments within the application.
 *
 */
public abstract class BaseFragment extends Fragment {
    private static final String TAG = BaseFragment.class.getCanonicalName();

    protected ActionBarDrawerToggle mDrawerToggle;
    public Bus mBus;
    private Toolbar mToolbar;
    private TextView mTitle;
    private TextView mSubTitle;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Taken in onCreate so that subclasses can post to or register on the bus from onCreate
        // onward.
        mBus = App.getInstance().getBus();

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Finds the menu drawer fragment by its canonical class name, used as its tag, and passes it
     * the given view id so it can update its selection; if no such fragment is attached, nothing
     * happens.
     */
    protected void changeMenuButton(int currentView) {
        MenuDrawer menuDrawer = (MenuDrawer) getActivity().getSupportFragmentManager()
                .findFragmentByTag(MenuDrawer.class.getCanonicalName());
        if (menuDrawer != null) {
            menuDrawer.onMenuChangedListener.onMenuChanged(currentView);
        }
    }

    /**
     * Must run after the fragment's view is created, because it searches getView(), and only while
     * the fragment is attached to a DrawerActivity, because the activity is cast to that type. The
     * title view is hidden and the action bar's own title is switched off, so no title shows until
     * setToolbarTitle is called.
     */
    protected void setupToolBar() {

        mToolbar = getView().findViewById(R.id.toolbar);
        mTitle = mToolbar.findViewById(R.id.toolbar_title);
        mSubTitle = mToolbar.findViewById(R.id.toolbar_subtitle);
        mTitle.setVisibility(View.GONE);
        ((DrawerActivity) getActivity()).setSupportActionBar(mToolbar);

        DrawerLayout drawerLayout = getActivity().findViewById(R.id.drawer_layout);

        mDrawerToggle = new ActionBarDrawerToggle(getActivity(), drawerLayout, mToolbar, R.string.drawer_open,
                R.string.drawer_close) {
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
                Log.d(TAG, "mDrawerToggle onDrawerClosed");

                // A failure while hiding the keyboard, such as no view holding focus, is caught
                // and printed so that onDrawerClose is still reached.
                try {
                    // hide virtual keyboard
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.RESULT_UNCHANGED_SHOWN);

                } catch (Exception e) {
                    e.printStackTrace();
                }
                onDrawerClose();
            }

            public void onDrawerOpened(View view) {
                Log.d(TAG, "mDrawerToggle onDrawerOpened");
                super.onDrawerOpened(view);
                try {
                    // hide virtual keyboard
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(),
                        InputMethodManager.RESULT_UNCHANGED_SHOWN);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        ((DrawerActivity) getActivity()).setSupportActionBar(mToolbar);

        // As the drawer listener, the toggle animates the navigation icon and runs the callbacks
        // above; syncState then matches the icon to the drawer's current state.
        drawerLayout.setDrawerListener(mDrawerToggle);
        ActionBar ab = ((DrawerActivity) getActivity()).getSupportActionBar();
        if (ab != null) {
            ab.setDisplayShowTitleEnabled(false);
        }

        mDrawerToggle.syncState();
    }

    /**
     * Called after each drawer close; it is empty here so that subclasses can override it.
     */
    protected void onDrawerClose() {

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The toggle is null until setupToolBar has run, so fragments without a toolbar skip this
        // call.
        if (mDrawerToggle != null) {
            mDrawerToggle.onConfigurationChanged(newConfig);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The toggle handles the navigation click first to open or close the drawer. The send
        // action is consumed with no further work, and every other item goes to the default
        // handling.
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        switch (item.getItemId()) {
            case R.id.action_send:
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Only works after setupToolBar; it shows the title view that setupToolBar hid.
     */
    protected void setToolbarTitle(String title) {
        mTitle.setVisibility(View.VISIBLE);
        mTitle.setText(title);
    }

    protected void setToolbarSubtitle(String subTitle) {
        mSubTitle.setVisibility(View.VISIBLE);
        mSubTitle.setText(subTitle);

    }

    protected void setToolbarColor(int color) {
        mToolbar.setBackgroundColor(color);
    }

}

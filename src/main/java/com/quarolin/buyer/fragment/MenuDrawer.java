package com.quarolin.buyer.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTabHost;

import com.quarolin.buyer.App;
import com.quarolin.buyer.BaseFragment;
import com.quarolin.buyer.R;
import com.quarolin.buyer.activity.ContactUsActivity;
import com.quarolin.buyer.activity.DownloadsActivity;
import com.quarolin.buyer.activity.LightboxesActivity;
import com.quarolin.buyer.activity.MainActivity;
import com.quarolin.buyer.dialogs.WallpaperTypeDialogFragment;
import com.quarolin.buyer.user.User;
import com.quarolin.buyer.user.UserSession;
import com.quarolin.buyer.user.fragment.LoginFragment;
import com.quarolin.buyer.user.fragment.RegisterFragment;
import com.quarolin.buyer.user.service.UserService;
import com.quarolin.buyer.utils.OnUserSignOutListener;
import com.quarolin.buyer.utils.WallpaperDailyWorker;
import com.squareup.otto.Subscribe;

/**
 * The drawer menu that DrawerActivity puts in drawer_menu_layout. Signed out, it hosts the
 * create-account (tab 0) and sign-in (tab 1) tabs; signed in, it shows the user, the lightboxes and
 * downloads items and sign out. Explore, the daily wallpaper switch and contact us are always there.
 * The screens report themselves through onMenuChangedListener (0 explore, 1 lightboxes,
 * 2 downloads) and their item is highlighted.
 */
public class MenuDrawer extends BaseFragment implements View.OnClickListener {

    private static final String TAG = MenuDrawer.class.getCanonicalName();
    private static final String TAB_SIGN_IN = "sign_in";
    private static final String TAB_CREATE_ACCOUNT = "create_account";

    private static final int MENU_LIGHTBOXES = 1;
    private static final int MENU_DOWNLOADS = 2;

    private FragmentTabHost mTabHost;
    private TabWidget mTabWidget;
    private View mUserWrapper;
    private TextView mUserName;
    private TextView mUserCredits;
    private TextView[] mMenuItems;
    private View mSignOut;
    private View mContactUs;
    private CheckBox mWallpaperCheckbox;
    private int mCurrentView = -1;
    private OnUserSignOutListener onUserSignOutListener;

    /**
     * Called by BaseFragment.changeMenuButton with the screen now shown.
     */
    public OnMenuChangedListener onMenuChangedListener = new OnMenuChangedListener() {
        @Override
        public void onMenuChanged(int currentView) {
            mCurrentView = currentView;
            highlightCurrentItem();
        }
    };

    public MenuDrawer() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_menu_drawer, container, false);

        mUserWrapper = v.findViewById(R.id.drawer_user_wrapper);
        mUserName = v.findViewById(R.id.drawer_user_name);
        mUserCredits = v.findViewById(R.id.drawer_user_credits);
        mMenuItems = new TextView[]{
                v.findViewById(R.id.drawer_item_explore),
                v.findViewById(R.id.drawer_item_lightboxes),
                v.findViewById(R.id.drawer_item_downloads)};
        for (TextView item : mMenuItems) {
            item.setOnClickListener(this);
        }
        mSignOut = v.findViewById(R.id.drawer_item_sign_out);
        mSignOut.setOnClickListener(this);
        mContactUs = v.findViewById(R.id.drawer_item_contact_us);
        mContactUs.setOnClickListener(this);
        mWallpaperCheckbox = v.findViewById(R.id.drawer_wallpaper_checkbox);
        mWallpaperCheckbox.setOnClickListener(this);

        setupTabHost(v);
        return v;
    }

    private void setupTabHost(View v) {
        mTabHost = v.findViewById(android.R.id.tabhost);
        mTabHost.setup(getActivity(), getChildFragmentManager(), R.id.realtabcontent);
        mTabWidget = v.findViewById(android.R.id.tabs);

        // The indexes are fixed by this order: 0 create account, 1 sign in (see setTabTitle).
        mTabHost.addTab(mTabHost.newTabSpec(TAB_CREATE_ACCOUNT)
                .setIndicator(createTabView(getActivity(), getString(R.string.drawer_tab_create_account))), RegisterFragment.class, null);
        mTabHost.addTab(mTabHost.newTabSpec(TAB_SIGN_IN)
                .setIndicator(createTabView(getActivity(), getString(R.string.drawer_tab_sign_in))), LoginFragment.class, null);
        mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                colorTabs();
            }
        });

        // Someone who has signed in on this device before most likely has an account.
        mTabHost.setCurrentTab(App.getInstance().getPreferences().wasUserLoggedIn() ? 1 : 0);
        colorTabs();
    }

    private static View createTabView(Context context, String text) {
        View view = LayoutInflater.from(context).inflate(R.layout.navigation_drawer_tab, null, false);
        TextView tabText = view.findViewById(R.id.tabTitleText);
        tabText.setText(text);
        return view;
    }

    /**
     * The title of the current tab is green, the others white.
     */
    private void colorTabs() {
        for (int i = 0; i < mTabWidget.getTabCount(); i++) {
            TextView title = mTabWidget.getChildTabViewAt(i).findViewById(R.id.tabTitleText);
            title.setTextColor(getResources().getColor(i == mTabHost.getCurrentTab() ? R.color.green : R.color.white));
        }
    }

    /**
     * tab is an index in the order set by setupTabHost. Does nothing once the view is gone.
     */
    public void setTabTitle(int tab, String title) {
        if (mTabHost == null) {
            return;
        }
        View tabView = mTabWidget.getChildTabViewAt(tab);
        if (tabView != null) {
            ((TextView) tabView.findViewById(R.id.tabTitleText)).setText(title);
        }
    }

    /**
     * Brings the sign-in tab back from the forgot-password panel, e.g. when the drawer closes.
     */
    public void closeForgotPasswordScreen() {
        LoginFragment loginFragment = getLoginFragment();
        if (loginFragment != null && loginFragment.getView() != null) {
            loginFragment.hideForgotPasswordScreen();
        }
    }

    private LoginFragment getLoginFragment() {
        if (!isAdded()) {
            return null;
        }
        Fragment fragment = getChildFragmentManager().findFragmentByTag(TAB_SIGN_IN);
        return fragment instanceof LoginFragment ? (LoginFragment) fragment : null;
    }

    /**
     * Checked when a daily wallpaper type other than "none" is stored.
     */
    public void updateWallpaperCheckbox() {
        if (mWallpaperCheckbox == null) {
            return;
        }
        String wallpaperType = App.getInstance().getPreferences().getWallpaperType();
        mWallpaperCheckbox.setChecked(wallpaperType != null && !wallpaperType.equals("none"));
    }

    public void setOnUserSignOutListener(OnUserSignOutListener onUserSignOutListener) {
        this.onUserSignOutListener = onUserSignOutListener;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The user may have signed in or out on another screen meanwhile.
        updateView();
        mBus.register(this);
    }

    @Override
    public void onPause() {
        mBus.unregister(this);
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mTabHost = null;
        mWallpaperCheckbox = null;
        mMenuItems = null;
    }

    @Subscribe
    public void onUserLoggedIn(UserService.UserLoggedInEvent event) {
        updateView();
    }

    @Subscribe
    public void onUserLoaded(UserService.UserLoadedEvent event) {
        updateView();
    }

    @Subscribe
    public void onUserLogout(UserService.UserLogoutEvent event) {
        updateView();
    }

    /**
     * Shows the parts of the menu that fit the session state.
     */
    private void updateView() {
        if (mMenuItems == null) {
            return;
        }
        boolean loggedIn = App.getInstance().getUserSession().isLoggedIn();
        int signedIn = loggedIn ? View.VISIBLE : View.GONE;
        mUserWrapper.setVisibility(signedIn);
        mMenuItems[MENU_LIGHTBOXES].setVisibility(signedIn);
        mMenuItems[MENU_DOWNLOADS].setVisibility(signedIn);
        mSignOut.setVisibility(signedIn);
        // Sending a message needs the signed-in user's email (UserService.Contact).
        mContactUs.setVisibility(signedIn);
        mTabHost.setVisibility(loggedIn ? View.GONE : View.VISIBLE);

        if (loggedIn) {
            // The user is loaded after the login; until then only the username is known.
            User user = App.getInstance().getUserSession().getUser();
            String name = UserSession.getUsername();
            if (user != null && user.getFirstName() != null && !user.getFirstName().isEmpty()) {
                name = user.getFirstName() + (user.getLastName() != null ? " " + user.getLastName() : "");
            } else if (user != null && user.getUsername() != null) {
                name = user.getUsername();
            }
            mUserName.setText(name);
            if (user != null && user.getCredits() != null) {
                mUserCredits.setText(getString(R.string.drawer_credits, user.getCredits()));
                mUserCredits.setVisibility(View.VISIBLE);
            } else {
                mUserCredits.setVisibility(View.GONE);
            }
        }
        updateWallpaperCheckbox();
        highlightCurrentItem();
    }

    private void highlightCurrentItem() {
        if (mMenuItems == null) {
            return;
        }
        for (int i = 0; i < mMenuItems.length; i++) {
            boolean current = i == mCurrentView;
            mMenuItems[i].setBackgroundColor(getResources().getColor(current ? R.color.green : R.color.transparent));
            mMenuItems[i].setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        }
    }

    @Override
    public void onClick(View v) {
        Activity activity = getActivity();
        switch (v.getId()) {
            case R.id.drawer_item_explore:
                if (activity instanceof MainActivity) {
                    ((MainActivity) activity).mainFragment.expandPanel();
                } else {
                    // MainActivity reads the flag in onCreate; CLEAR_TOP recreates it.
                    Intent intent = new Intent(activity, MainActivity.class);
                    intent.putExtra(MainFragment.KEY_OPEN_EXPLORE, true);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
                closeDrawer();
                break;
            case R.id.drawer_item_lightboxes:
                openScreen(LightboxesActivity.class);
                break;
            case R.id.drawer_item_downloads:
                openScreen(DownloadsActivity.class);
                break;
            case R.id.drawer_item_contact_us:
                openScreen(ContactUsActivity.class);
                break;
            case R.id.drawer_wallpaper_checkbox:
                onWallpaperCheckboxClicked();
                break;
            case R.id.drawer_item_sign_out:
                signOut();
                break;
        }
    }

    /**
     * Starts the screen unless it is the one shown, then closes the drawer.
     */
    private void openScreen(Class<? extends Activity> screen) {
        if (!screen.isInstance(getActivity())) {
            startActivity(new Intent(getActivity(), screen));
        }
        closeDrawer();
    }

    private void closeDrawer() {
        DrawerLayout drawerLayout = getActivity().findViewById(R.id.drawer_layout);
        if (drawerLayout != null) {
            drawerLayout.closeDrawers();
        }
    }

    /**
     * Turning the daily wallpaper on asks for the screens to change (from Android N, where home and
     * lock screen wallpapers are separate); the dialog stores the choice, updates this checkbox and
     * resyncs. Until then the checkbox keeps showing the stored state.
     */
    private void onWallpaperCheckboxClicked() {
        if (mWallpaperCheckbox.isChecked()) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                App.getInstance().getPreferences().setWallpaperType("home_lock");
                WallpaperDailyWorker.resyncWallpaper(getActivity());
            } else {
                new WallpaperTypeDialogFragment().show(getActivity().getSupportFragmentManager(),
                        WallpaperTypeDialogFragment.class.getCanonicalName());
            }
        } else {
            App.getInstance().getPreferences().setWallpaperType("none");
            WallpaperDailyWorker.resyncWallpaper(getActivity());
        }
        updateWallpaperCheckbox();
    }

    private void signOut() {
        App.getInstance().getUserSession().logout();
        mBus.post(new UserService.UserLogoutEvent());
        if (onUserSignOutListener != null) {
            onUserSignOutListener.onUserSignedOut();
        }
        LoginFragment loginFragment = getLoginFragment();
        if (loginFragment != null) {
            loginFragment.clearPassword();
        }
        updateView();
    }

    public interface OnMenuChangedListener {
        void onMenuChanged(int currentView);
    }
}

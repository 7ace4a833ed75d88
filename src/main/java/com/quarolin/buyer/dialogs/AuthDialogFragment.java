/*
 * Shows a two-tab dialog for creating an account or signing in. The tabs live in a FragmentTabHost
 * backed by the child fragment manager. It opens on the sign-in tab when a user is stored in
 * preferences. While the dialog is resumed it listens on the bus: a UserLoggedInEvent is answered
 * with a GetUserEvent, and the resulting UserLoadedEvent records an analytics event, dismisses the
 * dialog and calls the optional OnUserLoggedIn callback.
 */
package com.quarolin.buyer.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.fragment.app.FragmentTabHost;

import com.quarolin.buyer.App;
import com.quarolin.buyer.BaseDialogFragment;
import com.quarolin.buyer.R;
import com.quarolin.buyer.user.User;
import com.quarolin.buyer.user.fragment.LoginFragment;
import com.quarolin.buyer.user.fragment.RegisterFragment;
import com.quarolin.buyer.user.service.UserService;
import com.quarolin.buyer.utils.FirebaseItemData;
import com.quarolin.buyer.utils.OnUserLoggedIn;
import com.squareup.otto.Subscribe;

import java.util.HashMap;
import java.util.Map;

public class AuthDialogFragment extends BaseDialogFragment {
    private FragmentTabHost mTabHost;
    private static final String TAB_SIGN_IN = "sign_in";
    private static final String TAB_CREATE_ACCOUNT = "create_account";
    /**
     * Optional; it is called after the dialog is dismissed once the user has loaded.
     */
    private OnUserLoggedIn onUserLoggedIn;

    private static final String TAG = AuthDialogFragment.class.getName();

    public AuthDialogFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public void onResume() {
        super.onResume();
        // Registering here and unregistering in onPause limits bus delivery to the time the dialog
        // is in the foreground.
        mBus.register(this);

        Window window = getDialog().getWindow();
        // The window is resized on every resume to full width and content height, centred.
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setGravity(Gravity.CENTER);

    }

    @Override
    public void onPause() {
        super.onPause();
        mBus.unregister(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // A window feature must be requested before content is set, which is why this happens in
        // onCreateView before the view is returned.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        View v = inflater.inflate(R.layout.dialog_sign_in, container, false);

        setupTabHost(v);

        return v;
    }

    private void setupTabHost(View v) {
        mTabHost = v.findViewById(android.R.id.tabhost);

        // setup must come before addTab. The child fragment manager keeps the tab fragments owned
        // by this dialog.
        mTabHost.setup(getActivity(), getChildFragmentManager(), R.id.realtabcontent);

        // The order of adding fixes the tab indices: create account is 0 and sign in is 1.
        // setCurrentTab and setTabTitle rely on these indices.
        mTabHost.addTab(mTabHost.newTabSpec(TAB_CREATE_ACCOUNT)
                .setIndicator(createTabView(getActivity(), this.getString(R.string.drawer_tab_create_account))), RegisterFragment.class, null);
        mTabHost.addTab(mTabHost.newTabSpec(TAB_SIGN_IN)
                .setIndicator(createTabView(getActivity(), this.getString(R.string.drawer_tab_sign_in))), LoginFragment.class, null);

        String storedUser = App.getInstance().getPreferences().getUser();
        // A stored user selects tab 1 (sign in); otherwise tab 0 (create account) is shown.
        if (storedUser != null) {
            mTabHost.setCurrentTab(1);
        } else
            mTabHost.setCurrentTab(0);
    }

    /**
     * tab follows the indices above, and the title view is the tabTitleText from the layout made
     * by createTabView.
     */
    public void setTabTitle(int tab, String title) {
        View tabView = mTabHost.getTabWidget().getChildTabViewAt(tab);
        TextView tabTitle = tabView.findViewById(R.id.tabTitleText);
        tabTitle.setText(title);
    }

    private static View createTabView(final Context context, final String text) {
        // Inflated without a parent; the tab widget supplies the layout params when it adds the
        // view.
        View view = LayoutInflater.from(context).inflate(R.layout.navigation_drawer_tab, null, false);
        TextView tabText = view.findViewById(R.id.tabTitleText);
        tabText.setText(text);
        return view;
    }

    @Subscribe
    public void onUserLoggedIn(UserService.UserLoggedInEvent event) {
        // Passes sendTracker on to the user fetch, whose UserLoadedEvent is handled by
        // onUserLoaded below.
        mBus.post(new UserService.GetUserEvent(event.sendTracker));
    }

    @Subscribe
    public void onUserLoaded(UserService.UserLoadedEvent event) {
        Log.d("USER LOADED", TAG);
        User user = event.user;

        Map<String, String> firebaseData = new HashMap<>();
        // The analytics entry has the user's client id as Id, "UX" as Category and "User Sign In"
        // as Action.
        firebaseData.put(FirebaseItemData.Id.toString(), user.getClientId());
        firebaseData.put(FirebaseItemData.Category.toString(), "UX");
        firebaseData.put(FirebaseItemData.Action.toString(), "User Sign In");

        App.getInstance().sendFirebaseAnalytics(firebaseData);

        // The dialog is dismissed before the callback runs.
        dismiss();
        if (this.onUserLoggedIn != null) {
            onUserLoggedIn.userLoggedIn();
        }
    }

    public void setOnUserLoggedIn(OnUserLoggedIn onUserLoggedIn) {
        this.onUserLoggedIn = onUserLoggedIn;
    }
}

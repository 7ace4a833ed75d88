/*
 * Shows a sign-in form and a forgot-password form inside one view, switching between them by
 * toggling two wrapper layouts and renaming tab 1 of the parent fragment. Sign-in and password
 * recovery are not performed here: they are posted as events on the app-wide bus, and replies come
 * back through the @Subscribe methods. Those methods only receive events between onResume and
 * onPause, while the fragment is registered. While a login is in flight, initLogin disables the
 * form, and a UserErrorEvent re-enables it through completeLogin. The host activity must implement
 * OnFragmentInteractionListener, which onAttach enforces.
 */
package com.quarolin.buyer.user.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quarolin.buyer.App;
import com.quarolin.buyer.BaseFragment;
import com.quarolin.buyer.R;
import com.quarolin.buyer.dialogs.AuthDialogFragment;
import com.quarolin.buyer.fragment.MenuDrawer;
import com.quarolin.buyer.user.service.UserService;
import com.quarolin.buyer.utils.Utils;
import com.squareup.otto.Subscribe;

public class LoginFragment extends BaseFragment implements View.OnClickListener {
    private static final String TAG = LoginFragment.class.getName();

    private TextView mForgotPassword;
    private LinearLayout mForgotPasswordWrapper;
    private LinearLayout mFieldsWrapper;
    private EditText mUsernameForPass;
    private ImageButton mShowPassButton;

    private OnFragmentInteractionListener mListener;
    private EditText mUsername;
    private EditText mPassword;
    private Button mSignIn;
    private Button mResetPassword;

    /**
     * Decides which branch of the show_pass click runs next: true means the next tap reveals the
     * password, false means it masks it again. onCreateView resets it for each newly inflated
     * view.
     */
    private boolean mIsPassHidden = true;

    public LoginFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_login, container, false);
        mUsername = view.findViewById(R.id.username);
        mUsernameForPass = view.findViewById(R.id.username_for_pass);

        mPassword = view.findViewById(R.id.password);
        mSignIn = view.findViewById(R.id.login);
        mSignIn.setOnClickListener(this);

        mForgotPassword = view.findViewById(R.id.forgot_password);
        mForgotPassword.setOnClickListener(this);
        mForgotPassword.setPaintFlags(mForgotPassword.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        mResetPassword = view.findViewById(R.id.reset_password);
        mResetPassword.setOnClickListener(this);

        mForgotPasswordWrapper = view.findViewById(R.id.forgot_password_wrapper);
        mFieldsWrapper = view.findViewById(R.id.login_fields_wrapper);


        mShowPassButton = view.findViewById(R.id.show_pass);
        mShowPassButton.setOnClickListener(this);

        TextView close = view.findViewById(R.id.close_forgot_password_wrapper);
        close.setOnClickListener(this);
        close.setPaintFlags(close.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        mIsPassHidden = true;

        return view;
    }

    /**
     * Hides the sign-in fields, shows the recovery form, focuses its username field and asks the
     * input method to open the soft keyboard on it. The parent is cast to MenuDrawer when it is
     * one, and otherwise to AuthDialogFragment, so any other parent type fails the cast.
     */
    private void showForgotPasswordScreen() {
        mFieldsWrapper.setVisibility(View.GONE);
        mForgotPasswordWrapper.setVisibility(View.VISIBLE);
        mUsernameForPass.requestFocus();
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(mUsernameForPass, 0);

        if (getParentFragment() instanceof MenuDrawer) {
            MenuDrawer menuDrawer = (MenuDrawer) getParentFragment();
            menuDrawer.setTabTitle(1, getString(R.string.drawer_tab_forgot_pass) );
        } else {
            AuthDialogFragment fragment = (AuthDialogFragment) getParentFragment();
            fragment.setTabTitle(1, getString(R.string.drawer_tab_forgot_pass));
        }
    }

    /**
     * Reverses showForgotPasswordScreen and sets tab 1 back to the sign-in title. It is public
     * because the recovery-success dialog and onDestroyView both call it.
     */
    public void hideForgotPasswordScreen() {
        mFieldsWrapper.setVisibility(View.VISIBLE);
        mForgotPasswordWrapper.setVisibility(View.GONE);

        if (getParentFragment() instanceof MenuDrawer) {
            MenuDrawer menuDrawer = (MenuDrawer) getParentFragment();
            menuDrawer.setTabTitle(1, getString(R.string.drawer_tab_sign_in) );
        } else {
            AuthDialogFragment fragment = (AuthDialogFragment) getParentFragment();
            fragment.setTabTitle(1, getString(R.string.drawer_tab_sign_in));
        }
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // A host that does not implement the listener fails here, and the exception is rethrown
        // with a message naming the activity.
        try {
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        mListener = null;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registering in onResume and unregistering in onPause limits the @Subscribe handlers to
        // the resumed state, so a reply that arrives while paused is not delivered to this
        // fragment.
        App.getInstance().getBus().register(this);
    }

    @Override
    public void onPause() {
        App.getInstance().getBus().unregister(this);

        super.onPause();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.close_forgot_password_wrapper:
                hideForgotPasswordScreen();
                break;
            case R.id.forgot_password:
                showForgotPasswordScreen();
                break;
            // Posts the login event (when validation passes), then looks up a child
            // AuthDialogFragment by its canonical class-name tag and dismisses it. If no such
            // fragment is found, nothing more happens.
            case R.id.login:
                login();
                AuthDialogFragment fragment = (AuthDialogFragment)
                        getChildFragmentManager().findFragmentByTag(AuthDialogFragment.class.getCanonicalName());

                if (fragment != null) {
                    fragment.dismiss();
                }
                break;
            case R.id.reset_password:
                // Posts the recovery field's text as it stands, empty or not; this class does no
                // validation for the reset request.
                App.getInstance().getBus().post(
                        new UserService.RecoverPasswordEvent(mUsernameForPass.getText().toString()
                        ));

                break;
            case R.id.show_pass:
                // The visible branch switches to a visible-password input type and the eye_on
                // icon; the other branch restores password masking and the eye_off icon.
                if (mIsPassHidden) {
                    // The caret position is saved and then reapplied after the input type changes,
                    // so the cursor stays where the user left it.
                    int pos = mPassword.getSelectionStart();
                    mPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);

                    mPassword.setSelection(pos);
                    mPassword.setTypeface(null, Typeface.ITALIC);

                    mShowPassButton.setImageResource(R.drawable.eye_on);

                    mIsPassHidden = false;
                } else {
                    int pos = mPassword.getSelectionStart();
                    mPassword.setInputType(InputType.TYPE_CLASS_TEXT |
                            InputType.TYPE_TEXT_VARIATION_NORMAL |
                            InputType.TYPE_TEXT_VARIATION_PASSWORD);

                    mPassword.setSelection(pos);
                    mPassword.setTypeface(null, Typeface.ITALIC);

                    mIsPassHidden = true;

                    mShowPassButton.setImageResource(R.drawable.eye_off);
                }
        }
    }

    /**
     * Disables both fields and the button and shows the signing-in label. This prevents a second
     * UserLoginEvent from being posted until completeLogin runs.
     */
    private void initLogin() {
        mUsername.setEnabled(false);
        mPassword.setEnabled(false);

        mSignIn.setText(getString(R.string.signing_in));
        mSignIn.setBackground(getResources().getDrawable(R.drawable.rounded_button_disabled));
        mSignIn.setEnabled(false);
    }

    /**
     * Restores the exact state that initLogin changed: fields enabled, normal button label and
     * background, button enabled.
     */
    private void completeLogin() {
        mUsername.setEnabled(true);
        mPassword.setEnabled(true);

        mSignIn.setText(getString(R.string.sign_in_button));
        mSignIn.setBackground(getResources().getDrawable(R.drawable.rounded_button_navigation_drawer));
        mSignIn.setEnabled(true);
    }

    /**
     * Checks run in a fixed order: username, then password, then network. The first failure shows
     * a toast and nothing is posted. For example, with both fields empty, only username_missing is
     * shown.
     */
    private void login() {
        String username = mUsername.getText().toString();
        String password = mPassword.getText().toString();

        if (username.isEmpty()) {
            Toast.makeText(getActivity(), R.string.username_missing, Toast.LENGTH_SHORT).show();
        } else if (password.isEmpty()) {
            Toast.makeText(getActivity(), R.string.password_missing, Toast.LENGTH_SHORT).show();
        } else if (!Utils.isNetworkConnected(getContext())) {
            Toast.makeText(getActivity(), R.string.error_no_network_connection, Toast.LENGTH_SHORT).show();
        } else {
            initLogin();
            App.getInstance().getBus().post(new UserService.UserLoginEvent(username, password, true));
        }
    }

    /**
     * Only an error reply re-enables the form in this class; no success handler here calls
     * completeLogin.
     */
    @Subscribe
    public void onUserLoginError(UserService.UserErrorEvent event) {
        completeLogin();
    }

    /**
     * Shows the server's error text with hideScreen false, so the recovery form stays open and the
     * user can retry.
     */
    @Subscribe
    public void onRecoverPasswordResponseError(UserService.RecoverPasswordResponseErrorEvent event) {
        String title = getString(R.string.recover_password_error);
        String errorMessage = event.errorMessage;
        showErrorMessage(title, errorMessage, false);
    }

    /**
     * The success dialog passes hideScreen true, so pressing Ok returns the user to the sign-in
     * form.
     */
    @Subscribe
    public void onRecoverPasswordResponse(UserService.RecoverPasswordResponseEvent event) {
        String title = getString(R.string.recover_password_success);
        String errorMessage = getString(R.string.follow_the_instructions_in_the_password_reset_email);
        showErrorMessage(title, errorMessage, true);
    }

    /**
     * The dialog is not cancelable, so only the Ok button closes it. hideScreen is final so that
     * the anonymous click listener can capture it.
     */
    public void showErrorMessage(String title, String errorMessage, final boolean hideScreen) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(title);
        builder.setMessage(errorMessage).setCancelable(false)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.cancel();

                        if (hideScreen) {
                            hideForgotPasswordScreen();
                        }
                    }
                });

        AlertDialog alert = builder.create();
        alert.show();
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    /**
     * The null check covers calls made before onCreateView has inflated the password field.
     */
    public void clearPassword() {
        if (mPassword != null) {
            mPassword.setText("");
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Leaving the view resets both the form visibility and the parent's tab 1 title to the
        // sign-in state.
        hideForgotPasswordScreen();
    }
}

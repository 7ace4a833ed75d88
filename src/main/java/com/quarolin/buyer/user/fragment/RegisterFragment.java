/*
 * Collects email, username and password for account creation and validates each field as it is
 * typed. The password is checked only locally. Email and username get a local check first; then,
 * after 500 ms with no further typing, a CheckEmailEvent or CheckUsernameEvent is posted on the
 * app bus, and the replies arrive through the @Subscribe handlers while the fragment is resumed. A
 * successful email reply fills the username field with a name built from the email's local part. A
 * username reply can replace the name with a server suggestion, flagged by mHasSuggestedUserName
 * so the watcher does not recheck it. Create account posts UserCreateAccountEvent once all three
 * fields are non-empty.
 */
package com.quarolin.buyer.user.fragment;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.quarolin.buyer.App;
import com.quarolin.buyer.BaseFragment;
import com.quarolin.buyer.R;
import com.quarolin.buyer.rest.RestError;
import com.quarolin.buyer.user.service.UserService;
import com.squareup.otto.Subscribe;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterFragment extends BaseFragment implements View.OnClickListener {

    private static final String TAG = RegisterFragment.class.getSimpleName();

    private static final int MINLENGTH_USERNAME = 6;
    public static final int MINLENGTH_PASSWORD = 6;

    private OnFragmentInteractionListener mListener;
    private Button mCreateAccount;
    private EditText mEditUser;
    private EditText mEditPassword;
    private EditText mEditEmail;

    private TextView mUserCheck;
    private TextView mEmailCheck;
    private TextView mPasswordCheck;

    // delay in milliseconds until the user stop typing
    private static final long DELAY = 500;
    /**
     * Debounce timer for the username check. The username watcher cancels it on every keystroke,
     * and onUsernameChecked cancels it when a matching reply arrives, so only the check for the
     * latest text is pending.
     */
    private Timer timer;
    private Handler mHandler = new Handler ();
    /**
     * True while the username field holds a server suggestion. While it is set, afterTextChanged
     * skips both the local and the server check. It is cleared as soon as the field's text differs
     * from suggestedUserNameToCheck.
     */
    private boolean mHasSuggestedUserName;
    private boolean mStopOverridingUserName;
    private boolean mIsValidUsername;
    /**
     * Holds either the name derived from the email (written on the timer thread) or the server's
     * suggested name. The username watcher compares the field's text against it.
     */
    private String suggestedUserNameToCheck;
    private ImageView mBtnClearUser;

    private ProgressBar usernameProgressBar;
    private ProgressBar emailProgressBar;

    public RegisterFragment() {
        // Required empty public constructor
    }

    /**
     * Revalidates on every change to the password. A later change to the username does not trigger
     * this recheck.
     */
    private TextWatcher mPasswordTextWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            isPasswordValid();
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    /**
     * Keeps its own timer, separate from the username timer. Each change cancels the pending email
     * check, and a new one is scheduled only when the text matches the email pattern.
     */
    private TextWatcher mEmailTextWatcher = new TextWatcher() {

        private String currentUser;
        private Timer timer;
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (timer != null) {
                timer.cancel();
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(final Editable s) {
            // Calling isEmailValid() here also shows the invalid-email error for malformed
            // non-empty text, or clears the indicator when the field is empty.
            if (isEmailValid()) {
                Log.d(TAG, "Email is valid");
                emailProgressBar.setVisibility(View.VISIBLE);
                clearFieldCheck(mEmailCheck);

                timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // This runs when the timer fires, 500 ms after the edit, so it reads the
                        // field's text at that moment.
                        String mail = s.toString();
                        int end = mail.indexOf("@");
                        if (end > -1) {
                            mail = mail.substring(0, end);
                        }
                        // replace other chars than alphabetical ones and numbers in a new email field
                        suggestedUserNameToCheck = mail.replaceAll("[^0-9a-zA-Z]", "");
                        checkEmail(s.toString());
                    }
                }, DELAY);
            } else {
                emailProgressBar.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Stores nothing itself. It clears the suggestion flag when the user types something else, and
     * it debounces the server username check through the fragment-level timer.
     */
    private TextWatcher mUserTextWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // if the user modifies the username, it cancels the suggested username
            if (suggestedUserNameToCheck != null && !suggestedUserNameToCheck.equals(s.toString())) {
                mHasSuggestedUserName = false;
                mBtnClearUser.setVisibility(View.GONE);
            }

            // Nulling the timer after cancelling it lets onUsernameChecked and the next keystroke
            // tell that no check is pending.
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(final Editable s) {
            Log.d(TAG, "afterTextChanged");
            if (!mHasSuggestedUserName) {
                int length = s.length();
                if (length == 0) {
                    clearFieldCheck(mUserCheck);
                    usernameProgressBar.setVisibility(View.GONE);
                } else if (length < MINLENGTH_USERNAME && mEditUser.isFocused()) {
                    showFieldCheckError(mUserCheck, getResources().getString(R.string.error_too_short));
                    usernameProgressBar.setVisibility(View.GONE);

                } else {
                    Log.d(TAG, "user valid");
                    clearFieldCheck(mUserCheck);
                    usernameProgressBar.setVisibility(View.VISIBLE);
                    timer = new Timer();
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            checkUsername(s.toString());
                        }
                    }, DELAY);
                }
            }
        }
    };

    /**
     * Creates a new instance of this fragment. The parameters are not used.
     *
     * @return A new instance of fragment RegisterFragment.
     */
    public static RegisterFragment newInstance(String param1, String param2) {
        return new RegisterFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_register, container, false);
        mEditEmail = view.findViewById(R.id.email);
        mEditUser = view.findViewById(R.id.username);
        mEditPassword = view.findViewById(R.id.password);

        mEmailCheck = view.findViewById(R.id.edit_email_check);
        mUserCheck = view.findViewById(R.id.edit_username_check);
        mPasswordCheck = view.findViewById(R.id.edit_password_check);

        usernameProgressBar = view.findViewById(R.id.username_progress_bar);
        emailProgressBar = view.findViewById(R.id.email_progress_bar);

        mUserCheck.setOnClickListener(this);

        mBtnClearUser = view.findViewById(R.id.username_clear);
        mBtnClearUser.setOnClickListener(this);

        mEditUser.addTextChangedListener(mUserTextWatcher);
        mEditPassword.addTextChangedListener(mPasswordTextWatcher);
        // Validates when focus leaves the email field, so malformed text shows its error even when
        // no further typing happens.
        mEditEmail.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    isEmailValid();
                }
            }
        });
        mEditEmail.addTextChangedListener(mEmailTextWatcher);

        mCreateAccount = view.findViewById(R.id.create_account);
        mCreateAccount.setOnClickListener(this);

        return view;
    }

    /**
     * Clearing the three fields triggers their watchers with empty text, and each watcher then
     * clears its own indicator.
     */
    @Subscribe
    public void onUserLoggedIn(UserService.UserLoggedInEvent event) {
        mEditEmail.setText("");
        mEditUser.setText("");
        mEditPassword.setText("");
    }

    /**
     * Called from the Timer's background thread, so the bus post happens off the UI thread.
     */
    private void checkUsername(String username) {
        App.getInstance().getBus().post(new UserService.CheckUsernameEvent(username));
    }

    private void checkEmail(String email) {
        App.getInstance().getBus().post(new UserService.CheckEmailEvent(email));
    }

    /**
     * Rules are applied in order. Empty text clears the indicator and returns false. Fewer than 6
     * characters shows the too-short error. A password equal to the current username shows a toast
     * and an error icon with no text. Anything else shows the ok icon and returns true. For
     * example, "abc12" is too short.
     */
    private boolean isPasswordValid() {
        String username = mEditUser.getText().toString();
        String password = mEditPassword.getText().toString();
        int length = password.length();

        if (length == 0) {
            mPasswordCheck.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            mPasswordCheck.setText(null);
        } else if (length < MINLENGTH_PASSWORD) {
            showFieldCheckError(mPasswordCheck, getResources().getString(R.string.error_too_short));
        } else {
            if (!password.equals(username)) {
                showFieldCheckOk(mPasswordCheck);
                return true;
            } else {
                Toast.makeText(getActivity(), getString(R.string.error_passwords_as_username), Toast.LENGTH_SHORT).show();
                showFieldCheckError(mPasswordCheck, null);
            }
        }

        return false;
    }

    private boolean isEmailValid() {
        return isEmailValid(true);
    }

    /**
     * Empty text clears the indicator rather than showing an error, and returns false. When
     * showError is false, a malformed address returns false without touching the indicator.
     */
    private boolean isEmailValid(boolean showError) {
        String email = mEditEmail.getText().toString();
        int length = email.length();

        if (length == 0) {
            clearFieldCheck(mEmailCheck);
        } else if (Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            return true;
        } else {
            if (showError) {
                showFieldCheckError(mEmailCheck, getString(R.string.error_invalid_email));
            }
        }

        return false;
    }

    /**
     * The three helpers below set the indicator to one of three states: an error icon with a
     * message, an ok icon with no text, or hidden. A null message in showFieldCheckError leaves
     * the icon alone with no text.
     */
    private void showFieldCheckError(TextView checkView, String message) {
        checkView.setVisibility(View.VISIBLE);
        checkView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_error, 0);
        checkView.setText(message);
    }

    private void showFieldCheckOk(TextView checkView) {
        checkView.setVisibility(View.VISIBLE);
        checkView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_correct, 0);
        checkView.setText(null);
    }

    private void clearFieldCheck(TextView checkView) {
        checkView.setVisibility(View.GONE);
        checkView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        checkView.setText(null);
    }

    /**
     * Maps the known error codes to a message. The six max-calls codes are treated as a pass: the
     * indicator shows ok and the email-derived username is filled in, just as onEmailChecked does.
     * Any other code shows nothing beyond hiding the progress bar.
     */
    @Subscribe
    public void onEmailCheckedError(UserService.EmailCheckedErrorEvent event) {
        emailProgressBar.setVisibility(View.GONE);
        int messageId = -1;
        boolean ok = false;

        if (event.result.code == RestError.ERR_CODE_PLEASE_PROVIDE_EMAIL) {
            messageId = R.string.error_no_email;

        } else if (event.result.code == RestError.ERR_CODE_INVALID_EMAIL) {
            messageId = R.string.error_invalid_email;

        } else if (event.result.code == RestError.ERR_CODE_EMAIL_TAKEN) {
            messageId = R.string.error_email_taken;

        } else if (event.result.code == RestError.ERR_CODE_MAX_CALLS_EXCEEDED1 ||
                   event.result.code == RestError.ERR_CODE_MAX_CALLS_EXCEEDED2 ||
                   event.result.code == RestError.ERR_CODE_MAX_CALLS_EXCEEDED3 ||
                   event.result.code == RestError.ERR_CODE_MAX_CALLS_EXCEEDED4 ||
                   event.result.code == RestError.ERR_CODE_MAX_CALLS_EXCEEDED5 ||
                   event.result.code == RestError.ERR_CODE_MAX_CALLS_EXCEEDED6) {
            ok = true;
        }

        if (messageId != -1) {
            showFieldCheckError(mEmailCheck, getResources().getString(messageId));
        }
        if (ok) {
            showFieldCheckOk(mEmailCheck);
            mEditUser.setText(suggestedUserNameToCheck);
        }
        // If the email field was emptied while the check was pending, the indicator is cleared so
        // a stale result is not left showing.
        if (mEditEmail.getText().length() < 1) {
            // reset in case of clear
            clearFieldCheck(mEmailCheck);
        }
    }

    /**
     * Fills in the email-derived username before clearing the flag. The watcher therefore sees a
     * text equal to suggestedUserNameToCheck and starts a server check on it only if the flag was
     * already false.
     */
    @Subscribe
    public void onEmailChecked(UserService.EmailCheckedEvent event) {
        emailProgressBar.setVisibility(View.GONE);
        // suggest a username
        mEditUser.setText(suggestedUserNameToCheck);
        mHasSuggestedUserName = false;
        showFieldCheckOk(mEmailCheck);
        if (mEditEmail.getText().length() < 1) {
            // reset in case of clear
            clearFieldCheck(mEmailCheck);
        }
    }

    @Subscribe
    public void onUsernameChecked(UserService.UsernameCheckedEvent event) {
        // A reply for a text the user has since changed is dropped; the newest text has its own check.
        if (!event.text.equals(mEditUser.getText().toString())) {
            return;
        }
        usernameProgressBar.setVisibility(View.GONE);
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        // Expects "UsernameTaken" and "SuggestedUsername" in the reply data. If a key is missing,
        // a JSONException skips the rest of this block and execution continues at the empty-field
        // reset below.
        try {
            JSONObject json = event.result.data;

            int taken = json.getInt("UsernameTaken");

            // A name shorter than 6 characters is handled the same way as a taken name, so a short
            // name set from code can still be replaced by the server's suggestion.
            if (taken > 0 || event.text.length() < MINLENGTH_USERNAME) {
                String suggested = json.getString("SuggestedUsername");
                // A suggestion is applied only when it is non-empty, no suggestion is already
                // showing, and the field is not focused, so text the user is typing is not
                // replaced. In every other case the taken error is shown.
                if (!TextUtils.isEmpty(suggested) && !mHasSuggestedUserName && !mEditUser.isFocused()) {
                    mHasSuggestedUserName = true;
                    suggestedUserNameToCheck = suggested;
                    // give some hints
                    mBtnClearUser.setVisibility(View.VISIBLE);
                    mUserCheck.setVisibility(View.VISIBLE);
                    mUserCheck.setCompoundDrawables(null, null, null, null);
                    mUserCheck.setText(R.string.suggested_username);
                    // The flag is set before setText, so the watcher sees text equal to
                    // suggestedUserNameToCheck, keeps the flag and schedules no new check.
                    mEditUser.setText(suggested);
                    mIsValidUsername = true;
                } else {
                    // error message
                    showFieldCheckError(mUserCheck, getString(R.string.error_taken));
                }
            } else {
                if (event.text.length() >= MINLENGTH_USERNAME) {
                    mBtnClearUser.setVisibility(View.GONE);
                    mUserCheck.setText(null);
                    showFieldCheckOk(mUserCheck);
                    mIsValidUsername = true;
                } else {
                    showFieldCheckError(mUserCheck, getResources().getString(R.string.error_too_short));
                }
            }
            
            Log.d(TAG, "event.text: " + event.text);
            Log.d(TAG, "taken: " + taken);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // If the username was emptied while this reply was pending, the indicator is cleared.
        if (mEditUser.getText().length() < 1) {
            // reset in case of clear
            clearFieldCheck(mUserCheck);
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
            case R.id.create_account:
                createAccount();
                break;
            // Tapping either the username indicator or the clear button empties the username
            // field, which also clears its indicator through the watcher.
            case R.id.edit_username_check:
            case R.id.username_clear:
                mEditUser.setText(null);
                break;
        }
    }

    /**
     * Checks only that each field is non-empty, in the order username, password, email, and
     * reports the first one that is missing. The validation indicators and the server check
     * results are not consulted before posting.
     */
    private void createAccount() {
        String username = mEditUser.getText().toString();
        String password = mEditPassword.getText().toString();
        String email =  mEditEmail.getText().toString();

        if (username.isEmpty()) {
            Toast.makeText(getActivity(), R.string.username_missing, Toast.LENGTH_SHORT).show();
        } else if (password.isEmpty()) {
            Toast.makeText(getActivity(), R.string.password_missing, Toast.LENGTH_SHORT).show();
        } else if (email.isEmpty()) {
            Toast.makeText(getActivity(), R.string.email_missing, Toast.LENGTH_SHORT).show();
        } else {
            App.getInstance().getBus().post(new UserService.UserCreateAccountEvent(username, password, email));
        }
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}

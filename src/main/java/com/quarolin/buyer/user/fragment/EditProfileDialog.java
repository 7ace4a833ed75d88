/*
 * Shows a dialog where the signed-in user edits profile fields and picks a new picture, prefilled
 * from the user held in the app's session. Between onResume and onPause it is registered on the
 * event bus (mBus), and on each resume it requests the country and state lists, which accountsList
 * loads into the two spinners with the user's current values selected. Submitting can validate the
 * form, then shows a progress dialog and posts an update event carrying a key/value map and any
 * picked image file. The success event copies the form back into the session user and dismisses
 * the dialog, while the failure event shows an alert and leaves the form open. On dismissal the
 * listener is told whether an update succeeded.
 */
package com.quarolin.buyer.user.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.quarolin.buyer.App;
import com.quarolin.buyer.BaseDialogFragment;
import com.quarolin.buyer.R;
import com.quarolin.buyer.user.Country;
import com.quarolin.buyer.user.State;
import com.quarolin.buyer.user.User;
import com.quarolin.buyer.user.service.UserService;
import com.quarolin.buyer.utils.BitmapUtils;
import com.quarolin.buyer.utils.BorderedCircleTransform;
import com.pkmmte.view.CircularImageView;
import com.squareup.otto.Subscribe;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Acts as its own focus and click listener, so onFocusChange and onClick both dispatch on the id
 * of the view that fired.
 */
public class EditProfileDialog extends BaseDialogFragment implements View.OnFocusChangeListener, View.OnClickListener {

    private static final String TAG = EditProfileDialog.class.getCanonicalName();
    final private static int MAX_IMAGE_DIMENSION = 256 * 1024;
    /**
     * Request code for the gallery pick; onActivityResult ignores results carrying any other code.
     */
    private static final int RESULT_LOAD_IMG = 1;

    /**
     * Set only in accountUpdated, just before dismiss, so any other way of closing reports false
     * to the listener.
     */
    private boolean isAccountUpdated = false;
    public interface OnDialogDismissedListener {
        void onEditDialogDismiss(boolean isUpdated);
    }

    /**
     * onDismiss calls this without a null check, so it must be set before the dialog can be
     * dismissed.
     */
    private OnDialogDismissedListener onDialogDismissedListener;
    /**
     * Content URI of the last picked image, kept after its file path has been resolved.
     */
    Uri uri;

    private TextView tvTitle;

    private EditText lastNameEdit;
    private EditText emailEdit;
    private EditText addressEdit;
    private EditText cityEdit;
    private LinearLayout addressEditWrapper;
    private LinearLayout lastNameEditWrapper;
    private LinearLayout emailEditWrapper;
    private LinearLayout cityEditWrapper;
    private LinearLayout countryEditWrapper;
    private Spinner countryEdit;
    private EditText firstNameEdit;
    private LinearLayout firstNameEditWrapper;


    // (USA) special case
    private EditText stateEdit;
    /**
     * Both state inputs sit inside stateEditWrapper: the spinner is used when isUnitedStates is
     * true for the selected country, the free-text field otherwise.
     */
    private LinearLayout stateEditWrapper;
    private Spinner stateSpinner;



    private EditText zipCodeEdit;
    private LinearLayout zipCodeEditWrapper;
    private EditText phoneEdit;
    private LinearLayout phoneEditWrapper;
    private Button submitInfoButton;

    private CircularImageView profileImage;

    private List<String> countries;
    private List<String> states;
    private String title;

    private User user;
    private ProgressDialog progressDialog;
    /**
     * False by default, so submit skips validateForm unless enableValidation was called.
     */
    private boolean validate;
    /**
     * Null until an image is picked; it is sent with the update, and on success a non-null value
     * also triggers a user refetch.
     */
    private File fileToUpload;

    public EditProfileDialog() {
        // Empty constructor required for DialogFragment
    }

    public void setOnDialogDismissedListener(OnDialogDismissedListener onDialogDismissedListener) {
        this.onDialogDismissedListener = onDialogDismissedListener;
    }

    /**
     * The fragment keeps this same Bundle instance, so the title put in after setArguments still
     * reaches onCreate.
     */
    public static EditProfileDialog newInstance(String title) {
        Bundle bundle = new Bundle();
        EditProfileDialog frag = new EditProfileDialog();
        frag.setArguments(bundle);
        bundle.putString("title", title);
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Falls back to the update_your_profile string when there are no arguments or the title is
        // missing or null.
        title = (getArguments() != null && getArguments().getString("title", null) != null) ? getArguments().getString("title") : getString(R.string.update_your_profile);
        // Loaded once here; setupViewItems, accountsList and accountUpdated all dereference it
        // without a null check, so they rely on loadUser returning a user.
        user = App.getInstance().getUserSession().loadUser();
        countries = new ArrayList<String>();
        states = new ArrayList<String>();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Makes the dialog full width with wrapped height, centred, and does this again on every
        // resume.
        Window window = getDialog().getWindow();
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        window.setGravity(Gravity.CENTER);
        // Registering comes before posting the request, so the AccountListsLoadedEvent reply can
        // reach accountsList; the lists are reloaded on every resume, which resets both spinners
        // to the user's stored values.
        mBus.register(this);
        mBus.post(new UserService.GetAccountListsEvent());
    }

    @Override
    public void onPause() {
        super.onPause();
        // After this, bus events are not delivered to this dialog until the next onResume
        // registers it again.
        mBus.unregister(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.dialog_profile_edit, container, false);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Window features must be requested before any content is added, which is why this happens
        // here, before the fragment's view is attached.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // Lets the window resize when the soft keyboard opens, so the lower fields stay reachable.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        return dialog;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setupViewItems(getView());
    }

    /**
     * Binds the views, fills the text fields from the user, loads the picture, wires focus
     * handling and sets the initial state-field visibility; both spinners stay empty until
     * accountsList sets their adapters.
     */
    private void setupViewItems(View view) {
        submitInfoButton = view.findViewById(R.id.edit_submit_info_button);
        submitInfoButton.setOnClickListener(this);

        tvTitle = view.findViewById(R.id.title);

        lastNameEdit = view.findViewById(R.id.edit_last_name);
        firstNameEdit = view.findViewById(R.id.edit_fist_name);
        emailEdit = view.findViewById(R.id.edit_email);
        cityEdit = view.findViewById(R.id.edit_city);
        countryEdit = view.findViewById(R.id.edit_country);
        addressEdit = view.findViewById(R.id.edit_address);
        stateEdit = view.findViewById(R.id.edit_state);
        stateSpinner = view.findViewById(R.id.edit_state_spinner);
        zipCodeEdit = view.findViewById(R.id.edit_zip_code);
        phoneEdit = view.findViewById(R.id.edit_phone);

        lastNameEditWrapper = view.findViewById(R.id.edit_last_name_wrapper);
        firstNameEditWrapper = view.findViewById(R.id.edit_first_name_wrapper);
        emailEditWrapper = view.findViewById(R.id.edit_email_wrapper);
        cityEditWrapper = view.findViewById(R.id.edit_city_wrapper);
        countryEditWrapper = view.findViewById(R.id.edit_country_wrapper);
        addressEditWrapper = view.findViewById(R.id.edit_address_wrapper);
        stateEditWrapper = view.findViewById(R.id.edit_state_wrapper);
        zipCodeEditWrapper = view.findViewById(R.id.edit_zip_code_wrapper);
        phoneEditWrapper = view.findViewById(R.id.edit_phone_wrapper);

        tvTitle.setText(title);

        profileImage = view.findViewById(R.id.profileImg);
        profileImage.setOnClickListener(this);

        firstNameEdit.setText(user.getFirstName());
        lastNameEdit.setText(user.getLastName());
        emailEdit.setText(user.getEmail());
        cityEdit.setText(user.getCity());
        addressEdit.setText(user.getAddress());
        stateEdit.setText(user.getState());
        zipCodeEdit.setText(user.getZipCode());
        phoneEdit.setText(user.getPhone());

        // Draws the user's face URL as a bordered circle, showing the dreamstime_logo drawable if
        // loading fails.
        App.getInstance().getPicassoImageLibrary()
                .load(user.getFace())
                .noPlaceholder()
                .error(R.drawable.dreamstime_logo)
                .transform(new BorderedCircleTransform())
                .into(profileImage);

        //Trap user clicked field for focus changes:
        lastNameEdit.setOnFocusChangeListener(this);
        firstNameEdit.setOnFocusChangeListener(this);
        emailEdit.setOnFocusChangeListener(this);
        cityEdit.setOnFocusChangeListener(this);
        countryEdit.setOnFocusChangeListener(this);
        addressEdit.setOnFocusChangeListener(this);
        stateEdit.setOnFocusChangeListener(this);
        zipCodeEdit.setOnFocusChangeListener(this);
        phoneEdit.setOnFocusChangeListener(this);

        //Request focus on the first name field if it is empty:
        if(firstNameEdit.getText().toString().isEmpty()) {
            firstNameEdit.requestFocus();
            changeFieldBackground(firstNameEditWrapper, true);
        }

        else {
            LinearLayout dummyView = view.findViewById(R.id.dummy_view);
            dummyView.requestFocus();

            lastNameEdit.clearFocus();
            firstNameEdit.clearFocus();
            emailEdit.clearFocus();
            cityEdit.clearFocus();
            countryEdit.clearFocus();
            addressEdit.clearFocus();
            stateEdit.clearFocus();
            zipCodeEdit.clearFocus();
            phoneEdit.clearFocus();
        }

        //Set state current country:
        stateEditWrapper.setVisibility((isUnitedStates(user.getCountryId())) ? View.VISIBLE : View.GONE);

        //Switch the state input when the selected country changes:
        countryEdit.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parentAdapter, View view, int pos, long row)
            {
                Country selectedCountry = (Country)countryEdit.getSelectedItem();

                if(isUnitedStates(selectedCountry.getId())) {
                    stateEdit.setVisibility(View.GONE);
                    stateSpinner.setVisibility(View.VISIBLE);
                    stateEditWrapper.setVisibility(View.VISIBLE);
                }

                else {
                    stateEdit.setVisibility(View.VISIBLE);
                    stateSpinner.setVisibility(View.GONE);
                    stateEditWrapper.setVisibility(View.GONE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });
    }

    private boolean isUnitedStates(String countryId) {
        // Compares against the literal "224"; accountUpdated repeats the same literal instead of
        // calling this.
        return (countryId.equals("224")) ? true : false;
    }

    /**
     * Each call resets every wrapper to the unfocused colour and then highlights only the wrapper
     * of the view that gained focus, so a lost-focus call leaves all of them dark.
     */
    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        //Clear all:
        changeFieldBackground(lastNameEditWrapper, false);
        changeFieldBackground(firstNameEditWrapper, false);
        changeFieldBackground(emailEditWrapper, false);
        changeFieldBackground(cityEditWrapper, false);
        changeFieldBackground(countryEditWrapper, false);
        changeFieldBackground(addressEditWrapper, false);
        changeFieldBackground(stateEditWrapper, false);
        changeFieldBackground(zipCodeEditWrapper, false);
        changeFieldBackground(phoneEditWrapper, false);

        switch (view.getId()) {
            case R.id.edit_last_name:
                changeFieldBackground(lastNameEditWrapper, hasFocus);
                break;
            case R.id.edit_fist_name:
                changeFieldBackground(firstNameEditWrapper, hasFocus);
                break;
            case R.id.edit_email:
                changeFieldBackground(emailEditWrapper, hasFocus);
                break;
            case R.id.edit_city:
                changeFieldBackground(cityEditWrapper, hasFocus);
                break;
            case R.id.edit_country:
                changeFieldBackground(countryEditWrapper, hasFocus);
                break;
            case R.id.edit_address:
                changeFieldBackground(addressEditWrapper, hasFocus);
                break;
            case R.id.edit_state:
                changeFieldBackground(stateEditWrapper, hasFocus);
                break;
            case R.id.edit_zip_code:
                changeFieldBackground(zipCodeEditWrapper, hasFocus);
                break;
            case R.id.edit_phone:
                changeFieldBackground(phoneEditWrapper, hasFocus);
                break;
        };
    }

    /**
     * Builds the map posted by submit, with the server-side key names. Name joins the two name
     * fields with one space, so "Ann" and "Lee" become "Ann Lee", and an empty last name gives
     * "Ann ". The State key is added only when the selected country passes isUnitedStates, and
     * then it holds the spinner's state id; email is never included.
     */
    private HashMap<String, Object> getUpdateKeysValues() {
        HashMap<String, Object> updateValues = new HashMap<String, Object>();

        // Both selected items are null until accountsList fills the adapters, and getId is then
        // called on them.
        Country newCountry = (Country)countryEdit.getSelectedItem();
        State newState = (State)stateSpinner.getSelectedItem();
        updateValues.put("Name", firstNameEdit.getText().toString() + " " + lastNameEdit.getText().toString());
        updateValues.put("City", cityEdit.getText().toString());
        updateValues.put("Address", addressEdit.getText().toString());
        if(isUnitedStates(newCountry.getId())) {
            updateValues.put("State",(isUnitedStates(newCountry.getId())) ? newState.getId() : stateEdit.getText().toString());
        }
        updateValues.put("ZipCode", zipCodeEdit.getText().toString());
        updateValues.put("Phone", phoneEdit.getText().toString());
        updateValues.put("CountryId",newCountry.getId());

        return updateValues;
    }

    private void changeFieldBackground(LinearLayout llLayout, boolean focus) {
        // grey_medium marks the focused field's wrapper and grey_dark marks all the others.
        llLayout.setBackgroundColor((focus) ? getResources().getColor(R.color.grey_medium) : getResources().getColor(R.color.grey_dark));

       }


    /**
     * errorMessage is set only when valid is false.
     */
    private static class ValidationResult {
        public boolean valid;
        public String errorMessage;
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.edit_submit_info_button:
                submit();
                break;

            case R.id.profileImg:
                // Opens a picker over the shared external image collection.
                Intent galleryIntent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                // Started by this dialog with RESULT_LOAD_IMG, so the result comes back to its
                // onActivityResult, which only acts on that request code.
                startActivityForResult(galleryIntent, RESULT_LOAD_IMG);
                break;
        }
    }

    /**
     * Validation runs only after enableValidation. The progress dialog shown here is dismissed by
     * accountUpdated or accountUpdateFailed when the service replies.
     */
    private void submit() {

        if (validate) {
            final ValidationResult validation = validateForm();

            if (!validation.valid) {
                showErrorMessage(validation.errorMessage);
                return;
            }
        }

        showProgress();

        // The map is read from the fields at post time, so later edits do not change this request.
        mBus.post(new UserService.UpdateAccountInfoEvent(getUpdateKeysValues(), fileToUpload));

    }


    private ValidationResult validateForm() {
        final ValidationResult validation = new ValidationResult();

        // Trimming makes whitespace-only input count as empty; email, country and state are not
        // checked here.
        if (lastNameEdit.getText().toString().trim().isEmpty() ||
                firstNameEdit.getText().toString().trim().isEmpty() ||
                cityEdit.getText().toString().trim().isEmpty() ||
                addressEdit.getText().toString().trim().isEmpty() ||
                zipCodeEdit.getText().toString().trim().isEmpty() ||
                phoneEdit.getText().toString().trim().isEmpty()) {
            validation.valid = false;
            validation.errorMessage = getString(R.string.error_profile_empty_fields);
        } else {
            validation.valid = true;
        }
        return validation;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // Acts only when data came back for this request code; a returned intent with no URI does
        // nothing.
        if (requestCode == RESULT_LOAD_IMG && data != null) {
            try {
                if (data.getData() != null) {

                    uri = data.getData();

                    // If getPath or showImage throws, the error is shown. fileToUpload then keeps
                    // whatever it held before the failing step.
                    fileToUpload = new File(getPath(uri));

                    // Shows the picked image in the profile view, so the new picture appears
                    // before anything is uploaded.
                    BitmapUtils.showImage(getActivity(), profileImage, uri, true, true, BitmapUtils.CenterType.CENTER_CROP);


                }


            } catch (Exception e) {
                showErrorMessage(getString(R.string.error_profile_image));
            }
        }

    }

    /**
     * Resolves a content URI to a file path through the MediaStore DATA column, or falls back to
     * the URI's own path when the query gives no cursor. A null URI returns null, and new
     * File(null) then throws inside onActivityResult's catch.
     */
    public String getPath(Uri contentUri) {

        if (contentUri == null)
            return null;

        String filePath;
        String[] proj = { MediaStore.Images.Media.DATA };
        Cursor cursor = getActivity().getContentResolver().query(contentUri, proj, null, null, null);
        if(cursor != null){
            try {
                // Throws IllegalArgumentException when the column is absent; the exception passes
                // through the finally block and is caught by onActivityResult.
                int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                cursor.moveToFirst();
                filePath = cursor.getString(column_index);
            } finally {
                // Closes the cursor even when reading the column throws.
                cursor.close();
            }
        } else {
            filePath = contentUri.getPath();
        }

        return filePath;
    }

    /**
     * Copies the form into the session user, confirms with a toast, then closes the progress
     * dialog and this dialog.
     */
    @Subscribe
    public void accountUpdated(UserService.AccountUpdatedEvent event){
        Country newCountry = (Country)countryEdit.getSelectedItem();
        State newState = (State)stateSpinner.getSelectedItem();

        user.setFirstName(firstNameEdit.getText().toString());
        user.setLastName(lastNameEdit.getText().toString());
        user.setCity(cityEdit.getText().toString());
        user.setAddress(addressEdit.getText().toString());
        // For the "224" country, the user keeps the state's display name, while
        // getUpdateKeysValues sent its id to the server.
        user.setState((newCountry.getId().equals("224")) ? newState.getName() : stateEdit.getText().toString());
        user.setZipCode(zipCodeEdit.getText().toString());
        user.setPhone(phoneEdit.getText().toString());
        // The user keeps the country name; the server received the country id.
        user.setCountry(newCountry.getName());

        App.getInstance().getUserSession().setUser(user);

        Toast.makeText(getActivity(), getString(R.string.account_updated), Toast.LENGTH_SHORT).show();

        // Set before dismiss, so onDismiss reports true to the listener.
        isAccountUpdated = true;

        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        //Fetch user if new file image uploaded
        if(fileToUpload != null && App.getInstance().getUserSession().isLoggedIn()) {
            mBus.post(new UserService.GetUserEvent(false));
        }

        dismiss();

    }

    /**
     * Leaves this dialog open with its fields intact so the user can retry, and shows the server's
     * message in an alert whose OK button only closes it.
     */
    @Subscribe
    public void accountUpdateFailed(UserService.AccountUpdateFailedEvent event) {

        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.update_failed))
                .setMessage(event.message)
                .setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

        builder.create().show();
    }

    /**
     * Fills both spinners from the loaded lists and selects the user's current country and state.
     */
    @Subscribe
    public void accountsList(UserService.AccountListsLoadedEvent event) {

        Log.d(TAG, "user.getState(): " + user.getState());

        //Countries
        List<Country> countries = new ArrayList<Country>();
        countries.addAll(event.countries);
        Collections.sort(countries, new Country.CountryNameComparator());
        ArrayAdapter<Country> dataAdapter = new ArrayAdapter<Country>(getActivity(), R.layout.text_for_spinner, countries);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // attaching data adapter to spinner
        countryEdit.setAdapter(dataAdapter);

        // Matches the country by name, stopping at the first match; with no match, or a null
        // stored country, the spinner keeps its default first position.
        for (int i = 0; i < dataAdapter.getCount();i++){
            if((user.getCountry() != null && dataAdapter.getItem(i) != null) && user.getCountry().equals(dataAdapter.getItem(i).getName())) {
                countryEdit.setSelection(i);
                break;
            }
        }

        //-------------------------------------------------------------
        //States
        List<State> states = new ArrayList<State>();
        states.addAll(event.states);
        Collections.sort(states, new State.StateNameComparator());
        ArrayAdapter<State> stateAdapter = new ArrayAdapter<State>(getActivity(), R.layout.text_for_spinner, states);
        stateAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // attaching data adapter to spinner
        stateSpinner.setAdapter(stateAdapter);

        // A state matches on either its id or its name, so both forms stored in the user select
        // the same entry.
        for (int i = 0; i < stateAdapter.getCount();i++){
            if(user.getState().equals(stateAdapter.getItem(i).getId()) || user.getState().equals(stateAdapter.getItem(i).getName())) {
                stateSpinner.setSelection(i);
                break;
            }
        }

    }

    /**
     * Shows the dialog at once and ignores BadTokenException when it cannot be attached to a
     * window; the content view is then swapped for the dialog_progress layout.
     */
    private ProgressDialog createProgressDialog(Context context) {
        ProgressDialog dialog = new ProgressDialog(context);
        try {
            dialog.show();
        } catch (WindowManager.BadTokenException e) {

        }
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.dialog_progress);
        return dialog;
    }

    /**
     * One progress dialog is created lazily and reused for every later submit.
     */
    private void showProgress() {
        if (progressDialog == null) {
            progressDialog = createProgressDialog(getActivity());
            progressDialog.show();
        } else {
            progressDialog.show();
        }
    }


    /**
     * The alert cannot be cancelled with back or an outside touch, so Ok is the only way to close
     * it.
     */
    public void showErrorMessage(String errorMessage) {
        // AlertDialog Builder class
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(null);
        builder.setMessage(errorMessage)
                .setCancelable(false)
                .setPositiveButton("Ok",
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // close the error dialog
                                dialog.cancel();
                            }
                        });

        builder.create().show();
    }

    @Override
    public void onDismiss(DialogInterface dialog)  {
        // Runs for every dismissal, including back presses and the call in accountUpdated.
        super.onDismiss(dialog);

        onDialogDismissedListener.onEditDialogDismiss(isAccountUpdated);
    }


    /**
     * Has to be called before submit to take effect; nothing in this class turns validation off
     * again.
     */
    public void enableValidation()
    {
        this.validate = true;
    }


    /**
     * Takes effect only between onCreate, which assigns title from the arguments, and
     * onViewCreated, where setupViewItems reads it once.
     */
    public void setTitle(String title){
        this.title = title;
    }
}

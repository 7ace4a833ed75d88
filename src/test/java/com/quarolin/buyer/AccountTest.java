/*
 * Drives the buyer app's account flows end to end under HostRunner: signing in from the drawer
 * tabs or the download dialog, password recovery, account creation with live field checks,
 * sign-out, profile editing with a photo upload, and the contact form. Each test builds real
 * activities with start, taps or fills views, then calls Host.settle so queued work and server
 * replies finish before anything is asserted. Results are read from the screens, from the App
 * singleton's session and preferences, and from the server-side account record that Host.account
 * returns as JSON. Accounts are named through unique(), so each test works on its own fresh
 * account.
 */
package com.quarolin.buyer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.quarolin.buyer.activity.ContactUsActivity;
import com.quarolin.buyer.activity.DrawerActivity;
import com.quarolin.buyer.activity.EditorsChoiceActivity;
import com.quarolin.buyer.activity.ImageFreeDetailsActivity;
import com.quarolin.buyer.activity.MainActivity;
import com.quarolin.buyer.host.HostRunner;
import com.quarolin.buyer.picture.Picture;
import com.quarolin.buyer.picture.adapter.ResultsAdapter;
import com.quarolin.buyer.picture.fragment.MobileLightbox;
import com.quarolin.buyer.user.Country;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.concurrent.Callable;

/** The account jobs from the drawer tabs and the sign-in dialog, against the stand-in server. */
@RunWith(HostRunner.class)
public class AccountTest {
    /**
     * Password for every account newAccount creates and every Host.signIn call; it passes the
     * create-account password check.
     */
    private static final String PASSWORD = "secret1";
    /**
     * Static and never reset, so it keeps growing across tests; unique() appends it to the time
     * part, so two calls that land on the same time value still give different names.
     */
    private static int counter;

    /**
     * Runs before every test and leaves the shared host setup to Host.prepare.
     */
    @Before
    public void setUp() throws Exception {
        Host.prepare();
    }

    // ---- jobs

    @Test
    public void signInWithUsernameFromTheDrawer() throws Exception {
        String user = newAccount();
        // A null intent launches the home screen the way the launcher would.
        MainActivity home = start(MainActivity.class, null);
        signInOnTheDrawer(home, user, PASSWORD);
        // The session is read straight from the App singleton, not through the UI.
        assertTrue(App.getInstance().getUserSession().isLoggedIn());
        assertEquals(user, text(home, R.id.drawer_user_name));
        assertEquals(View.VISIBLE, home.findViewById(R.id.drawer_item_sign_out).getVisibility());
        // Once signed in, the create-account/sign-in tab host hides and the sign-out item shows.
        assertEquals(View.GONE, home.findViewById(android.R.id.tabhost).getVisibility());
    }

    /**
     * A signed-out user tapping download is asked to sign in through a dialog, and signs in there
     * with an email rather than a username.
     */
    @Test
    public void signInWithEmailThroughTheDialogAScreenOpens() throws Exception {
        String user = newAccount();
        ImageFreeDetailsActivity details = openFreeImage();
        details.findViewById(R.id.downloadFrameLayout).performClick();
        Host.settle();
        // The latest dialog is the one the download tap opened.
        Dialog dialog = ShadowDialog.getLatestDialog();
        View root = dialog.getWindow().getDecorView();
        ((TabWidget) root.findViewById(android.R.id.tabs)).getChildTabViewAt(1).performClick();
        Host.settle();
        type(root, R.id.username, user + "@mail.example");
        type(root, R.id.password, PASSWORD);
        root.findViewById(R.id.login).performClick();
        Host.settle();
        assertTrue(App.getInstance().getUserSession().isLoggedIn());
        assertEquals(user, App.getInstance().getUserSession().getUser().getUsername());
        assertEquals(user, text(details, R.id.drawer_user_name));
        // A successful sign-in both closes the dialog and updates the drawer of the screen
        // underneath.
        assertFalse(dialog.isShowing());
    }

    @Test
    public void forgotPasswordSendsTheResetAndShowsTheAnswer() throws Exception {
        String user = newAccount();
        MainActivity home = start(MainActivity.class, null);
        // Tab 1 is the sign-in form.
        View form = tab(home, 1);
        form.findViewById(R.id.forgot_password).performClick();
        assertEquals(View.VISIBLE, form.findViewById(R.id.forgot_password_wrapper).getVisibility());
        // Entering forgot-password mode also renames the sign-in tab.
        assertEquals(home.getString(R.string.drawer_tab_forgot_pass), tabTitle(home, 1));
        // an unknown name: the error dialog with the server's message
        type(form, R.id.username_for_pass, "nobody" + user);
        form.findViewById(R.id.reset_password).performClick();
        Host.settle();
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(home.getString(R.string.recover_password_error), shadowOf(error).getTitle().toString());
        // The server's reply text is shown verbatim as the dialog message.
        assertEquals("No account matches this username or email", shadowOf(error).getMessage().toString());
        click(error);
        // Dismissing the error leaves the form in forgot-password mode so the user can try again.
        assertEquals(View.VISIBLE, form.findViewById(R.id.forgot_password_wrapper).getVisibility());
        // the account's name: the request reaches the stand-in, Ok goes back to the sign-in fields
        type(form, R.id.username_for_pass, user);
        form.findViewById(R.id.reset_password).performClick();
        Host.settle();
        // The server counts reset requests per account; exactly one shows the earlier unknown name
        // did not count for this account.
        assertEquals(1, Host.account(user).getInt("RecoveryRequests"));
        AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(home.getString(R.string.recover_password_success), shadowOf(done).getTitle().toString());
        click(done);
        // Ok on the success dialog switches back to the sign-in fields and restores the tab title.
        assertEquals(View.VISIBLE, form.findViewById(R.id.login_fields_wrapper).getVisibility());
        assertEquals(home.getString(R.string.drawer_tab_sign_in), tabTitle(home, 1));
    }

    @Test
    public void createAccountWithTheSuggestedUsernameAndSignIn() throws Exception {
        // Not created on the server; the form creates it.
        String user = "new" + unique();
        MainActivity home = start(MainActivity.class, null);
        View form = tab(home, 0);
        type(form, R.id.email, user + "@mail.example");
        // Typing only an email fills the username from its local part once the check replies;
        // settleUntil keeps settling until the ok mark shows.
        settleUntil(() -> isOk(form, R.id.edit_username_check));
        assertEquals(user, text(form, R.id.username));
        assertTrue(isOk(form, R.id.edit_email_check));
        type(form, R.id.password, PASSWORD);
        form.findViewById(R.id.create_account).performClick();
        // Create account both registers and signs in, so the test waits for the session.
        settleUntil(() -> App.getInstance().getUserSession().isLoggedIn());
        assertNotNull(Host.account(user));
        assertTrue(App.getInstance().getUserSession().isLoggedIn());
        assertEquals(user, text(home, R.id.drawer_user_name));
    }

    @Test
    public void signOutEmptiesTheMobileLightboxAndShowsTheTabs() throws Exception {
        // Host.signIn gives a signed-in account and returns its username.
        Host.signIn(PASSWORD);
        // The home screen is opened first because it is what loads the lightboxes.
        start(MainActivity.class, null);
        EditorsChoiceActivity activity = start(EditorsChoiceActivity.class, null);
        ViewGroup thumbs = strip(activity).getView().findViewById(R.id.lightbox_images_container);
        // A long press adds the picture to the mobile lightbox strip, which then holds one
        // thumbnail.
        firstResult(activity).performLongClick();
        Host.settle();
        assertEquals(1, thumbs.getChildCount());
        activity.findViewById(R.id.drawer_item_sign_out).performClick();
        Host.settle();
        assertFalse(App.getInstance().getUserSession().isLoggedIn());
        assertNull(App.getInstance().getPreferences().getUsername());
        // The still-open strip empties as soon as the user signs out.
        assertEquals(0, thumbs.getChildCount());
        assertEquals(View.VISIBLE, activity.findViewById(android.R.id.tabhost).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.drawer_user_wrapper).getVisibility());
    }

    @Test
    public void editProfileLoadsTheListsChecksAndUpdatesTheAccount() throws Exception {
        String user = Host.signIn(PASSWORD);
        ImageFreeDetailsActivity details = openFreeImage();
        View root = openEditProfile(details);
        Spinner countries = root.findViewById(R.id.edit_country);
        // Country list loaded for the dialog: 27 entries, Australia first.
        assertEquals(27, countries.getAdapter().getCount());
        assertEquals("Australia", countries.getAdapter().getItem(0).toString());
        // Choosing United States reveals a state spinner with 50 entries.
        select(countries, "United States");
        Spinner states = root.findViewById(R.id.edit_state_spinner);
        assertEquals(View.VISIBLE, states.getVisibility());
        assertEquals(50, states.getAdapter().getCount());
        select(states, "Texas");
        // empty fields: the message, nothing sent
        root.findViewById(R.id.edit_submit_info_button).performClick();
        // The empty-fields check runs before any request, so the dialog is there without a settle.
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(details.getString(R.string.error_profile_empty_fields), shadowOf(error).getMessage().toString());
        click(error);
        // The server's FirstName is still empty, which shows nothing was sent.
        assertEquals("", Host.account(user).getString("FirstName"));
        fillProfile(root);
        root.findViewById(R.id.edit_submit_info_button).performClick();
        Host.settle();
        JSONObject account = Host.account(user);
        assertEquals("Ann", account.getString("FirstName"));
        assertEquals("Lee", account.getString("LastName"));
        // The country is stored as the id string from the loaded list, not as its name.
        assertEquals("224", account.getString("CountryId"));
        assertEquals("Texas", account.getString("State"));
        assertEquals(details.getString(R.string.account_updated), ShadowToast.getTextOfLatestToast());
        // The session's user is updated too, not only the server record.
        assertEquals("Ann", App.getInstance().getUserSession().getUser().getFirstName());
    }

    @Test
    public void editProfilePhotoIsPickedAndUploaded() throws Exception {
        String user = Host.signIn(PASSWORD);
        ImageFreeDetailsActivity details = openFreeImage();
        View root = openEditProfile(details);
        root.findViewById(R.id.profileImg).performClick();
        // The tap starts a pick intent; shadowOf captures it instead of launching a gallery.
        Intent pick = shadowOf(details).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // the gallery answers with the picked picture
        File photo = new File(details.getCacheDir(), "face.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888)
                    .compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Hands the file URI back to the activity as the gallery would.
        shadowOf(details).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        fillProfile(root);
        root.findViewById(R.id.edit_submit_info_button).performClick();
        Host.settle();
        String face = Host.account(user).getString("Face");
        // The face path is passed as the assertion message so a failure shows the stored value.
        assertTrue(face, face.contains("/faces/"));
        assertEquals(face, App.getInstance().getUserSession().getUser().getFace());
        // With first and last name filled, the drawer shows the full name instead of the username.
        assertEquals("Ann Lee", text(details, R.id.drawer_user_name));
    }

    @Test
    public void contactUsSendsTheMessageWithTheUsersEmail() throws Exception {
        String user = Host.signIn(PASSWORD);
        MainActivity home = start(MainActivity.class, null);
        home.findViewById(R.id.drawer_item_contact_us).performClick();
        Intent next = shadowOf(home).getNextStartedActivity();
        // The drawer item only starts an intent; the test launches ContactUsActivity with it
        // itself.
        assertEquals(ContactUsActivity.class.getName(), next.getComponent().getClassName());
        ContactUsActivity contact = start(ContactUsActivity.class, next);
        assertTrue(text(contact, R.id.contact_us_reply_at).endsWith(" " + user + "@mail.example"));
        type(contact.getWindow().getDecorView(), R.id.contact_us_message, "I can't find my invoice.");
        // The message is sent from the toolbar menu item.
        shadowOf(contact).clickMenuItem(R.id.action_send);
        Host.settle();
        JSONObject message = Host.account(user).getJSONArray("Messages").getJSONObject(0);
        assertEquals("I can't find my invoice.", message.getString("Message"));
        assertEquals(user + "@mail.example", message.getString("Email"));
        assertEquals(contact.getString(R.string.message_sent_with_success), ShadowToast.getTextOfLatestToast());
        // After a successful send the screen closes itself.
        assertTrue(contact.isFinishing());
    }

    // ---- the checks the jobs rest on

    @Test
    public void signInChecksEmptyFieldsNetworkAndPassword() throws Exception {
        String user = newAccount();
        MainActivity home = start(MainActivity.class, null);
        View form = tab(home, 1);
        View login = form.findViewById(R.id.login);
        login.performClick();
        assertEquals(home.getString(R.string.username_missing), ShadowToast.getTextOfLatestToast());
        type(form, R.id.username, user);
        login.performClick();
        assertEquals(home.getString(R.string.password_missing), ShadowToast.getTextOfLatestToast());
        type(form, R.id.password, "wrong-password");
        ConnectivityManager cm = home.getSystemService(ConnectivityManager.class);
        // The connected network is kept so it can be restored later in the test.
        NetworkInfo connected = cm.getActiveNetworkInfo();
        // A disconnected Wi-Fi network makes the app see no connection.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        login.performClick();
        assertEquals(home.getString(R.string.error_no_network_connection), ShadowToast.getTextOfLatestToast());
        // A sign-in refused for lack of network leaves the button usable.
        assertTrue(login.isEnabled());
        shadowOf(cm).setActiveNetworkInfo(connected);
        login.performClick();
        // While the request is out the button is disabled, which blocks a second tap.
        assertFalse(login.isEnabled());
        Host.settle();
        assertFalse(App.getInstance().getUserSession().isLoggedIn());
        assertTrue(login.isEnabled());
        assertTrue(form.findViewById(R.id.password).isEnabled());
        // After the failed request the button, the password field and the button label are all
        // restored.
        assertEquals(home.getString(R.string.sign_in_button), text(form, R.id.login));
    }

    @Test
    public void createAccountChecksEmailUsernameAndPassword() throws Exception {
        String taken = newAccount();
        MainActivity home = start(MainActivity.class, null);
        View form = tab(home, 0);
        type(form, R.id.email, "not-an-email");
        // The email format is checked locally, so the message shows with no settle.
        assertEquals(home.getString(R.string.error_invalid_email), text(form, R.id.edit_email_check));
        type(form, R.id.email, taken + "@mail.example");
        String emailTaken = home.getString(R.string.error_email_taken);
        // Whether an email is taken needs the server, hence the wait.
        settleUntil(() -> emailTaken.equals(text(form, R.id.edit_email_check)));
        assertEquals(emailTaken, text(form, R.id.edit_email_check));
        // the name the email suggests is taken: the server's free name is offered
        type(form, R.id.email, taken + "@other.example");
        String suggested = home.getString(R.string.suggested_username);
        settleUntil(() -> suggested.equals(text(form, R.id.edit_username_check)));
        assertEquals(suggested, text(form, R.id.edit_username_check));
        assertEquals(taken + "1", text(form, R.id.username));
        assertEquals(View.VISIBLE, form.findViewById(R.id.username_clear).getVisibility());
        // typed by the user: too short, then taken
        form.findViewById(R.id.username).requestFocus();
        type(form, R.id.username, "abc");
        // "abc" is rejected locally for length before any server check.
        assertEquals(home.getString(R.string.error_too_short), text(form, R.id.edit_username_check));
        type(form, R.id.username, taken);
        String nameTaken = home.getString(R.string.error_taken);
        settleUntil(() -> nameTaken.equals(text(form, R.id.edit_username_check)));
        assertEquals(nameTaken, text(form, R.id.edit_username_check));
        // password rules: length, not the username, then ok
        type(form, R.id.password, "abc");
        assertEquals(home.getString(R.string.error_too_short), text(form, R.id.edit_password_check));
        type(form, R.id.password, taken);
        // A password equal to the username is reported by a toast, not in the password check line.
        assertEquals(home.getString(R.string.error_passwords_as_username), ShadowToast.getTextOfLatestToast());
        type(form, R.id.password, PASSWORD);
        assertTrue(isOk(form, R.id.edit_password_check));
    }

    @Test
    public void anotherUserSigningInAfterSignOutGetsTheirOwnLightbox() throws Exception {
        Host.signIn(PASSWORD);
        MainActivity home = start(MainActivity.class, null);
        home.findViewById(R.id.drawer_item_sign_out).performClick();
        String second = newAccount();
        signInOnTheDrawer(home, second, PASSWORD);
        // the app is opened again (same process): the home screen loads the lightboxes
        start(MainActivity.class, null);
        EditorsChoiceActivity activity = start(EditorsChoiceActivity.class, null);
        firstResult(activity).performLongClick();
        Host.settle();
        // The server stores ImagesCount as a string; "1" in the second account's first lightbox
        // shows the picture went to that account.
        assertEquals("1", Host.account(second).getJSONArray("Lightboxes").getJSONObject(0).getString("ImagesCount"));
    }

    @Test
    public void contactUsRejectsAnEmptyMessageOrOnlyHello() throws Exception {
        Host.signIn(PASSWORD);
        ContactUsActivity contact = start(ContactUsActivity.class, null);
        String complete = contact.getString(R.string.looks_like_you_didnt_complete_your_message);
        // One message is only punctuation and spaces, the other only a greeting; both must be
        // refused.
        for (String message : new String[] {" ?! ", "Hello!!!"}) {
            // Clearing toasts each pass makes the assertion see only this pass's toast.
            ShadowToast.reset();
            type(contact.getWindow().getDecorView(), R.id.contact_us_message, message);
            shadowOf(contact).clickMenuItem(R.id.action_send);
            Host.settle();
            // The message doubles as the assertion text, naming the failing case.
            assertEquals(message, complete, ShadowToast.getTextOfLatestToast());
            assertFalse(contact.isFinishing());
        }
    }

    @Test
    public void showingThePasswordKeepsTheTextKeyboard() throws Exception {
        MainActivity home = start(MainActivity.class, null);
        View form = tab(home, 1);
        type(form, R.id.password, PASSWORD);
        form.findViewById(R.id.show_pass).performClick();
        EditorInfo keyboard = new EditorInfo();
        // onCreateInputConnection fills the EditorInfo with the field's current input type.
        form.findViewById(R.id.password).onCreateInputConnection(keyboard);
        // Masking keeps only the class and variation bits, so extra flags on the field do not
        // affect the comparison.
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD,
                keyboard.inputType & (InputType.TYPE_MASK_CLASS | InputType.TYPE_MASK_VARIATION));
    }

    @Test
    public void aFailedSignInIsNotRememberedAsASignIn() throws Exception {
        String user = newAccount();
        MainActivity home = start(MainActivity.class, null);
        signInOnTheDrawer(home, user, "wrong-password");
        assertFalse(App.getInstance().getUserSession().isLoggedIn());
        // the app opened again: the drawer offers a new account, as to anyone who never signed in here
        MainActivity again = start(MainActivity.class, null);
        // Tab 0, create account, is what the drawer opens on for a device with no sign-in.
        assertEquals(0, ((TabHost) again.findViewById(android.R.id.tabhost)).getCurrentTab());
    }

    @Test
    public void signOutForgetsTheStoredProfile() throws Exception {
        Host.signIn(PASSWORD);
        MainActivity home = start(MainActivity.class, null);
        home.findViewById(R.id.drawer_item_sign_out).performClick();
        Host.settle();
        assertNull(App.getInstance().getPreferences().getUser());
        // what the app's next start reads back into the session
        assertNull(App.getInstance().getUserSession().loadUser());
    }

    @Test
    public void aPickedPictureWithoutAFilePathIsReported() throws Exception {
        Host.signIn(PASSWORD);
        ImageFreeDetailsActivity details = openFreeImage();
        View root = openEditProfile(details);
        root.findViewById(R.id.profileImg).performClick();
        Intent pick = shadowOf(details).getNextStartedActivity();
        // the picker answers with a content address that names no file path (a file provider's)
        File dir = new File(Environment.getExternalStorageDirectory(), "Pictures/" + App.DOWNLOAD_FOLDER_NAME);
        // Makes sure the folder exists before the file is written into it.
        dir.mkdirs();
        File photo = new File(dir, "face.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888)
                    .compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
        }
        // FileProvider returns a content URI for the file rather than a file URI.
        Uri picked = FileProvider.getUriForFile(details, "com.quarolin.buy.provider", photo);
        shadowOf(details).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        // The error is raised while the result is handled, so no settle is needed.
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(error);
        assertEquals(details.getString(R.string.error_profile_image), String.valueOf(shadowOf(error).getMessage()));
    }

    /**
     * A slow server reply for an old username must not overwrite the check of the username typed
     * since.
     */
    @Test
    public void aUsernameReplyForAnOlderTextLeavesTheNewCheck() throws Exception {
        String taken = newAccount();
        MainActivity home = start(MainActivity.class, null);
        View form = tab(home, 0);
        form.findViewById(R.id.username).requestFocus();
        type(form, R.id.username, taken);
        // the pause in typing: the check of the taken name goes out; its reply waits for the main thread
        Thread.sleep(700);
        ShadowLooper.idleMainLooper();
        Thread.sleep(2000);
        String free = "free" + unique();
        type(form, R.id.username, free);
        // Running the looper now delivers the old reply after the new text is in place; the ok
        // mark must still belong to the free name.
        ShadowLooper.idleMainLooper();
        settleUntil(() -> isOk(form, R.id.edit_username_check));
        assertTrue(isOk(form, R.id.edit_username_check));
        assertEquals(free, text(form, R.id.username));
    }

    // ---- helpers

    private static String unique() {
        // The time modulo 100000000 keeps at most eight digits, then the counter is appended; for
        // example a time of 123456789012 and counter 3 give "567890123".
        return System.nanoTime() % 100000000 + "" + (counter++);
    }

    /** An account made on the stand-in (as on the website), not signed in. */
    private static String newAccount() {
        String user = "acc" + unique();
        Host.server().createAccount(user, PASSWORD, user + "@mail.example");
        return user;
    }

    private static <T extends Activity> T start(Class<T> cls, Intent intent) throws Exception {
        // setup() carries the activity through create, start and resume so its views are ready;
        // the settle then lets startup requests finish.
        T activity = Robolectric.buildActivity(cls, intent).setup().get();
        Host.settle();
        return activity;
    }

    private static ImageFreeDetailsActivity openFreeImage() throws Exception {
        Picture picture = new Picture();
        picture.setImageId("54120005");
        ArrayList<Picture> list = new ArrayList<>();
        list.add(picture);
        // The list extra and its position are what the details screen reads to know which picture
        // to show.
        Intent intent = new Intent(App.getInstance(), ImageFreeDetailsActivity.class)
                .putParcelableArrayListExtra("ImageIds", list).putExtra("ImageIdsPos", 0);
        // the system hands the extras over as a parcel
        Parcel parcel = Parcel.obtain();
        // Writing the intent to a parcel and reading it back means the activity gets unparceled
        // extras, not the same objects the test built.
        intent.writeToParcel(parcel, 0);
        // Rewinds the parcel so createFromParcel reads from the start.
        parcel.setDataPosition(0);
        ImageFreeDetailsActivity details = start(ImageFreeDetailsActivity.class, Intent.CREATOR.createFromParcel(parcel));
        parcel.recycle();
        // A second settle lets work started by the screen after its own first settle finish too.
        Host.settle();
        return details;
    }

    /** Download on a free picture with an empty profile opens the edit-profile dialog; its lists load. */
    private static View openEditProfile(ImageFreeDetailsActivity details) throws Exception {
        // A signed-in user with an empty profile gets the edit-profile dialog on download; the
        // settle loads its country list.
        details.findViewById(R.id.downloadFrameLayout).performClick();
        Host.settle();
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    private static void fillProfile(View root) {
        // Fills the six text fields the submit check needs; the caller chooses when to submit.
        type(root, R.id.edit_fist_name, "Ann");
        type(root, R.id.edit_last_name, "Lee");
        type(root, R.id.edit_address, "1 Main St");
        type(root, R.id.edit_city, "Austin");
        type(root, R.id.edit_zip_code, "73301");
        type(root, R.id.edit_phone, "5550100");
    }

    /**
     * Finds the entry by its toString, the same text the spinner shows.
     */
    private static void select(Spinner spinner, String name) {
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            if (name.equals(spinner.getAdapter().getItem(i).toString())) {
                spinner.setSelection(i);
                // Running the looper lets the selection listener act, for example showing the
                // state list after a country.
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        // An absent entry fails the test and names the entry that was missing.
        throw new AssertionError("no " + name);
    }

    /** The drawer's tab (0 create account, 1 sign in) as a user taps it; returns its form. */
    private static View tab(DrawerActivity activity, int index) throws Exception {
        ((TabWidget) activity.findViewById(android.R.id.tabs)).getChildTabViewAt(index).performClick();
        // The settle lets the tap's fragment switch finish before the form is looked up.
        Host.settle();
        Fragment form = activity.getMenuFragment().getChildFragmentManager()
                .findFragmentByTag(index == 0 ? "create_account" : "sign_in");
        return form.getView();
    }

    private static String tabTitle(DrawerActivity activity, int index) {
        // Reads the title text inside the tab's indicator view.
        return text(((TabWidget) activity.findViewById(android.R.id.tabs)).getChildTabViewAt(index), R.id.tabTitleText);
    }

    private static MobileLightbox strip(FragmentActivity activity) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            // Looks one level down, in each top-level fragment's child manager, under the tag made
            // from MobileLightbox's canonical class name; the first match wins.
            Fragment strip = f.getChildFragmentManager().findFragmentByTag(MobileLightbox.class.getCanonicalName());
            if (strip != null) return (MobileLightbox) strip;
        }
        // No strip found fails the test.
        throw new AssertionError("no strip");
    }

    /** The dialog's Ok, as a tap (the dialog handles it on the main looper). */
    private static void click(AlertDialog dialog) {
        // BUTTON_POSITIVE is the dialog's Ok.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The first picture of a result grid. */
    private static View firstResult(Activity activity) {
        ListView grid = activity.findViewById(R.id.search_results_wrapper);
        // The grid has header views, so its adapter is a HeaderViewListAdapter wrapping the
        // ResultsAdapter.
        ResultsAdapter results = (ResultsAdapter) ((HeaderViewListAdapter) grid.getAdapter()).getWrappedAdapter();
        // Item 0 is a row; its first child holds the first picture's image view.
        return results.getItem(0).getRow().getChildAt(0).findViewById(R.id.image);
    }

    /** A live check showing its ok mark. */
    private static boolean isOk(View root, int id) {
        TextView check = root.findViewById(id);
        // Index 2 of getCompoundDrawables is the right-hand drawable, where the mark is shown.
        Drawable mark = check.getCompoundDrawables()[2];
        // Ok needs the check visible and its right drawable made from ic_correct; an error mark or
        // no mark gives false.
        return check.getVisibility() == View.VISIBLE && mark != null && shadowOf(mark).getCreatedFromResId() == R.drawable.ic_correct;
    }

    /** Lets time pass until the condition holds (the live checks wait for a pause in typing, then ask the stand-in). */
    private static void settleUntil(Callable<Boolean> done) throws Exception {
        // At most 10 settles, then it returns even if the condition still fails, so callers assert
        // afterwards.
        for (int i = 0; i < 10 && !done.call(); i++) Host.settle();
    }

    /** The user fills in the drawer's sign-in form and taps Sign in. */
    private static void signInOnTheDrawer(DrawerActivity activity, String user, String password) throws Exception {
        // Tab 1 is the sign-in form; the helper only fills and taps, and callers check the
        // outcome.
        View form = tab(activity, 1);
        type(form, R.id.username, user);
        type(form, R.id.password, password);
        form.findViewById(R.id.login).performClick();
        // The settle lets the sign-in request come back before callers check the session.
        Host.settle();
    }

    /**
     * setText fires the field's TextWatchers at once, which is what starts the live checks; no key
     * events or focus change are simulated.
     */
    private static void type(View root, int id, String text) {
        ((TextView) root.findViewById(id)).setText(text);
    }

    private static String text(View root, int id) {
        // Throws ClassCastException if the id names a view that is not a TextView.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Searches the whole window, so views in the drawer are found as well as the content.
     */
    private static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }
}

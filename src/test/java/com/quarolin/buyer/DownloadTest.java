/*
 * Drives the buyer app through Robolectric as a user would: signing in, opening picture details,
 * tapping download, answering dialogs and using the downloads list. It then checks the account the
 * server keeps, the files written to the public pictures folder, notifications and preferences.
 * The helpers set up accounts through Host and start screens with intents sent through a Parcel.
 * They wait with waitFor, which calls Host.settle up to 30 times. A PictureDownloaderService
 * download happens only when a test calls runDownloadService, which takes the services the app
 * started and runs each downloader start to completion. A test that expects no download asserts
 * that it ran zero times.
 */
package com.quarolin.buyer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.os.Environment;
import android.os.Parcel;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.quarolin.buyer.activity.DownloadsActivity;
import com.quarolin.buyer.activity.ImageDetailsActivity;
import com.quarolin.buyer.activity.ImageFreeDetailsActivity;
import com.quarolin.buyer.activity.MainActivity;
import com.quarolin.buyer.dialogs.AuthDialogFragment;
import com.quarolin.buyer.host.HostRunner;
import com.quarolin.buyer.picture.Picture;
import com.quarolin.buyer.picture.fragment.DownloadsFragment;
import com.quarolin.buyer.picture.service.PictureService;
import com.quarolin.buyer.service.PictureDownloaderService;
import com.quarolin.buyer.user.service.UserService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Buying and downloading as a user does it from image details, and the downloads screen. */
@RunWith(HostRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class DownloadTest {
    /**
     * Password that every account is created with through Host.signIn.
     */
    private static final String PASSWORD = "secret12";
    /**
     * Image ids the tests open. FREE and the CC0 ids go to ImageFreeDetailsActivity, and PAID and
     * the SUBSCRIPTION ids go to ImageDetailsActivity. Each _OTHER id is a second picture, so a
     * repeated flow runs on a fresh id.
     */
    private static final String FREE = "54120005", CC0 = "54120012", CC0_OTHER = "54120019", PAID = "54120001",
            SUBSCRIPTION = "54120006", SUBSCRIPTION_OTHER = "54120016";
    private Application app;
    /**
     * Set by runDownloadService to the parcelled intent of its latest run, so a test can read the
     * extras that run received.
     */
    private Intent lastServiceStart;

    @Before
    public void setUp() throws Exception {
        // Runs before each test, so every test starts from the application Host.prepare hands
        // back. Started services and activities are read from this object's shadow.
        app = Host.prepare();
    }

    // ---- helpers ----------------------------------------------------------------------------------------

    /** Signs in a new account; test code gives it credits and fills in its profile when asked. */
    private static String signIn(int credits, int subscriptions, boolean profile) throws Exception {
        // Host.signIn returns the user name, which later server lookups such as setCredits and
        // Host.account take as their key.
        String user = Host.signIn(PASSWORD);
        assertTrue(App.getInstance().getUserSession().isLoggedIn());
        // Credits are set only when one of the counts is positive, so signIn(0, 0, …) leaves the
        // account as it was created.
        if (credits > 0 || subscriptions > 0) Host.server().setCredits(user, credits, subscriptions);
        // The profile is saved through the app's own UserService. Callers passing false leave it
        // incomplete, so a free download asks for it.
        if (profile) {
            HashMap<String, Object> fields = new HashMap<>();
            fields.put("Name", "Ann Lee"); fields.put("City", "Springfield"); fields.put("Address", "1 Main St");
            fields.put("ZipCode", "12345"); fields.put("Phone", "5550100"); fields.put("CountryId", "13");
            assertTrue(UserService.getInstance().updateAccountInfo(fields, null).isSuccess());
        }
        // GetUserEvent makes the app reload the user. The wait then needs both the session's
        // credits, compared as text (100 must read "100"), and its profile flag to match what was
        // set, so no test starts against a stale session.
        App.getInstance().getBus().post(new UserService.GetUserEvent(false));
        waitFor(() -> String.valueOf(credits).equals(App.getInstance().getUserSession().getUser().getCredits())
                && App.getInstance().getUserSession().isProfileUpdated() == profile);
        return user;
    }

    /** Lets time pass (see Host.settle) until the condition holds, as a user waits for the screen. */
    private static void waitFor(java.util.function.BooleanSupplier condition) throws Exception {
        // The condition is checked before each settle, so one that is already true costs no time.
        // After 30 settles, the final assertTrue fails the test instead of looping on.
        for (int i = 0; i < 30 && !condition.getAsBoolean(); i++) Host.settle();
        assertTrue(condition.getAsBoolean());
    }

    /** The intent as the system hands it over: written to a parcel and read back. */
    private static Intent parcelled(Intent intent) {
        // Writing and reading back runs the Picture extras through their Parcelable code, so
        // screens get objects rebuilt from the parcel, as the system delivers them.
        Parcel p = Parcel.obtain();
        intent.writeToParcel(p, 0);
        // Rewinds the parcel so createFromParcel reads from the start rather than from past the
        // written data.
        p.setDataPosition(0);
        Intent copy = Intent.CREATOR.createFromParcel(p);
        // The parcel is recycled only after the copy has been built from it.
        p.recycle();
        return copy;
    }

    /** Opens a picture's details as a results list does. */
    private <T extends Activity> T open(Class<T> screen, String imageId) throws Exception {
        // A one-item list at position 0 is the shape the details screens read from the ImageIds
        // and ImageIdsPos extras.
        Picture picture = new Picture();
        picture.setImageId(imageId);
        ArrayList<Picture> pictures = new ArrayList<>();
        pictures.add(picture);
        Intent intent = new Intent(app, screen).putParcelableArrayListExtra("ImageIds", pictures).putExtra("ImageIdsPos", 0);
        return start(screen, intent);
    }

    /** Starts a screen and waits until it shows its picture's sizes or its first downloads. */
    private static <T extends Activity> T start(Class<T> screen, Intent intent) throws Exception {
        // setup() creates, starts and resumes the screen. The wait then picks its check by layout:
        // a screen with downloads_listView waits for at least one row, and any other screen waits
        // for non-empty tvResolution text.
        T activity = Robolectric.buildActivity(screen, parcelled(intent)).setup().get();
        waitFor(() -> {
            ListView list = activity.findViewById(R.id.downloads_listView);
            TextView sizes = activity.findViewById(R.id.tvResolution);
            return list != null ? list.getAdapter() != null && list.getAdapter().getCount() > 0 : sizes != null && sizes.length() > 0;
        });
        // One more settle after the check lets work posted after the first rows or sizes finish
        // before the test taps anything.
        Host.settle();
        return activity;
    }

    private static String buttonText(Activity a) {
        return ((TextView) a.findViewById(R.id.downloadText)).getText().toString();
    }

    /** Runs the download service for each start the app made, as the system does; returns how many ran. */
    private int runDownloadService() throws Exception {
        int runs = 0;
        // Each getNextStartedService call removes the intent it returns. The loop therefore ends
        // once every start has been taken, including starts made while an earlier run was
        // settling.
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
            // Starts of any other service are dropped without running, and a start with no
            // component counts as another service.
            if (!PictureDownloaderService.class.getName().equals(next.getComponent() == null ? null : next.getComponent().getClassName())) continue;
            lastServiceStart = parcelled(next);
            PictureDownloaderService service = Robolectric.buildIntentService(PictureDownloaderService.class, lastServiceStart)
                    .create().startCommand(0, 1).get();
            waitFor(() -> shadowOf(service).isStoppedBySelf());   // its worker thread has handled the intent
            runs++;
            // Settling after each run lets the screen react to the finished download before the
            // next start is taken or the count is returned.
            Host.settle();
        }
        return runs;
    }

    /** The name the stand-in gives the file of the account's latest download of the picture. */
    private static String serverFileName(String user, String imageId) throws Exception {
        // Reads the last entry of PreviousDownloads, which these tests treat as the latest one.
        JSONArray downloads = Host.account(user).getJSONArray("PreviousDownloads");
        String url = downloads.getJSONObject(downloads.length() - 1).getString("RedownloadURL");
        assertTrue(url.contains(imageId));
        // The name is the text between the last '/' and the last '?', so a URL ending in
        // /abc.jpg?t=1 gives abc.jpg.
        return url.substring(url.lastIndexOf('/') + 1, url.lastIndexOf('?'));
    }

    private static File publicFolder() {
        // The app's download folder under the shared Pictures directory, where the tests look for
        // saved files.
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), App.DOWNLOAD_FOLDER_NAME);
    }

    private static byte[] httpGet(String url) throws Exception {
        // Any status other than 200 fails the test before the body is read. The stream is closed
        // by try-with-resources.
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        assertEquals(200, c.getResponseCode());
        try (InputStream in = c.getInputStream()) {
            return in.readAllBytes();
        }
    }

    private static <T> T find(FragmentManager fm, Class<T> cls) {
        for (Fragment f : fm.getFragments()) {
            // Searches depth first, into child fragment managers as well, and returns the first
            // match in fragment order, or null when there is none.
            T found = cls.isInstance(f) ? cls.cast(f) : find(f.getChildFragmentManager(), cls);
            if (found != null) return found;
        }
        return null;
    }

    /** Taps a dialog button; the dialog hands the tap on through the main looper, after the next frame. */
    private static void tap(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        // Idling the main looper for 100 ms runs the click the dialog posted, so the test sees its
        // effect when tap returns.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
    }

    private static AlertDialog latestAlert() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Fails unless the newest dialog is an AlertDialog that is still showing.
        assertTrue(d instanceof AlertDialog && d.isShowing());
        return (AlertDialog) d;
    }

    // ---- free download ----------------------------------------------------------------------------------

    @Test
    public void freeDownloadCompletesProfileSavesServerFileAndNotificationOpensIt() throws Exception {
        // No profile is filled in, so the first tap leads to the profile form rather than to a
        // download.
        String user = signIn(0, 0, false);
        ImageFreeDetailsActivity a = open(ImageFreeDetailsActivity.class, FREE);
        assertEquals("Download", buttonText(a));
        a.findViewById(R.id.downloadFrameLayout).performClick();
        // The incomplete profile comes first (once its country list is in); its empty fields are refused.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.edit_country) != null
                && ((Spinner) ShadowDialog.getLatestDialog().findViewById(R.id.edit_country)).getAdapter() != null);
        // The form's views are looked up through its window's decor view, which stays the same
        // while the form is filled in below.
        View form = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        form.findViewById(R.id.edit_submit_info_button).performClick();
        assertEquals(a.getString(R.string.error_profile_empty_fields), shadowOf(latestAlert()).getMessage());
        tap(latestAlert(), DialogInterface.BUTTON_POSITIVE);
        // The refused form starts no download.
        assertEquals(0, runDownloadService());
        int[] ids = {R.id.edit_fist_name, R.id.edit_last_name, R.id.edit_address, R.id.edit_city, R.id.edit_zip_code, R.id.edit_phone};
        String[] values = {"Ann", "Lee", "1 Main St", "Springfield", "12345", "5550100"};
        // Each id gets the value at the same index; for example, edit_city gets "Springfield".
        for (int i = 0; i < ids.length; i++) ((TextView) form.findViewById(ids[i])).setText(values[i]);
        form.findViewById(R.id.edit_submit_info_button).performClick();
        waitFor(() -> buttonText(a).equals(a.getString(R.string.download_image_downloading)));
        // The city read back from the server account shows the form was saved before the download
        // began.
        assertEquals("Springfield", Host.account(user).getString("City"));

        // Exactly one downloader start was made, and running it finishes the download and changes
        // the button text.
        assertEquals(1, runDownloadService());
        assertEquals(a.getString(R.string.download_image_image_downloaded), buttonText(a));
        String name = serverFileName(user, FREE);
        File file = new File(publicFolder(), name);
        // The bytes served at the redownload URL must match the saved file byte for byte.
        byte[] served = httpGet(Host.account(user).getJSONArray("PreviousDownloads").getJSONObject(0).getString("RedownloadURL"));
        assertArrayEquals(served, Files.readAllBytes(file.toPath()));
        // The free image's id is recorded in the purchases preference.
        assertTrue(App.getInstance().getPreferences().getPurchases().contains(FREE));

        // The completed notification opens the file through the FileProvider.
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is looked up by the image id parsed as an int.
        Notification n = shadowOf(nm).getNotification(Integer.parseInt(FREE));
        Intent view = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("image/jpeg", view.getType());
        // The URI is the provider authority, the pictures path and the file name found above.
        assertEquals(Uri.parse("content://com.quarolin.buy.provider/pictures/" + name), view.getData());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Querying with no projection must still give the file's name and a size equal to the
        // number of bytes served.
        try (Cursor c = app.getContentResolver().query(view.getData(), null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(name, c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(served.length, c.getLong(c.getColumnIndex(OpenableColumns.SIZE)));
        }
    }

    @Test
    public void signedOutDownloadAsksToSignIn() throws Exception {
        // There is no signIn here, so the tap opens an AuthDialogFragment, found anywhere in the
        // fragment tree, and no download starts.
        ImageFreeDetailsActivity a = open(ImageFreeDetailsActivity.class, FREE);
        a.findViewById(R.id.downloadFrameLayout).performClick();
        Host.settle();
        assertTrue(find(a.getSupportFragmentManager(), AuthDialogFragment.class).getDialog().isShowing());
        assertEquals(0, runDownloadService());
    }

    @Test
    public void cc0IsAcceptedOnceThenDownloads() throws Exception {
        // The profile is complete, so the only dialog is the CC0 confirmation.
        String user = signIn(0, 0, true);
        ImageFreeDetailsActivity a = open(ImageFreeDetailsActivity.class, CC0);
        a.findViewById(R.id.downloadFrameLayout).performClick();
        assertEquals(a.getString(R.string.cc0_confirmation), shadowOf(latestAlert()).getMessage());
        tap(latestAlert(), DialogInterface.BUTTON_NEGATIVE);
        // Declining records nothing and starts nothing, so the next tap asks again.
        assertFalse(App.getInstance().getPreferences().isCC0Accepted());
        assertEquals(0, runDownloadService());
        a.findViewById(R.id.downloadFrameLayout).performClick();
        tap(latestAlert(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(App.getInstance().getPreferences().isCC0Accepted());
        assertEquals(1, runDownloadService());
        assertTrue(new File(publicFolder(), serverFileName(user, CC0)).isFile());

        // The confirmation shown last, kept so any new dialog can be told apart from it.
        Dialog asked = ShadowDialog.getLatestDialog();
        ImageFreeDetailsActivity other = open(ImageFreeDetailsActivity.class, CC0_OTHER);
        other.findViewById(R.id.downloadFrameLayout).performClick();
        // Once CC0 is accepted, a second CC0 picture raises no confirmation: either no new dialog
        // appeared or the latest one is closed.
        assertTrue(ShadowDialog.getLatestDialog() == asked || !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(1, runDownloadService());
        assertTrue(new File(publicFolder(), serverFileName(user, CC0_OTHER)).isFile());
    }

    // ---- buying -----------------------------------------------------------------------------------------

    @Test
    public void enoughCreditsBuyDownloadAndMarkTheSizeBought() throws Exception {
        // With 100 credits and the size priced at 13, one purchase leaves 100 − 13 = 87.
        String user = signIn(100, 0, true);
        ImageDetailsActivity a = open(ImageDetailsActivity.class, PAID);
        assertEquals("13 credits", ((TextView) a.findViewById(R.id.tvPrice)).getText().toString());
        a.findViewById(R.id.downloadFrameLayout).performClick();
        assertEquals(1, runDownloadService());
        assertEquals(87, Host.account(user).getInt("Credits"));
        // The purchase is made at size L.
        assertEquals("L", Host.account(user).getJSONArray("PreviousDownloads").getJSONObject(0).getString("Size"));
        assertEquals(a.getString(R.string.download_image_image_downloaded), buttonText(a));
        assertTrue(new File(publicFolder(), serverFileName(user, PAID)).isFile());
        String purchases = App.getInstance().getPreferences().getPurchases();
        // The purchases preference is checked as text for the id and size pairs, and the stored
        // text is the failure message.
        assertTrue(purchases, purchases.contains("\"imageId\":\"" + PAID + "\"") && purchases.contains("\"Size\":\"L\""));
    }

    @Test
    public void downloadEndingWhileTheScreenIsAwayLetsTheNextTapDownload() throws Exception {
        signIn(100, 0, true);
        Picture picture = new Picture();
        picture.setImageId(PAID);
        ArrayList<Picture> pictures = new ArrayList<>();
        pictures.add(picture);
        // The controller is kept so the test can drive pause, stop, restart and resume itself.
        ActivityController<ImageDetailsActivity> a = Robolectric.buildActivity(ImageDetailsActivity.class, parcelled(
                new Intent(app, ImageDetailsActivity.class).putParcelableArrayListExtra("ImageIds", pictures).putExtra("ImageIdsPos", 0))).setup();
        ImageDetailsActivity shown = a.get();
        waitFor(() -> shown.findViewById(R.id.tvResolution) != null && ((TextView) shown.findViewById(R.id.tvResolution)).length() > 0);
        Host.settle();
        shown.findViewById(R.id.downloadFrameLayout).performClick();
        // the user leaves the screen and the download ends meanwhile
        a.pause().stop();
        // The download runs while the screen is stopped.
        assertEquals(1, runDownloadService());
        a.restart().resume();
        Host.settle();
        // On return the button reads Download, not an in-progress label, and the next tap starts
        // and finishes a second download.
        assertEquals("Download", buttonText(shown));
        shown.findViewById(R.id.downloadFrameLayout).performClick();
        assertEquals(1, runDownloadService());
        assertEquals(shown.getString(R.string.download_image_image_downloaded), buttonText(shown));
    }

    @Test
    public void tooFewCreditsOpenTheCreditsPageTheCodeBuilds() throws Exception {
        // No credits, so tapping buy leaves the app for a browser page.
        String user = signIn(0, 0, true);
        ImageDetailsActivity a = open(ImageDetailsActivity.class, PAID);
        a.findViewById(R.id.downloadFrameLayout).performClick();
        Intent browser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        Uri uri = browser.getData();
        // The browser URL is the login page (resolved through App.serverUrl), carrying the session
        // token and, as RedirectUrl, the credits page.
        assertEquals(App.serverUrl("https://www.imagestore.example/api/login.php"), uri.buildUpon().clearQuery().build().toString());
        assertEquals(App.getInstance().getUserSession().getToken(), uri.getQueryParameter("AuthToken"));
        Uri page = Uri.parse(uri.getQueryParameter("RedirectUrl"));
        assertEquals(App.serverUrl("https://www.photostock.example/credits"), page.buildUpon().clearQuery().build().toString());
        // The credits case passes fcr "2", while the subscriptions case below passes "1".
        assertEquals("2", page.getQueryParameter("fcr"));
        assertEquals("1", page.getQueryParameter("android"));
        // The built URL must serve a page with this text, and the account gains no download.
        assertTrue(new String(httpGet(uri.toString()), "UTF-8").contains("Credits and subscriptions are sold"));
        assertEquals(0, runDownloadService());
        assertEquals(0, Host.account(user).getJSONArray("PreviousDownloads").length());
    }

    @Test
    public void subscriptionDownloadThenNoneLeftOpensTheSubscriptionsPage() throws Exception {
        // One subscription and no credits.
        String user = signIn(0, 1, true);
        ImageDetailsActivity a = open(ImageDetailsActivity.class, SUBSCRIPTION);
        a.findViewById(R.id.downloadFrameLayout).performClick();
        assertEquals(1, runDownloadService());
        // The download uses the one subscription, leaving 0 on the server.
        assertEquals(0, Host.account(user).getInt("Subscriptions"));
        assertTrue(new File(publicFolder(), serverFileName(user, SUBSCRIPTION)).isFile());
        // The session must also show 0 before the next picture opens, so the second tap decides on
        // the updated count.
        waitFor(() -> "0".equals(App.getInstance().getUserSession().getUser().getSubscriptions()));

        ImageDetailsActivity next = open(ImageDetailsActivity.class, SUBSCRIPTION_OTHER);
        next.findViewById(R.id.downloadFrameLayout).performClick();
        // With no subscription left, the tap opens the browser instead, and its RedirectUrl
        // carries fcr "1".
        Uri page = Uri.parse(shadowOf(next).getNextStartedActivity().getData().getQueryParameter("RedirectUrl"));
        assertEquals("1", page.getQueryParameter("fcr"));
        assertEquals(0, runDownloadService());
    }

    @Test
    public void standInRefusalShowsItsMessageAndResetsTheButton() throws Exception {
        String user = signIn(100, 0, true);
        ImageDetailsActivity a = open(ImageDetailsActivity.class, PAID);
        Host.server().setCredits(user, 5, 0);   // spent on the website meanwhile; the app still shows 100
        a.findViewById(R.id.downloadFrameLayout).performClick();
        // The server refuses at purchase time, so the service runs once yet writes nothing.
        assertEquals(1, runDownloadService());
        // buy_error is formatted with the image id and the server's reason: 13 credits needed
        // against 5 held.
        assertEquals(a.getString(R.string.buy_error, PAID, "Not enough credits: this size costs 13 credits, you have 5"),
                ShadowToast.getTextOfLatestToast());
        assertEquals("Download", buttonText(a));
        assertEquals(5, Host.account(user).getInt("Credits"));
        String[] files = publicFolder().list();
        // A folder that does not exist, where list returns null, also counts as empty.
        assertTrue(files == null || files.length == 0);
    }

    // ---- low disk space ---------------------------------------------------------------------------------

    @Test
    public void lowDiskSpaceAsksToContinueThenReportsTheError() throws Exception {
        String user = signIn(0, 0, true);
        ImageFreeDetailsActivity a = open(ImageFreeDetailsActivity.class, FREE);
        HostRunner.freeSpace = 150L * 1024 * 1024;   // a nearly full device: less than the 200 MiB margin
        a.findViewById(R.id.downloadFrameLayout).performClick();
        // The first run stops at the space check and asks whether to continue.
        assertEquals(1, runDownloadService());
        AlertDialog ask = latestAlert();
        assertEquals(a.getString(R.string.not_enough_disk_space_continuable), shadowOf(ask).getMessage());
        // Continuing starts the service again, and the started intent carries
        // EXTRA_IGNORE_DISK_SPACE set to true.
        tap(ask, DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, runDownloadService());
        assertTrue(lastServiceStart.getBooleanExtra(PictureDownloaderService.EXTRA_IGNORE_DISK_SPACE, false));
        // The second run still fails and shows a separate alert with the not_enough_disk_space
        // message, and no download is recorded.
        AlertDialog error = latestAlert();
        assertTrue(error != ask);
        assertEquals(a.getString(R.string.not_enough_disk_space), shadowOf(error).getMessage());
        assertEquals(0, Host.account(user).getJSONArray("PreviousDownloads").length());
    }

    // ---- downloads screen -------------------------------------------------------------------------------

    /** Downloads pictures through the app's own API calls (paid ones at size XS). */
    private static void download(String... imageIds) {
        // Tries the free call first, then paid at XS under RF, then under ED, stopping at the
        // first success. An id that none accepts fails with the id as the message.
        PictureService service = PictureService.getInstance(App.getInstance(), App.getInstance().getBus());
        for (String id : imageIds) {
            boolean ok = service.downloadFreeImage(id).isSuccess() || service.downloadPaidImage(id, "XS", "RF").isSuccess()
                    || service.downloadPaidImage(id, "XS", "ED").isSuccess();
            assertTrue(id, ok);
        }
    }

    private DownloadsActivity openDownloadsFromDrawer() throws Exception {
        // The drawer's downloads item must be visible before it is tapped. The intent it starts
        // then goes through start, which waits for the first row.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.settle();
        assertEquals(View.VISIBLE, main.findViewById(R.id.drawer_item_downloads).getVisibility());
        main.findViewById(R.id.drawer_item_downloads).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(DownloadsActivity.class.getName(), intent.getComponent().getClassName());
        return start(DownloadsActivity.class, intent);
    }

    @Test
    public void downloadsScreenShowsRowsDownloadsAgainAndOpensDetailsInDownloadsMode() throws Exception {
        // The profile is left incomplete, yet the downloads screen and download again work without
        // asking for it.
        String user = signIn(100, 0, false);
        download(FREE, PAID);
        DownloadsActivity a = openDownloadsFromDrawer();
        ListView list = a.findViewById(R.id.downloads_listView);
        // The two setup downloads give two rows. Row 0 is checked for its title, today's date,
        // size XS, a preview and the download_again label.
        assertEquals(2, list.getAdapter().getCount());
        View row = list.getChildAt(0);
        assertEquals("Mountain lake at dawn", ((TextView) row.findViewById(R.id.tvTitle)).getText().toString());
        assertEquals(new SimpleDateFormat("MM/dd/yyyy").format(new Date()), ((TextView) row.findViewById(R.id.tvDate)).getText().toString());
        assertEquals("XS", ((TextView) row.findViewById(R.id.tvResolution)).getText().toString());
        assertNotNull(row.findViewById(R.id.imgPreview));
        assertEquals(a.getString(R.string.download_again), ((TextView) row.findViewById(R.id.tvDownload)).getText().toString());

        row.findViewById(R.id.rlDownload).performClick();
        // While the file is fetched the label reads Downloading..., and it returns to
        // download_again when the fetch is done.
        assertEquals("Downloading...", ((TextView) row.findViewById(R.id.tvDownload)).getText().toString());
        TextView state = row.findViewById(R.id.tvDownload);
        waitFor(() -> state.getText().toString().equals(a.getString(R.string.download_again)));
        assertTrue(new File(publicFolder(), serverFileName(user, PAID)).isFile());
        assertEquals(a.getString(R.string.download_again), ((TextView) row.findViewById(R.id.tvDownload)).getText().toString());
        assertEquals(0, runDownloadService());   // downloaded again straight from the URL, not bought again
        // The two setup downloads cost 2 credits in total, and downloading again spends nothing
        // more.
        assertEquals(100 - 2, Host.account(user).getInt("Credits"));

        row.findViewById(R.id.imgPreview).performClick();
        // Tapping the preview opens details in downloads mode. The extras carry the picture list
        // and its position, and the details button then reads download_again.
        Intent details = shadowOf(a).getNextStartedActivity();
        assertEquals(ImageDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertTrue(details.getBooleanExtra("FromDownloadsFragment", false));
        assertTrue(details.getBooleanExtra("ShowNonTabbedView", false));
        assertEquals(a.getString(R.string.download_again), details.getStringExtra("DefaultDownloadButtonText"));
        ArrayList<Picture> pictures = details.getParcelableArrayListExtra("ImageIds");
        assertEquals(PAID, pictures.get(details.getIntExtra("ImageIdsPos", -1)).getImageId());
        assertEquals(a.getString(R.string.download_again), buttonText(start(ImageDetailsActivity.class, details)));
    }

    @Test
    public void downloadingAgainWritesANumberedCopyAndTheNotificationOpensIt() throws Exception {
        String user = signIn(100, 0, false);
        download(PAID);
        DownloadsActivity a = openDownloadsFromDrawer();
        // the list's one row is also its last visible row
        View row = ((ListView) a.findViewById(R.id.downloads_listView)).getChildAt(0);
        TextView state = row.findViewById(R.id.tvDownload);
        // The first tap writes the server's file name. The second tap finds that file present and
        // writes a copy with (1) before the extension, so abc.jpg becomes abc(1).jpg.
        String name = serverFileName(user, PAID);
        String copy = name.substring(0, name.lastIndexOf('.')) + "(1)" + name.substring(name.lastIndexOf('.'));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Each pass taps the same row. The notification under the image's id must then open the
        // file just written, so after the second tap it points at the copy.
        for (String written : new String[] {name, copy}) {
            row.findViewById(R.id.rlDownload).performClick();
            waitFor(() -> state.getText().toString().equals(a.getString(R.string.download_again)));
            assertTrue(written, new File(publicFolder(), written).isFile());
            Notification n = shadowOf(nm).getNotification(Integer.parseInt(PAID));
            assertEquals(written, shadowOf(n.contentIntent).getSavedIntent().getData().getLastPathSegment());
        }
    }

    @Test
    public void recreatedDownloadsScreenShowsOneList() throws Exception {
        signIn(100, 0, false);
        download(FREE);
        // Host.recreate rebuilds the activity, and counting DownloadsFragment instances afterwards
        // checks that the list is not added twice.
        ActivityController<DownloadsActivity> c = Robolectric.buildActivity(DownloadsActivity.class,
                new Intent(app, DownloadsActivity.class)).setup();
        Host.settle();
        int lists = 0;
        for (Fragment f : Host.recreate(c).get().getSupportFragmentManager().getFragments()) {
            if (f instanceof DownloadsFragment) lists++;
        }
        assertEquals(1, lists);
    }

    @Test
    public void downloadsScreenPagesAndShowsExpiredRows() throws Exception {
        String user = signIn(10000, 100, false);
        // The two first downloads are backdated by 400 through Host.server. The 39 made after
        // (54120004 to 54120042) stay current, giving 41 rows in all.
        download("54120002", "54120003");
        Host.server().backdateDownloads(user, 400);
        for (int i = 4; i <= 42; i++) download(String.valueOf(54120000 + i));
        DownloadsActivity a = openDownloadsFromDrawer();
        ListView list = a.findViewById(R.id.downloads_listView);
        // The first page holds 40 rows. Selecting the last row loads the next page with the 41st
        // row, and selecting that row adds no more.
        assertEquals(40, list.getAdapter().getCount());
        list.setSelection(39);
        waitFor(() -> list.getAdapter().getCount() == 41);
        list.setSelection(40);
        Host.settle();
        assertEquals(41, list.getAdapter().getCount());

        // Row 40, the oldest, shows as expired. Its download area has no click listener, and its
        // preview opens details without the non-tabbed view or a default button text.
        View expired = list.getAdapter().getView(40, null, list);
        assertEquals("Alpine meadow with wildflowers", ((TextView) expired.findViewById(R.id.tvTitle)).getText().toString());
        assertEquals(a.getString(R.string.download_expired), ((TextView) expired.findViewById(R.id.tvDownload)).getText().toString());
        assertFalse(expired.findViewById(R.id.rlDownload).hasOnClickListeners());
        expired.findViewById(R.id.imgPreview).performClick();
        Intent details = shadowOf(a).getNextStartedActivity();
        assertFalse(details.getBooleanExtra("ShowNonTabbedView", true));
        assertNull(details.getStringExtra("DefaultDownloadButtonText"));
    }

    private static String rowImageId(ListView list, int position) {
        // Rows are Picture.Redownload items, and the image id comes from each row's parent
        // picture.
        return ((Picture.Redownload) list.getAdapter().getItem(position)).getParent().getImageId();
    }

    @Test
    public void pullingAListThatStartsAtPageOneThenPagingShowsEachRowOnce() throws Exception {
        signIn(10000, 100, false);
        // 41 downloads: one page of 40 and one more row.
        for (int i = 2; i <= 42; i++) download(String.valueOf(54120000 + i));
        DownloadsActivity a = openDownloadsFromDrawer();
        ListView list = a.findViewById(R.id.downloads_listView);
        assertEquals(40, list.getAdapter().getCount());
        Host.pull(a.findViewById(R.id.swipeContainer));   // nothing lies before page 1
        Host.settle();
        list.setSelection(39);
        // After the pull, scrolling to the last row must add the 41st row once. The set of ids
        // shows that no row is repeated.
        waitFor(() -> list.getAdapter().getCount() > 40);
        Host.settle();
        HashSet<String> shown = new HashSet<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) shown.add(rowImageId(list, i));
        assertEquals(41, list.getAdapter().getCount());
        assertEquals(41, shown.size());
    }

    @Test
    public void pulledAtOnceAnOffsetListShowsEachRowOnceAndARowsButtonDownloadsThatRowsPicture() throws Exception {
        signIn(10000, 100, false);
        for (int i = 2; i <= 42; i++) download(String.valueOf(54120000 + i));
        // opened at offset 40, the server answers once the user has pulled while page 2 (the oldest
        // download alone) loads; shown at the top, it brings page 1
        CountDownLatch answer = Host.holdReplies();
        DownloadsActivity a = Robolectric.buildActivity(DownloadsActivity.class,
                new Intent(app, DownloadsActivity.class).putExtra("Offset", "40")).setup().get();
        Host.pull(a.findViewById(R.id.swipeContainer));
        answer.countDown();
        // The top row is selected on every check, so the loaded pages arrive while the list is at
        // its start.
        ListView list = a.findViewById(R.id.downloads_listView);
        waitFor(() -> {
            list.setSelection(0);   // the user keeps to the top of the list
            return list.getAdapter().getCount() >= 41;
        });
        Host.settle();
        HashSet<String> shown = new HashSet<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) shown.add(rowImageId(list, i));
        // Both pages together must give 41 distinct rows, with the newest, 54120042, at the top.
        assertEquals(41, list.getAdapter().getCount());
        assertEquals(41, shown.size());
        String first = rowImageId(list, 0);
        assertEquals("54120042", first);
        // Tapping the top row's download area writes exactly one file, whose name contains that
        // row's image id.
        list.getAdapter().getView(0, null, list).findViewById(R.id.rlDownload).performClick();
        waitFor(() -> publicFolder().list() != null && publicFolder().list().length > 0);
        String[] files = publicFolder().list();
        assertEquals(1, files.length);
        assertTrue(files[0], files[0].contains(first));
    }

    @Test
    public void downloadsShowTheirDateWhenTheDeviceLanguageIsNotEnglish() throws Exception {
        Locale before = Locale.getDefault();
        // The default locale is switched here and restored in finally, so later tests keep the
        // locale they started with.
        Locale.setDefault(Locale.GERMANY);
        try {
            signIn(100, 0, false);
            download(FREE);
            DownloadsActivity a = openDownloadsFromDrawer();
            View row = ((ListView) a.findViewById(R.id.downloads_listView)).getChildAt(0);
            // The date still reads as month/day/year for today, the same as under an English
            // locale.
            assertEquals(new SimpleDateFormat("MM/dd/yyyy").format(new Date()), ((TextView) row.findViewById(R.id.tvDate)).getText().toString());
        } finally {
            Locale.setDefault(before);
        }
    }
}

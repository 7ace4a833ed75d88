/*
 * Exercises the app's background paths under Robolectric with a paused looper: push messages,
 * registering the device token on the server, the weekly login reminder and the daily wallpaper
 * worker. Each test performs the outside system's step itself. push builds FCMMessagingService and
 * calls onMessageReceived, newToken writes Firebase's token store by reflection, fireAlarm or
 * operation.send delivers the reminder, WorkManagerImpl.startWork runs due work, and setNetwork
 * with a broadcast acts as a connectivity change. Results are read from Robolectric shadows and
 * from the account JSON on the server, with Host.settle, often in bounded loops, between acting
 * and checking. setUp clears the wallpapers Host records, and tearDown closes the screens
 * HomeScreenTest started.
 */
package com.quarolin.buyer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import com.google.firebase.messaging.RemoteMessage;
import com.quarolin.buyer.activity.ImageDetailsActivity;
import com.quarolin.buyer.activity.MainActivity;
import com.quarolin.buyer.dialogs.WallpaperTypeDialogFragment;
import com.quarolin.buyer.host.HostRunner;
import com.quarolin.buyer.preferences.Preferences;
import com.quarolin.buyer.service.FCMMessagingService;
import com.quarolin.buyer.service.LoggedNotificationPublisher;
import com.quarolin.buyer.stub.StubApiServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The background jobs: push messages and the push token, the login reminder and the daily wallpaper. Where a host
 * cannot run here, the test does its part and no more: Firebase hands a message or a token to FCMMessagingService,
 * the alarm clock fires the scheduled broadcast, the job scheduler starts the due work, the system sends the
 * connectivity broadcast.
 */
@RunWith(HostRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class BackgroundTest {
    /**
     * One week in milliseconds (604,800,000), the delay from the first start to the login
     * reminder.
     */
    private static final long WEEK = 7L * 24 * 3600 * 1000;
    private Context app;

    @Before
    public void setUp() throws Exception {
        // The prepared app context, used for system services and broadcasts.
        app = Host.prepare();
        // Host.Wallpapers is reached statically, so what earlier tests set is cleared before each
        // test.
        Host.Wallpapers.shown.clear();
        Host.Wallpapers.count = 0;
    }

    @After
    public void tearDown() {
        HomeScreenTest.closeAll();
    }

    // ---- push messages and the token ---------------------------------------------------------------------------

    /** Firebase's part: it creates the manifest's messaging service and hands it the message. */
    private static void push(String... keyValues) throws InterruptedException {
        Bundle data = new Bundle();
        // The arguments are key, value pairs: push("E", "DL") builds the Bundle {E=DL}. An odd
        // number of arguments throws on the last key.
        for (int i = 0; i < keyValues.length; i += 2) data.putString(keyValues[i], keyValues[i + 1]);
        // A fresh service for each message, created through its lifecycle and then called
        // directly.
        Robolectric.buildService(FCMMessagingService.class).create().get().onMessageReceived(new RemoteMessage(data));
        Host.settle();
    }

    private static String clientId() {
        // The client id of the signed-in user, so it is only valid after signIn.
        return App.getInstance().getUserSession().getUser().getClientId();
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void announcementShowsItsNotificationWhichOpensItsLinkThroughTheWebSignIn() throws Exception {
        Host.signIn("secret1");
        // The message is addressed to this user's client id.
        push("E", "A2", "CI", clientId(), "M", "Spring sale: 20% off", "U", "https://www.photostock.example/sale");
        assertEquals(1, notifications().size());
        Notification n = notifications().get(0);
        assertEquals("Spring sale: 20% off", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The intent saved in the notification's PendingIntent is the one a tap would start.
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        // signed in, the link goes through the web sign-in with the user's token and comes back to the page
        Uri link = open.getData();
        // The link carries the user's auth token, and the page to return to goes in RedirectUrl.
        assertEquals(App.getInstance().getPreferences().getAuthToken(), link.getQueryParameter("AuthToken"));
        Uri page = Uri.parse(link.getQueryParameter("RedirectUrl"));
        assertEquals("/sale", page.getPath());
        // The page the user comes back to is marked with android=1.
        assertEquals("1", page.getQueryParameter("android"));
    }

    @Test
    public void messagesForAnotherClientWithoutClientIdOrWhileSignedOutAreDropped() throws Exception {
        // While signed out, the message is dropped even though it names a client id.
        push("E", "A2", "CI", "5001", "M", "signed out");
        Host.signIn("secret1");
        // clientId + 1000 cannot be this user's id.
        push("E", "A2", "CI", String.valueOf(Integer.parseInt(clientId()) + 1000), "M", "another client");
        push("E", "A2", "M", "no client id");
        // None of the three messages posts a notification.
        assertEquals(0, notifications().size());
    }

    @Test
    public void imageMessageFetchesThePictureAndItsNotificationOpensItsDetails() throws Exception {
        Host.signIn("secret1");
        push("E", "ID", "CI", clientId(), "II", "54120004", "M", "A picture for you");
        // The picture is fetched asynchronously, so this settles up to 5 times until a
        // notification appears.
        for (int i = 0; i < 5 && notifications().isEmpty(); i++) Host.settle();
        Notification n = notifications().get(0);
        assertEquals("A picture for you", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Bitmap picture = (Bitmap) n.extras.getParcelable(Notification.EXTRA_PICTURE);
        // A portrait bitmap shows that the big picture is the image's preview.
        assertTrue("the portrait preview, not the logo", picture.getHeight() > picture.getWidth());

        // it opens the details over the home screen
        Intent[] opens = shadowOf(n.contentIntent).getSavedIntents();
        assertEquals(MainActivity.class.getName(), opens[0].getComponent().getClassName());
        // Opened with ImageDetailsTest's helper, so the intent really starts the screen, which
        // shows the picture's title from the server.
        ImageDetailsActivity details = ImageDetailsTest.open(opens[1], ImageDetailsActivity.class);
        assertFalse(details.isFinishing());
        assertEquals("Red tulips close-up", details.mToolbarTitle.getText().toString());

        // a picture the server does not know shows nothing
        push("E", "ID", "CI", clientId(), "II", "99999999", "M", "missing");
        Host.settle();
        // The unknown id adds no notification, so the count stays at 1.
        assertEquals(1, notifications().size());
    }

    @Test
    public void sendLogsMessageUploadsTheLogFile() throws Exception {
        String user = Host.signIn("secret1");
        // The uploads are counted before the push, so the new one is the entry at index `before`.
        int before = Host.server().logUploads().size();
        push("E", "DL");
        for (int i = 0; i < 5 && Host.server().logUploads().size() == before; i++) Host.settle();
        StubApiServer.LogUpload upload = Host.server().logUploads().get(before);
        assertEquals("com.quarolin.buy.txt", upload.fileName);
        assertEquals(user, upload.fields.get("Username"));
        // The uploaded log contains the received message in the form the service logged it,
        // {E=DL}.
        assertTrue(new String(upload.file, "UTF-8").contains("Received notification: {E=DL}"));
    }

    /** The device list of the account on the stand-in, by device token. */
    private static JSONObject device(String user, String token) throws Exception {
        // Scans the account's Devices array; returns null when no entry has the token.
        JSONArray devices = Host.account(user).getJSONArray("Devices");
        for (int i = 0; i < devices.length(); i++) {
            if (token.equals(devices.getJSONObject(i).getString("DeviceToken"))) return devices.getJSONObject(i);
        }
        return null;
    }

    private static JSONObject awaitDevice(String user, String token, boolean present, int seconds) throws Exception {
        // Settles at most `seconds` times until the device's presence matches `present`, so
        // present=false waits for removal. The final lookup is returned either way, and callers
        // assert on it.
        for (int i = 0; i < seconds && (device(user, token) != null) != present; i++) Host.settle();
        return device(user, token);
    }

    /** Firebase's part: it keeps the token it got from its servers (in its own store), then tells the service. */
    private void newToken(String token, boolean tell) throws Exception {
        Class<?> store = Class.forName("com.google.firebase.messaging.Store");
        // getDeclaredConstructor with setAccessible reaches the constructor and method even if
        // they are not public.
        java.lang.reflect.Constructor<?> create = store.getDeclaredConstructor(Context.class);
        java.lang.reflect.Method save = store.getMethod("saveToken", String.class, String.class, String.class, String.class);
        create.setAccessible(true);
        save.setAccessible(true);
        // The token is saved under the sender id read from the app's resources.
        save.invoke(create.newInstance(app), "", app.getString(R.string.gcm_defaultSenderId), token, "1");
        // With tell false only the store changes, as when a token already existed before sign-in;
        // with true the service also receives onNewToken.
        if (tell) Robolectric.buildService(FCMMessagingService.class).create().get().onNewToken(token);
    }

    @Test
    public void signInAndANewTokenRegisterTheDeviceAndSignOutUnregistersIt() throws Exception {
        // The tokens differ between runs, so devices left on the account by earlier runs cannot
        // match; the second token is the first plus a suffix.
        String first = "fcm-" + System.nanoTime(), second = first + "b";
        // The token is stored without telling the service, so sign-in itself has to register it.
        newToken(first, false);
        String user = Host.signIn("secret1");
        assertNotNull(awaitDevice(user, first, true, 5));

        newToken(second, true);
        JSONObject device = awaitDevice(user, second, true, 5);
        // The registered device records the platform and app name the app sends.
        assertEquals("Android", device.getString("AppOS"));
        assertEquals("DTB", device.getString("AppName"));

        MainActivity home = HomeScreenTest.start();
        // Signing out from the drawer must remove the device from the server and clear the stored
        // push token.
        home.findViewById(R.id.drawer_item_sign_out).performClick();
        assertNull(awaitDevice(user, second, false, 5));
        assertNull(App.getInstance().getPreferences().getGcmAuthToken());
    }

    @Test
    public void registrationIsRetriedWhenTheServerRefuses() throws Exception {
        String user = Host.signIn("secret1");
        // Only the next RegisterDevice call is refused.
        Host.server().refuseNext("RegisterDevice");
        Robolectric.buildService(FCMMessagingService.class).create().get().onNewToken("fcm-retry");
        Host.settle();
        // After a single settle the refused attempt has registered nothing.
        assertNull(device(user, "fcm-retry"));
        // the next attempt comes 10 s later
        assertNotNull(awaitDevice(user, "fcm-retry", true, 12));
    }

    // ---- login reminder ----------------------------------------------------------------------------------------

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    @Test
    public void userWhoNeverSignedInIsRemindedAfterAWeekAndTheReminderOpensTheDrawerForSignIn() throws Exception {
        // Read before the first start, so the trigger should be now + WEEK, allowed to be off by
        // up to a minute.
        long now = System.currentTimeMillis();
        HomeScreenTest.start();
        // The first start of a user who never signed in schedules exactly one alarm.
        assertEquals(1, alarms().getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().getScheduledAlarms().get(0);
        assertTrue(Math.abs(alarm.getTriggerAtMs() - now - WEEK) < 60000);
        // The screens are closed first, so the reminder opens a new home screen below.
        HomeScreenTest.closeAll();

        // the alarm clock's part: the week has passed and it fires the broadcast
        alarms().fireAlarm(alarm);
        Host.settle();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The reminder is looked up by the publisher's tag and id.
        Notification n = shadowOf(nm).getNotification(LoggedNotificationPublisher.NOTIFICATION_LOGIN,
                LoggedNotificationPublisher.NOTIFICATION_LOGIN_ID);
        assertNotNull(n);
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        MainActivity home = HomeScreenTest.open(MainActivity.class, open);
        assertTrue(((DrawerLayout) home.findViewById(R.id.drawer_layout)).isDrawerOpen(Gravity.START));
        // opening the app takes the reminder away
        assertNull(shadowOf(nm).getNotification(LoggedNotificationPublisher.NOTIFICATION_LOGIN,
                LoggedNotificationPublisher.NOTIFICATION_LOGIN_ID));
    }

    @Test
    public void signingInStopsTheReminder() throws Exception {
        // Built here instead of with HomeScreenTest.start, and added to its started list so that
        // tearDown's closeAll still closes it.
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        HomeScreenTest.started.add(home);
        // The alarm from the first start, kept so it can be fired by hand after sign-in.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().getScheduledAlarms().get(0);
        Host.signIn("secret1");
        // Pause and resume let the screen see the signed-in state, which cancels the alarm.
        home.pause().resume();
        assertTrue(alarms().getScheduledAlarms().isEmpty());
        // a reminder already on its way shows nothing
        alarm.operation.send();
        Host.settle();
        assertTrue(notifications().isEmpty());
    }

    // ---- daily wallpaper ---------------------------------------------------------------------------------------

    private static List<WorkInfo> dailyWork() throws Exception {
        List<WorkInfo> live = new ArrayList<>();
        // Finished states (succeeded, failed, cancelled) are left out, so cancelled work counts as
        // gone; get() blocks until WorkManager answers.
        for (WorkInfo w : WorkManager.getInstance(App.getInstance()).getWorkInfosByTag("WALLPAPER_WORK").get()) {
            if (!w.getState().isFinished()) live.add(w);
        }
        return live;
    }

    private static Bitmap wallpaper(int which) {
        // Keyed by WallpaperManager flag; null when nothing was set on that screen.
        return Host.Wallpapers.shown.get(which);
    }

    private static Preferences prefs() {
        return App.getInstance().getPreferences();
    }

    @Test
    public void choosingTheHomeScreenSchedulesTheDailyWorkerAndSetsTheDaysPortraitImage() throws Exception {
        MainActivity home = HomeScreenTest.start();
        // the first start asks whether to change the wallpaper daily
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.settle();
        // The choice dialog is found by the tag of its canonical class name.
        DialogFragment type = (DialogFragment) home.getSupportFragmentManager()
                .findFragmentByTag(WallpaperTypeDialogFragment.class.getCanonicalName());
        type.getDialog().findViewById(R.id.option_home).performClick();
        type.getDialog().findViewById(R.id.btn_submit).performClick();
        // Setting the wallpaper is asynchronous, so this settles up to 5 times until the home
        // screen has one.
        for (int i = 0; i < 5 && wallpaper(WallpaperManager.FLAG_SYSTEM) == null; i++) Host.settle();

        assertEquals(1, dailyWork().size());
        // The single unfinished work item waits as ENQUEUED after its first run.
        assertEquals(WorkInfo.State.ENQUEUED, dailyWork().get(0).getState());
        Bitmap set = wallpaper(WallpaperManager.FLAG_SYSTEM);
        assertTrue("portrait screen, portrait image", set.getHeight() > set.getWidth());
        // Only the home screen was chosen, so the lock screen stays unset.
        assertNull(wallpaper(WallpaperManager.FLAG_LOCK));
        assertTrue(prefs().isWallpaperUpdateSuccess());

        // turning it off in the drawer cancels the worker
        home.findViewById(R.id.drawer_wallpaper_checkbox).performClick();
        Host.settle();
        assertTrue(dailyWork().isEmpty());
    }

    @Test
    public void turningTheDailyWallpaperOffAndOnAgainSchedulesTheWorkerAgain() throws Exception {
        MainActivity home = HomeScreenTest.start();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Two rounds: once the checkbox is turned on again, the choice dialog must come back and a
        // new worker must be scheduled.
        for (int round = 0; round < 2; round++) {
            Host.settle();
            DialogFragment type = (DialogFragment) home.getSupportFragmentManager()
                    .findFragmentByTag(WallpaperTypeDialogFragment.class.getCanonicalName());
            type.getDialog().findViewById(R.id.option_home).performClick();
            type.getDialog().findViewById(R.id.btn_submit).performClick();
            Host.settle();
            assertEquals("round " + round, 1, dailyWork().size());
            // off in the drawer, then on again: the screens are asked for once more
            home.findViewById(R.id.drawer_wallpaper_checkbox).performClick();
            Host.settle();
            assertTrue(dailyWork().isEmpty());
            home.findViewById(R.id.drawer_wallpaper_checkbox).performClick();
        }
    }

    @Test
    @Config(qualifiers = "w891dp-h411dp-xxhdpi")
    public void dueWorkerSetsTheLandscapeImageOnBothScreensOncePerDay() throws Exception {
        // home_lock sets both screens.
        prefs().setWallpaperType("home_lock");
        // offline, the first resync (here on a push message) schedules the worker and sets nothing
        setNetwork(false);
        push("E", "A2");
        setNetwork(true);

        // the job scheduler's part: the work is due, the network is back, and it starts the work
        WorkInfo work = dailyWork().get(0);
        // Starts the work by its id directly, which does not wait for the work's constraints or
        // delay.
        WorkManagerImpl.getInstance(app).startWork(work.getId().toString());
        for (int i = 0; i < 5 && wallpaper(WallpaperManager.FLAG_LOCK) == null; i++) Host.settle();
        Bitmap lock = wallpaper(WallpaperManager.FLAG_LOCK);
        assertTrue("landscape screen, landscape image", lock.getWidth() > lock.getHeight());
        assertNotNull(wallpaper(WallpaperManager.FLAG_SYSTEM));
        assertTrue(prefs().isWallpaperUpdateSuccess());

        // later the same day nothing is set again
        assertEquals(1, Host.Wallpapers.count);
        push("E", "A2");
        Host.settle();
        // A second resync on the same day sets nothing, so the count stays at 1.
        assertEquals(1, Host.Wallpapers.count);
    }

    private void setNetwork(boolean on) {
        // Only the shadow's active network changes and no broadcast is sent; tests that need the
        // app to react send CONNECTIVITY_ACTION themselves.
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(on ? NetworkInfo.DetailedState.CONNECTED
                : NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                on ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
    }

    @Test
    public void reconnectingTheNetworkResyncsTheWallpaper() throws Exception {
        // lock sets only the lock screen.
        prefs().setWallpaperType("lock");
        setNetwork(false);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Host.settle();
        assertNull(wallpaper(WallpaperManager.FLAG_LOCK));
        // Resyncing while offline sets nothing and stores a failed update.
        assertFalse(prefs().isWallpaperUpdateSuccess());

        setNetwork(true);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        for (int i = 0; i < 5 && wallpaper(WallpaperManager.FLAG_LOCK) == null; i++) Host.settle();
        assertNotNull(wallpaper(WallpaperManager.FLAG_LOCK));
        assertNull(wallpaper(WallpaperManager.FLAG_SYSTEM));
        assertTrue(prefs().isWallpaperUpdateSuccess());
        // Reconnecting also leaves exactly one daily worker scheduled.
        assertEquals(1, dailyWork().size());
    }
}

package com.quarolin.buyer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quarolin.buyer.activity.ImageDetailsActivity;
import com.quarolin.buyer.activity.ImageFreeDetailsActivity;
import com.quarolin.buyer.host.HostRunner;
import com.quarolin.buyer.picture.Picture;
import com.quarolin.buyer.service.PictureDownloaderService;
import com.quarolin.buyer.user.service.UserService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

@RunWith(HostRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class DownloadTest {
    private static int counter;
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = Host.prepare();
        org.robolectric.shadows.ShadowLog.stream = System.out;
    }

    static String signIn() throws Exception {
        String user = "buyer" + System.nanoTime() % 100000000 + (counter++);//unused
        Host.server().createAccount(user, "secret12", user + "@mail.example");
        App.getInstance().getBus().post(new UserService.UserLoginEvent(user, "secret12", false));
        for (int i = 0; i < 10 && !App.getInstance().getUserSession().isLoggedIn(); i++) Host.settle();
        assertTrue(App.getInstance().getUserSession().isLoggedIn());
        return user;
    }

    static <T extends ImageDetailsActivity> T open(Class<T> cls, String imageId) throws Exception {
        Picture p = new Picture();
        p.setImageId(imageId);
        ArrayList<Picture> list = new ArrayList<>();
        list.add(p);
        Intent i = new Intent(RuntimeEnvironmentHolder.app(), cls);
        i.putParcelableArrayListExtra("ImageIds", list);
        i.putExtra("ImageIdsPos", 0);
        T a = Robolectric.buildActivity(cls, parcelled(i)).setup().get();
        Host.settle();
        Host.settle();
        return a;
    }

    /** The intent as the system hands it over: written to a parcel and read back. */
    static Intent parcelled(Intent intent) {
        android.os.Parcel p = android.os.Parcel.obtain();
        intent.writeToParcel(p, 0);
        p.setDataPosition(0);
        Intent copy = Intent.CREATOR.createFromParcel(p);
        p.recycle();
        return copy;
    }

    static class RuntimeEnvironmentHolder {
        static Application app() { return org.robolectric.RuntimeEnvironment.getApplication(); }
    }

    /** Runs the download service for each start the app made, as the system does (the intent crosses a parcel). */
    void runServices() throws Exception {
        Intent next;
        while ((next = shadowOf(app).getNextStartedService()) != null) {
            if (next.getComponent() == null || !next.getComponent().getClassName().equals(PictureDownloaderService.class.getName())) continue;
            Robolectric.buildIntentService(PictureDownloaderService.class, parcelled(next)).create().startCommand(0, 1);
            Host.settle();
        }
    }

    static void dump(View v, String indent, StringBuilder out) {
        out.append(indent).append(v.getClass().getSimpleName()).append(' ')
                .append(v.getId() > 0 ? v.getResources().getResourceEntryName(v.getId()) : "-")
                .append(" vis=").append(v.getVisibility()).append(" en=").append(v.isEnabled());
        if (v instanceof TextView) out.append(" '").append(((TextView) v).getText()).append('\'');
        out.append('\n');
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), indent + "  ", out);
    }

    /** The stand-in's view of the account (its Gson lives outside the sandbox, so it crosses as text). */
    static org.json.JSONObject account(String user) throws Exception {
        Object o = Host.server().getClass().getMethod("account", String.class).invoke(Host.server(), user);
        return new org.json.JSONObject(o.toString());
    }

    static void type(View root, int id, String text) {
        ((TextView) root.findViewById(id)).setText(text);
    }

    @Test
    public void explore() throws Exception {
        String user = Host.signIn("secret12");
        ImageFreeDetailsActivity a = open(ImageFreeDetailsActivity.class, "54120005");
        View btn = a.findViewById(R.id.downloadFrameLayout);
        System.out.println("BTN TEXT " + ((TextView) a.findViewById(R.id.downloadText)).getText());
        btn.performClick();
        Host.settle();
        android.app.Dialog d = ShadowDialog.getLatestDialog();
        System.out.println("DIALOG " + d);
        View root = d.getWindow().getDecorView();
        root.findViewById(R.id.edit_submit_info_button).performClick();
        Host.settle();
        System.out.println("ERR DIALOG " + ShadowDialog.getLatestDialog() + " " + shadowOf(ShadowDialog.getLatestDialog()));
        android.app.AlertDialog err = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        System.out.println("ERR MSG " + shadowOf(err).getMessage());
        err.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        type(root, R.id.edit_fist_name, "Ann");
        type(root, R.id.edit_last_name, "Lee");
        type(root, R.id.edit_address, "1 Main St");
        type(root, R.id.edit_city, "Springfield");
        type(root, R.id.edit_zip_code, "12345");
        type(root, R.id.edit_phone, "5550100");
        root.findViewById(R.id.edit_submit_info_button).performClick();
        Host.settle();
        System.out.println("ACCOUNT " + account(user));
        System.out.println("BTN TEXT " + ((TextView) a.findViewById(R.id.downloadText)).getText());
        runServices();
        for (int i = 0; i < 8; i++) Host.settle();
        System.out.println("FOLDER " + App.getInstance().getPublicDownloadFolder() + " " + App.getInstance().getPublicDownloadFolder().exists() + " ext=" + android.os.Environment.getExternalStorageDirectory() + " " + android.os.Environment.getExternalStorageState());
        System.out.println("BTN TEXT " + ((TextView) a.findViewById(R.id.downloadText)).getText());
        System.out.println("ACCOUNT " + account(user));
        java.io.File dir = new java.io.File(android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_PICTURES), "Dreamstime");
        System.out.println("FILES " + java.util.Arrays.toString(dir.list()));
        System.out.println("NOTIF " + shadowOf((android.app.NotificationManager) app.getSystemService(android.content.Context.NOTIFICATION_SERVICE)).getAllNotifications());
        System.out.println("FREE " + com.quarolin.buyer.utils.DiskUtils.getFreeSpace());
    }
}

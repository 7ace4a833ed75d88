package com.quarolin.buyer;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import com.quarolin.buyer.host.HostRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

/**
 * Not a test: the program's start, as a device starts it. The manifest's App is created, then
 * Host does the host's part (stand-in server, permissions, content providers) and the launcher
 * activity is started; prints what the screen shows and writes a screenshot. The name does not end
 * in Test, so a plain `mvn test` skips it; run it with
 *   mvn -q test -Dtest=LaunchApp -Dsurefire.failIfNoSpecifiedTests=false [-Dlaunch.png=path]
 */
@RunWith(HostRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class LaunchApp {

    @Test
    public void launch() throws Exception {
        android.app.Application app = Host.prepare();
        String pkg = app.getPackageName();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(pkg);
        ResolveInfo launcher = app.getPackageManager().resolveActivity(main, 0);
        String name = launcher.activityInfo.name;
        main.setClassName(pkg, name);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(name);
        Activity activity = Robolectric.buildActivity(cls, main).setup().get();
        // Time passes as on a device, which draws its frames meanwhile: the app's requests to the
        // stand-in come back, view animations run, and the showcase image switches in (15 s after start).
        for (int i = 0; i < 18; i++) {
            Host.settle();
            Screenshots.capture(activity);
        }
        File png = new File(System.getProperty("launch.png", "target/launch/" + cls.getSimpleName() + ".png"));
        Screenshots.write(Screenshots.capture(activity), png);
        System.out.println("Launched " + pkg + "/" + name + " against " + Host.server().baseUrl());
        StringBuilder texts = new StringBuilder();
        collectTexts(activity.getWindow().getDecorView(), texts);
        System.out.println("Visible texts: " + texts);
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }

    private static void collectTexts(View v, StringBuilder out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.append(out.length() > 0 ? " | " : "").append(((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collectTexts(((ViewGroup) v).getChildAt(i), out);
        }
    }
}

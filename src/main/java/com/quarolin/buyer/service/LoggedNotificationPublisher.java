/*
 * Broadcast receiver that reminds a user who has never logged in to join, by posting a
 * notification that opens MainActivity with the login drawer requested. onReceive reads the login
 * flag from preferences and, only when it is false, builds the notification through
 * createNotificationForLogIn and posts it under a fixed tag and id.
 */
package com.quarolin.buyer.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.quarolin.buyer.App;
import com.quarolin.buyer.R;
import com.quarolin.buyer.activity.MainActivity;

public class LoggedNotificationPublisher extends BroadcastReceiver {
    public static final String NOTIFICATION_LOGIN = "notif_login";
    /**
     * Tag and id together identify the notification, so each post replaces the previous one and
     * the same pair can cancel it.
     */
    public static final int NOTIFICATION_LOGIN_ID = 5625;

    @Override
    public void onReceive(Context context, Intent intent) {
        if ( !App.getInstance().getPreferences().wasUserLoggedIn()) {
            NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            Notification loggedOutNotification = createNotificationForLogIn(context);
            notificationManager.notify(NOTIFICATION_LOGIN, NOTIFICATION_LOGIN_ID, loggedOutNotification);

        }
    }

    private Notification createNotificationForLogIn(Context context) {
        Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.notification_free_trial);

        //expanded notification Style
        NotificationCompat.BigPictureStyle notificationStyle = new NotificationCompat.BigPictureStyle()
                .bigPicture(largeIcon)
                .setSummaryText(context.getResources().getString(R.string.join_app_text));

        //logic action listener
        Intent openApp = new Intent(context, MainActivity.class);
        // The boolean extra asks MainActivity to open its drawer for login. SINGLE_TOP delivers it
        // to an existing MainActivity at the top of the task instead of starting a second one, and
        // NEW_TASK is needed because a receiver's context is not an activity.
        openApp.putExtra("OPEN_DRAWER_FOR_LOGIN", true);
        openApp.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        int pendingIntentFlags = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT : PendingIntent.FLAG_CANCEL_CURRENT;
        // Fixed request code 0 with FLAG_CANCEL_CURRENT means each build replaces the previous
        // PendingIntent for this intent.
        PendingIntent pendingIntent = PendingIntent.getActivity(context,
                0 /* Request code */,
                openApp,
                pendingIntentFlags);

        NotificationCompat.Builder builder = App.getInstance().buildNotification(
                context,
                context.getResources().getString(R.string.join_dreamstime),
                context.getResources().getString(R.string.join_app_text),
                R.drawable.ic_dreamstime_buyer_logo,
                largeIcon,
                notificationStyle,
                Color.WHITE,
                pendingIntent,
                NotificationManager.IMPORTANCE_DEFAULT
        );

        return builder.build();
    }
}

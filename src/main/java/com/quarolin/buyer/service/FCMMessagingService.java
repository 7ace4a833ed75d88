/*
 * Receives push messages and token refreshes from Firebase Cloud Messaging and turns them into
 * notifications or server calls. A new token goes through register, which retries the
 * push-registration call on a single-thread scheduler. unregister runs the mirror loop, and the
 * two cancel each other through the shared static executor fields and started flags. An incoming
 * message is filtered by login state, event type and client id. It then either shows an
 * announcement notification at once or, for image details, starts GetPaidImageTask, which fetches
 * the paid-image record over a synchronous Retrofit call plus its preview bitmap before
 * sendImageDetailsNotification posts the result.
 */
package com.quarolin.buyer.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import androidx.core.app.NotificationCompat;

import com.quarolin.buyer.App;
import com.quarolin.buyer.R;
import com.quarolin.buyer.activity.ImageDetailsActivity;
import com.quarolin.buyer.activity.MainActivity;
import com.quarolin.buyer.picture.Picture;
import com.quarolin.buyer.preferences.Preferences;
import com.quarolin.buyer.rest.ApiRequest;
import com.quarolin.buyer.rest.ApiRequestAdapter;
import com.quarolin.buyer.rest.ApiResponse;
import com.quarolin.buyer.rest.ApiResponseAdapter;
import com.quarolin.buyer.rest.IApiResponseProvider;
import com.quarolin.buyer.rest.RestError;
import com.quarolin.buyer.user.service.UserService;
import com.quarolin.buyer.utils.RemoteLog;
import com.quarolin.buyer.utils.Utils;
import com.quarolin.buyer.utils.WallpaperDailyWorker;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class FCMMessagingService extends FirebaseMessagingService {

    private static final String TAG = "FCMService";

    /**
     * Keys read from the message data map. The event key selects the branch in onMessageReceived,
     * and the value constants below it are the event codes that branch recognises.
     */
    public static final String KEY_CLIENT_ID                    = "CI";         // client id
    public static final String KEY_MESSAGE                        = "M";          // message
    public static final String KEY_EVENT                        = "E";          // logic event
    public static final String KEY_EVENT_ANNOUNCEMENT             = "A2";        // anouncement event
    public static final String KEY_IMAGE_ID                        = "II";        // image id
    public static final String KEY_URL                          = "U";          // url
    public static final String KEY_EVENT_IMAGE_DETAILS          = "ID";          // image details event
    public static final String KEY_EVENT_SEND_LOG               = "DL";          // send logs event

    /**
     * Keys of the map GetPaidImageTask returns; the listener in onMessageReceived reads the
     * picture and bitmap back with the same keys.
     */
    private static final String PICTURE = "picture";
    private static final String BITMAP = "bitmap";
    
    /**
     * Request name sent in the ApiRequest envelope by getPaidImage.
     */
    private static final String REQUEST_GET_PAID_IMAGE = "GetPaidImage";

     /**
      * Shared between register and unregister: each started flag says whether its executor is
      * still retrying, and starting one loop shuts the other down, so a newer registration or
      * unregistration cancels the pending retries of the other.
      */
     private static ScheduledExecutorService registrationExecutor;
    private static boolean registrationExecutorStarted = false;
    private static ScheduledExecutorService unregistrationExecutor;
    private static boolean unregistrationExecutorStarted = false;

    @Override
    public void onNewToken(String refreshedToken) {
        RemoteLog.d(TAG, "Refreshed token: " + refreshedToken);
        // Every refreshed token is pushed to the server through the retrying register loop.
        sendRegistrationToServer(refreshedToken);
    }

    /**
     * Sends the registration token to the server.
     *
     * @param token The new token.
     */
    private void sendRegistrationToServer(String token) {
        //notify server new registration
        register(this, token);
    }

    /**
     * Called when message is received.
     *
     * @param remoteMessage the received message
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        RemoteLog.d(TAG, "Received notification: " + remoteMessage.getData());
        // Wallpaper resync runs for every received message, before the login and payload checks
        // that may discard it.
        WallpaperDailyWorker.resyncWallpaper(FCMMessagingService.this);

        //just in case the user is not logged in, the notification won't be processed
        if ( !App.getInstance().getUserSession().isLoggedIn())  {
            return;
        }

        // From here the user is logged in, so the session user's client id is available for
        // matching the message's target.
        final String clientId = App.getInstance().getUserSession().getUser().getClientId();
        final Map<String, String> data = remoteMessage.getData();
        // Messages with no data payload, or with no event code, are dropped without any action.
        if ( data == null || data.size() == 0) {
            return;
        }

        String eventType = data.get(KEY_EVENT);
        String clientIdMessage = data.get(FCMMessagingService.KEY_CLIENT_ID);
        if ( eventType == null){
            return;
        }

        // The send-log event is handled before the client-id check, so it acts on any logged-in
        // device that receives it.
        if ( eventType.equals(KEY_EVENT_SEND_LOG)){
            RemoteLog.sendLog();
            return;
        }

        // Every other event must name a client id equal to the logged-in user's; a missing or
        // different id drops the message.
        if ( clientIdMessage != null) {
            if ( !clientIdMessage.equals(clientId)) return;
        } else {
            return;
        }
        final String message = data.get(FCMMessagingService.KEY_MESSAGE);
        final String url = data.get(FCMMessagingService.KEY_URL);
        // Announcements need no network call and are shown at once; unrecognised event codes fall
        // through both branches and are ignored.
        if ( eventType.equals(KEY_EVENT_ANNOUNCEMENT))   {
            sendAnnouncementNotification(this, message, url);
            return;
        }

        if ( eventType.equals(KEY_EVENT_IMAGE_DETAILS)) {
            final String imageId = data.get(FCMMessagingService.KEY_IMAGE_ID);
            //run task on the main thread
            Handler handler = new Handler(Looper.getMainLooper());
            // The task is created and started from the main looper, as AsyncTask expects; its
            // network and image work still runs on the thread pool.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    GetPaidImageTask task = new GetPaidImageTask(imageId, new BaseApiAsyncTask.OnTaskFinishedListener() {
                        @Override
                        public void onTaskSuccess(Object result) {
                            // The task's doInBackground returns a HashMap holding both keys;
                            // either value may be null, and a null bitmap makes the notification
                            // fall back to the app logo.
                            if ( result instanceof HashMap)    {
                                HashMap map = (HashMap) result;
                                Picture picture = (Picture) map.get(PICTURE);
                                Bitmap bitmap = (Bitmap) map.get(BITMAP);
                                sendImageDetailsNotification(FCMMessagingService.this, message, bitmap, picture);
                            }
                        }

                        // A failed lookup shows no notification.
                        @Override
                        public void onTaskError(RestError error) {

                        }
                    });
                    // Runs on the shared thread pool so it does not wait behind other AsyncTasks
                    // on the default serial executor.
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            });
        }
    }

    /**
     * Builds and shows a text notification that opens the message's URL in a viewer. If building
     * the web link or parsing it throws, the empty Intent created first is kept, so the
     * notification still posts.
     */
    private void sendAnnouncementNotification(Context context, String message, String url) {
        Intent launchIntent = new Intent();

        try {
            launchIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(Utils.generateWebLink(url)));
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        } catch ( Exception e) {

        }

        final Random random = new Random();
        // Random request code from 100 to 998 (nextInt(899) yields 0 to 898), so successive
        // announcements usually get distinct PendingIntents even when the URL repeats, rather than
        // one cancelling the other through FLAG_CANCEL_CURRENT.
        int intentId = random.nextInt(999 - 100) + 100;
        // From Android M the PendingIntent is marked immutable; older versions only get
        // FLAG_CANCEL_CURRENT, which replaces any existing PendingIntent with the same request
        // code and intent.
        int pendingIntentFlags = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT : PendingIntent.FLAG_CANCEL_CURRENT;
        final PendingIntent pendingLaunchIntent = PendingIntent.getActivity(context,
                intentId,
                launchIntent,
                pendingIntentFlags);

        @SuppressWarnings("deprecation")
        final Notification notification = App.getInstance().buildNotification(
                context,
                context.getString(R.string.app_name),
                message,
                R.drawable.ic_notif_logo, //small icon
                BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_dreamstime_buyer_logo), //logo
                new NotificationCompat.BigTextStyle().bigText(message),
                Color.argb(1, 0xa0, 0xa0, 0xa0),
                pendingLaunchIntent,
                NotificationManager.IMPORTANCE_HIGH
        ).build();

        //now let's configure the notification in detail
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        // Auto-cancel removes the notification once tapped, and the default sound is OR-ed into
        // whatever defaults buildNotification already set.
        notification.defaults |= Notification.DEFAULT_SOUND;

        //hide the system right icon in the notification layouts
        int rightIconId = context.getResources().getIdentifier("right_icon", "id", android.R.class.getPackage().getName());
        // getIdentifier returns 0 when the platform has no right_icon view id, in which case the
        // layouts are left untouched; each RemoteViews is checked because it may be null.
        if ( rightIconId != 0) {
            if ( notification.contentView != null) {
                notification.contentView.setViewVisibility(rightIconId, View.INVISIBLE);
            }
            // headsUpContentView only exists from Lollipop, hence the version guard.
            if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if ( notification.headsUpContentView != null) {
                    notification.headsUpContentView.setViewVisibility(rightIconId, View.INVISIBLE);
                }
            }
            if ( notification.bigContentView != null) {
                notification.bigContentView.setViewVisibility(rightIconId, View.INVISIBLE);
            }
        }

        // Announcements are posted under id 1, separate from image-details notifications under id
        // 2.
        App.getInstance().showNotification(
                context,
                notification,
                1 //ANNOUNCEMENT TYPE
        );

    }

    /**
     * Shows a big-picture notification whose tap opens MainActivity with ImageDetailsActivity on
     * top, so Back from the details returns to the main screen. The Picture object itself, not an
     * id string, is passed under the ImageId extra.
     */
    private void sendImageDetailsNotification(Context context, String message, Bitmap pictureImage, Picture picture) {
        Intent mainActivityIntent = new Intent(context, MainActivity.class);
        mainActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Intent imageDetailsSingleTask = new Intent(context, ImageDetailsActivity.class);
        imageDetailsSingleTask.putExtra("ImageId", picture);
        final Random random = new Random();
        int intentId = random.nextInt(999 - 100) + 100;
        int pendingIntentFlags = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT : PendingIntent.FLAG_CANCEL_CURRENT;
        final PendingIntent pendingLaunchIntent = PendingIntent.getActivities(context,
                intentId,
                new Intent[] {mainActivityIntent, imageDetailsSingleTask},
                pendingIntentFlags);

        // Uses the downloaded preview when present, otherwise the bundled logo, for both the large
        // icon and the expanded picture.
        Bitmap largeIcon = null;
        if (  pictureImage != null ) {
            largeIcon = pictureImage;
        } else {
            largeIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_dreamstime_buyer_logo);
        }

        @SuppressWarnings("deprecation")
        final Notification notification = App.getInstance().buildNotification(
                context,
                null, //no content title
                message,
                R.drawable.ic_notif_logo, //small icon
                largeIcon, //large icon
                new NotificationCompat.BigPictureStyle().bigLargeIcon(largeIcon).bigPicture(largeIcon).setSummaryText(message),
                Color.argb(1, 0xa0, 0xa0, 0xa0),
                pendingLaunchIntent,
                NotificationManager.IMPORTANCE_HIGH
        ).build();

        //now let's configure the notification in detail
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        notification.defaults |= Notification.DEFAULT_SOUND;

        App.getInstance().showNotification(
                context,
                notification,
                2 //IMAGE DETAILS - ID
        );

    }
    
    /**
     * Background job that turns an image id into a Picture and its preview Bitmap; results travel
     * to the listener as a map keyed by PICTURE and BITMAP.
     */
    private class GetPaidImageTask extends BaseApiAsyncTask {

        protected String imageId;

        public GetPaidImageTask(String imageId, OnTaskFinishedListener listener) {
            super(listener);
            this.imageId = imageId;
        }


        @Override
        protected Object doInBackground(Object... params) {
            // Blocking REST call, which is allowed here because doInBackground runs off the main
            // thread.
            ApiResponse response = getPaidImage(imageId);
            Picture picture = null;
            Bitmap bitmap = null;
            Map map = new HashMap();

            // On failure the error is kept in the inherited error field and picture stays null, so
            // no preview is fetched.
            if (!response.isSuccess()) {
                error = response.getError();

            } else {
                picture = Picture.buildFromPaidImageJSON(response.getData());

            }

            if ( picture != null) {
                try {
                    // Picasso's get() downloads synchronously; an IOException leaves bitmap null
                    // rather than failing the task.
                    bitmap = Picasso.get().load(picture.getPreviewUrl()).get();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // Both keys are always present, possibly with null values, so the listener can read
            // them without checking for presence.
            map.put(PICTURE, picture);
            map.put(BITMAP, bitmap);

            return map;
        }
    }

    /**
     * Posts a GetPaidImage request and never returns null: an exception or empty result is
     * replaced by a response carrying an ERR_INVALID_REQUEST error, so callers can test isSuccess
     * directly.
     */
    private ApiResponse getPaidImage(String imageId) {
        IApiResponseProvider api = buildRestAdapter().create(IApiResponseProvider.class);

        JSONObject jsonParams = new JSONObject();
        try {
            jsonParams.put("ImageId", imageId);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        ApiRequest request = new ApiRequest(REQUEST_GET_PAID_IMAGE, jsonParams);
        // The request carries the stored auth token and an app identifier made of the application
        // id, a space, "v" and the version, so an id "appid" with version 2.3 gives "appid v2.3".
        request.authToken = App.getInstance().getPreferences().getAuthToken();
        request.appId = App.getInstance().getApplicationId() + " v" + App.getInstance().getApplicationVersion();

        ApiResponse response = null;

        try {
            response = api.post(request);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (response == null) {
            response = new ApiResponse();
            response.setError(new RestError("Request failed", RestError.ERR_INVALID_REQUEST));
        }

        return response;
    }

    /**
     * Builds a new Retrofit instance on each call from the configured API URL, falling back to the
     * default server address when no URL is stored. The synchronous call adapter makes api.post
     * return its result on the calling thread, which is why getPaidImage must run in the
     * background.
     */
    private Retrofit buildRestAdapter() {
        String apiUrl = App.getInstance().getPreferences().getApiUrl();
        if ( apiUrl == null)    {
            apiUrl = App.serverUrl("https://www.photostock.example/api/");
        }
        Gson gson = buildGsonForRestAdapter();

        return new Retrofit.Builder()
                .client(BaseApiService.getOkClient(apiUrl))
                .addConverterFactory(GsonConverterFactory.create(gson))
                .addCallAdapterFactory(SynchronousCallAdapterFactory.create())
                .baseUrl(apiUrl)//the base URL has to end with a slash
                .build();
    }

    /**
     * Gson with custom adapters for the ApiRequest and ApiResponse envelopes, so Retrofit
     * serialises requests and parses responses through them.
     */
    private Gson buildGsonForRestAdapter() {
        return new GsonBuilder()
                .registerTypeAdapter(ApiRequest.class, new ApiRequestAdapter())
                .registerTypeAdapter(ApiResponse.class, new ApiResponseAdapter())
                .create();
    }

    /**
     * Records the registration time, cancels any pending unregistration retries, then starts a
     * retry loop that sends the token to the server immediately and every 10 seconds. If a
     * registration loop is already running, no new one starts and the token passed here is not
     * sent.
     */
    public static void register(Context context, final String registrationId) {
        Log.i(TAG, "Device registered: regId = " + registrationId);

        final Preferences pref = App.getInstance().getPreferences();
        pref.setGcmLastRegistered(Utils.getDate());

        if (unregistrationExecutorStarted) {
            unregistrationExecutor.shutdownNow();
            unregistrationExecutorStarted = false;
        }
        if ( !registrationExecutorStarted) {
            registrationExecutorStarted = true;
            final ScheduledExecutorService executor = Executors.newScheduledThreadPool(1);
            registrationExecutor = executor;
            registrationExecutor.scheduleAtFixedRate(new Runnable() {

                private int count = 0;

                @Override
                public void run() {
                    try {
                        Log.d(TAG, "registration executor started");
                        //try to send token to server
                        String authToken = pref.getGcmAuthToken();

                        ApiResponse response = UserService.getInstance().apiRegisterPushNotification(registrationId, authToken);
                        // The loop stops on success or when count is 10 before incrementing:
                        // attempts 1 to 10 see count 0 to 9 and the 11th sees 10, so at most 11
                        // calls are made over about 100 seconds.
                        if ( response.isSuccess() || count++ == 10) {
                            executor.shutdownNow();
                            // Clears the flag only if this executor is still the current one, so a
                            // loop that was replaced after an unregister call cannot mark a newer
                            // registration loop as stopped.
                            if (registrationExecutor == executor) {
                                registrationExecutorStarted = false;
                            }
                        }

                        Log.d(TAG, "registration attempt: " + count);

                    } catch (Throwable ex) {
                        ex.printStackTrace();
                    }

                }
            }, 0L, 10L, TimeUnit.SECONDS);

        }
    }

    /**
     * Cancels any pending registration retries and starts a loop that removes the token from the
     * server immediately and every 10 seconds.
     */
    public static void unregister(Context context, final String registrationId) {
        Log.i(TAG, "Device unregistered");
        final Preferences pref = App.getInstance().getPreferences();

        if (registrationExecutorStarted) {
            registrationExecutor.shutdownNow();
            registrationExecutorStarted = false;
        }
        if ( !unregistrationExecutorStarted) {
            unregistrationExecutorStarted = true;
            unregistrationExecutor = Executors.newScheduledThreadPool(1);
            unregistrationExecutor.scheduleAtFixedRate(new Runnable() {

                private int count = 0;

                @Override
                public void run() {
                    try {
                        Log.d(TAG, "unregistration executor started");
                        //try to unregister the token on the server
                        String authToken = pref.getGcmAuthToken();

                        // Without a stored push auth token there is nothing to unregister, so the
                        // loop ends before any call.
                        if (authToken == null) {
                            unregistrationExecutor.shutdownNow();
                            unregistrationExecutorStarted = false;
                            return;
                        }

                        ApiResponse response = UserService.getInstance().apiUnregisterPushNotification(registrationId, authToken);
                        // Same limit of 11 attempts as registration; on success or on giving up,
                        // the stored token and registration time are cleared either way.
                        if ( response.isSuccess() || count++ == 10) {
                            pref.setGcmAuthToken(null);
                            pref.setGcmLastRegistered(null);
                            unregistrationExecutor.shutdownNow();
                            unregistrationExecutorStarted = false;
                        }

                        Log.d(TAG, "unregistration attempt: " + count);

                    } catch (Throwable ex) {
                        ex.printStackTrace();
                    }

                }
            }, 0L, 10L, TimeUnit.SECONDS);

        }
    }
}

/*
 * Keeps a one-time WorkManager job that refreshes the wallpaper near midnight and re-arms itself.
 * resyncWallpaper reads the wallpaper type and cancels the tagged jobs when it is null or "none",
 * or else schedules one. Either way it then starts WallpaperUpdaterService. doWork calls
 * resyncWallpaper, which is how each run queues the next. lastDueTime keeps scheduleDailyWorker
 * from replacing a job whose due time is still ahead.
 */
package com.quarolin.buyer.utils;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Constraints;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.quarolin.buyer.App;
import com.quarolin.buyer.service.WallpaperUpdaterService;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

public class WallpaperDailyWorker extends Worker {

    private static final String TAG = WallpaperDailyWorker.class.getCanonicalName();

    /**
     * Shared by enqueue and cancel, so cancelling finds every job this class queued.
     */
    static final String WORKER_TAG = "WALLPAPER_WORK";
    /**
     * Held by cancelDailyWorker. scheduleDailyWorker locks the class instead.
     */
    static final Object sync = new Object();

    /**
     * In memory only. It resets to 0 on process restart and when the wallpaper is turned off, so
     * the next call then always reschedules.
     */
    static long lastDueTime = 0;

    public WallpaperDailyWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
        RemoteLog.d(TAG, "WallpaperDailyWorker");
    }

    public static void resyncWallpaper(Context context) {
        try {
            // Logs the frame at index 3 as the caller. Any failure falls back to the plain
            // message.
            String callerClassName = Thread.currentThread().getStackTrace()[3].getClassName();
            String callerMethodName = Thread.currentThread().getStackTrace()[3].getMethodName();
            RemoteLog.d(TAG, "resyncWallpaper: called from "+callerClassName+"::"+callerMethodName);
        } catch (Exception e) {
            RemoteLog.d(TAG, "resyncWallpaper");
        }
        String wallpaper = App.getInstance().getPreferences().getWallpaperType();
        if (wallpaper == null || wallpaper.equals("none")) {
            // Clearing it lets the next schedule call enqueue right away once the wallpaper is
            // turned back on.
            lastDueTime = 0;
            cancelDailyWorker();
        } else {
            scheduleDailyWorker();
        }
        RemoteLog.d(TAG, "resyncWallpaper: Start wallpaper update");
        // The updater service is started even when the wallpaper is turned off.
        WallpaperUpdaterService.start(context);
    }

    @NonNull
    @Override
    public Result doWork() {
        RemoteLog.d(TAG, "doWork");
        // The job runs no earlier than lastDueTime, so rem is not positive when
        // scheduleDailyWorker checks it and a new job gets queued.
        resyncWallpaper(getApplicationContext());
        return Result.success();
    }

    public static synchronized void scheduleDailyWorker() {
        RemoteLog.d(TAG, "scheduleDailyWorker");

        Calendar now = Calendar.getInstance();
        Calendar nextMidnight = Calendar.getInstance();
        nextMidnight.set(Calendar.HOUR_OF_DAY, 0);
        nextMidnight.set(Calendar.MINUTE,0);
        // Targets 00:00:01 today, with the milliseconds left as they are. Example: at 22:00 that
        // time has passed, so it moves to tomorrow and the interval is about 2 h.
        nextMidnight.set(Calendar.SECOND,1);
        if (nextMidnight.before(now)) {
            // midnight already passed, schedle until next midnight
            nextMidnight.add(Calendar.HOUR_OF_DAY, 24);
        }

        // At 09:00 this is about 15 h, and the 4 h cap below brings it down. The job runs at 13:00
        // and then aims at midnight again.
        long interval = nextMidnight.getTimeInMillis() - now.getTimeInMillis();

        // do not run more then each 4 hours
        interval = Math.min(interval, 1000 * 3600 * 4);

        // A future due time means a job is still queued, so nothing is replaced.
        if (lastDueTime > 0) {
            long rem = lastDueTime - now.getTimeInMillis();

            if (rem > 0) {
                RemoteLog.d(TAG, "scheduleDailyWorker: not reschedulling previous work, scheduled at " +
                        new Date(new Date().getTime() + rem));
                return;
            }
        }
        // Set before the cancel and the enqueue, so a concurrent resync sees the new due time.
        lastDueTime = new Date().getTime() + interval;
        // Removes any earlier tagged job, so only the one queued below is left.
        cancelDailyWorker();

        RemoteLog.d(TAG, "scheduleDailyWorker: scheduling to fire in " + interval + " millis, which is at " +
                new Date(new Date().getTime() + interval));

        // The network constraint can hold the run past the delay while the device is offline.
        OneTimeWorkRequest workRequest = new OneTimeWorkRequest.Builder(WallpaperDailyWorker.class)
                .setConstraints(new Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build())
                .setInitialDelay(interval, TimeUnit.MILLISECONDS)
                .addTag(WORKER_TAG)
                .build();

        WorkManager.getInstance().enqueue(workRequest);

        RemoteLog.d(TAG, "scheduleDailyWorker: enqueued " + workRequest.getId());

    }

    public static void cancelDailyWorker() {
        RemoteLog.d(TAG, "cancelDailyWorker");
        synchronized (sync) {
            ListenableFuture<List<WorkInfo>> work = WorkManager.getInstance().getWorkInfosByTag(WORKER_TAG);
            try {
                // get() blocks the calling thread until WorkManager returns the list. pruneWork
                // then removes finished work records.
                for (WorkInfo workInfo : work.get()) {
                    RemoteLog.d(TAG, "cancelDailyWorker: " + workInfo.getId());
                    WorkManager.getInstance().cancelWorkById(workInfo.getId());
                }
                WorkManager.getInstance().pruneWork();
            } catch (ExecutionException e) {
                RemoteLog.d(TAG, e);
            } catch (InterruptedException e) {
                RemoteLog.d(TAG, e);
            }
        }
    }

}

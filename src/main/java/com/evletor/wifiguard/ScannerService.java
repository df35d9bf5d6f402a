/*
 * Runs periodic network scans in a foreground service, calling NetworkScanner.scanIfConnected on a
 * Timer whose period comes from the "scan_frequency" preference in minutes. Static helpers start
 * the service only when scanning is enabled and not already running, and stop it only when
 * running. Each start command publishes the instance, shows the ongoing notification and
 * reschedules the timer; onDestroy cancels it. The scanner is static, so it is shared by every
 * instance within the process.
 */
package com.evletor.wifiguard;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v7.preference.PreferenceManager;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Scanning service. Can be disabled in preferences.
 */

public class ScannerService extends Service {
    /**
     * Set on every onStartCommand and cleared on destroy. PreferencesFragment reads it to
     * reschedule scans.
     */
    static ScannerService currentInstance = null;
    /**
     * Used from the timer thread through ScanTask.
     */
    static NetworkScanner scanner = new NetworkScanner();

    Timer timer;
    ScanTask scanTask;

    /**
     * startForeground needs a non-zero id; reusing one id means each start replaces the same
     * notification.
     */
    private static int notificationId = 1;

    public ScannerService() {
    }

    public static void start(Context context) {
        Intent intent = new Intent(context, ScannerService.class);
        // Unlike startIfEnabled, this checks nothing, and each call delivers a new start command
        // that reschedules the timer from now.
        context.startService(intent);
    }

    private static boolean isServiceRunning(Context context, Class<?> serviceClass) {
        // Check we are not already running
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Matches by class name among all running services; Integer.MAX_VALUE puts no limit on the
        // list.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    private void startForegroundNotification() {
        Intent notificationIntent = new Intent(this, MainActivity.class);
        // Tapping the notification opens MainActivity; FLAG_UPDATE_CURRENT reuses an existing
        // PendingIntent with this intent's data.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Bitmap largeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.logo);

        Notification notification = new NotificationCompat.Builder(this)
                .setContentTitle("WiFi Guard")
                .setContentText("Your networks are protected")
                .setContentIntent(pendingIntent)
                .setLargeIcon(largeIcon)
                .setSmallIcon(R.drawable.ic_notification)
                .build();

        // Called on every start command.
        startForeground(notificationId, notification);
    }

    public static void stop(Context context) {
        if (!isServiceRunning(context, ScannerService.class))
            return;

        Intent intent = new Intent(context, ScannerService.class);
        context.stopService(intent);
    }

    public static void startIfEnabled(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        if (!preferences.getBoolean("scanning_service_enabled", true))
            return;

        if (isServiceRunning(context, ScannerService.class))
            return;

        start(context);
    }

    public void scheduleScan() {
        if (timer != null) {
            // A cancelled Timer cannot be reused, and a TimerTask cannot be scheduled twice, so
            // both are created fresh below.
            timer.cancel();
        }
        scanTask = new ScanTask();
        timer = new Timer();

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // A value that is not an integer makes parseInt throw. With the default "30": 30 * 60 *
        // 1000 = 1,800,000 ms.
        String scanFrequencyPref = preferences.getString("scan_frequency", "30");

        // We use ms in timer
        int frequencyMs = Integer.parseInt(scanFrequencyPref) * 60 * 1000;

        // The first delay equals the period, so no scan runs at start; the first comes one full
        // interval later, then one every interval.
        timer.schedule(scanTask, frequencyMs, frequencyMs);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        int superResult = super.onStartCommand(intent, flags, startId);
        // Set before scheduling, so PreferencesFragment can reach this instance as soon as the
        // command arrives.
        currentInstance = this;

        startForegroundNotification();
        scheduleScan();

        return superResult;
    }

    @Override
    public void onDestroy() {
        // Stopping the service ends its timer, so no background scan runs after it, and a later
        // frequency change reschedules nothing.
        if (timer != null) {
            timer.cancel();
        }
        currentInstance = null;
        super.onDestroy();
    }

    private class ScanTask extends TimerTask {
        @Override
        public void run() {
            Log.d("ScanTask", "Run background scan");
            // Runs on the Timer's own thread, not the main thread.
            scanner.scanIfConnected();
        }
    }
}

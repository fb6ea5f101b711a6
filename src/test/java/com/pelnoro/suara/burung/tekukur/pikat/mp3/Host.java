/*
 * Stands in for the device around the app under test. A map of one Service per class lets start
 * intents, bindService connections and direct calls from tests all reach the same object. The
 * constructor fixes media info, storage state, a denied WRITE_SETTINGS op and the two binders
 * before any activity is created. Tests call settle after every action; it starts queued service
 * intents, skipping those that only bind, idles background and main loopers, and waits out
 * AsyncTask threads until several quiet rounds pass in a row. waitFor advances the main clock in
 * small steps with a settle after each, and answerAsUser replies to screens and permission
 * requests.
 */
package com.pelnoro.suara.burung.tekukur.pikat.mp3;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * The host's part of the start and the tests: what a device does and Robolectric leaves out. It
 * runs started services for real (one instance per class, so a bound service also gets its start
 * intents), hands the real binders to bindService, gives MediaPlayer its media info (every track
 * lasts TRACK_MS), idles the loopers, and answers the device's screens as a user would.
 */
final class Host {

    /**
     * Every data source reports this duration, so tests can expect a seek bar maximum of 5000 and
     * a total time of "0:05".
     */
    static final int TRACK_MS = 5000;

    final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, Service> services = new HashMap<>();
    /**
     * Kept so settle can tell an intent that only binds from one that starts a command.
     */
    private final List<Intent> bindIntents = new ArrayList<>();
    /**
     * Pre-incremented in start, so the first command gets id 1 and every later one gets a new id.
     */
    private int startId;
    /**
     * getLastRequestedPermission keeps returning the same request, so without this a second
     * answerAsUser call would deliver the result again.
     */
    private ShadowActivity.PermissionsRequest answered;

    Host() {
        // The data source is ignored: every track reports TRACK_MS, with 0 as the preparation
        // delay.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(TRACK_MS, 0));
        // Mounted, so app code that checks external storage state goes ahead.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // As on a device, WRITE_SETTINGS is allowed only on the system screen (answerAsUser)
        setWriteSettings(AppOpsManager.MODE_ERRORED);
        // The player is bound with its START action, the cache without an action
        bindable(AudioCacheService.class, new Intent(app, AudioCacheService.class));
        bindable(AudioService.class, new Intent("com.pelnoro.suara.burung.tekukur.pikat.mp3.audio.action.START",
                null, app, AudioService.class));
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> serviceClass) {
        Service service = services.get(serviceClass);
        if (service == null) {
            service = Robolectric.buildService(serviceClass).create().get();
            services.put(serviceClass, service);
        }
        return (T) service;
    }

    private void bindable(Class<? extends Service> serviceClass, Intent intent) {
        Service service = service(serviceClass);
        ComponentName name = new ComponentName(app, serviceClass);
        // Registered for this exact intent and for the bare component name, so bindService finds a
        // binder whichever form the app passes.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, name, service.onBind(intent));
        shadowOf(app).setComponentNameAndServiceForBindService(name, service.onBind(intent));
        bindIntents.add(intent);
    }

    /** Runs what the app started and idles every looper until all stays quiet and no AsyncTask runs. */
    void settle() {
        // quiet counts consecutive rounds with nothing to do; five of them end the loop, and the
        // cap of 1000 rounds keeps endless work from hanging a test.
        int quiet = 0;
        for (int round = 0; round < 1000 && quiet < 5; round++) {
            boolean busy = false;
            Intent intent;
            // Drains all pending starts first, so work those commands post is run by the looper
            // passes below in the same round.
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                busy = true;
                // Robolectric lists bindService's intents too; a bind starts no command
                if (!isBindIntent(intent)) {
                    start(intent);
                }
            }
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                // Background loopers are idled before the main one, so results they post to the
                // main looper are handled in this same round.
                if (looper != Looper.getMainLooper() && !shadowOf(looper).isIdle()) {
                    busy = true;
                    shadowOf(looper).idle();
                }
            }
            if (!shadowOf(Looper.getMainLooper()).isIdle()) {
                busy = true;
                shadowOf(Looper.getMainLooper()).idle();
            }
            // An AsyncTask works on a real thread (a fetch over loopback): wait for it
            boolean working = ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() > 0;
            // While a fetch thread runs, working stays true and quiet resets to 0 every round
            // until the thread ends.
            quiet = busy || working ? 0 : quiet + 1;
            // Sleeps only after a round in which nothing ran, giving real threads time without
            // slowing rounds that have work.
            if (!busy) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    private boolean isBindIntent(Intent intent) {
        for (Intent bindIntent : bindIntents) {
            // filterEquals compares action, data, type, component and categories but not extras,
            // so a bind intent still matches when extras differ.
            if (bindIntent.filterEquals(intent)) {
                return true;
            }
        }
        return false;
    }

    /** Starts the service the intent names, as the system would. */
    void start(Intent intent) {
        try {
            Class<? extends Service> serviceClass =
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            service(serviceClass).onStartCommand(intent, 0, ++startId);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Lets time pass on the main looper (players, timers), in small steps so services keep up. */
    void waitFor(long millis) {
        // For example, waitFor(250) idles 100, 100 and then 50 ms, settling after each, so
        // services react to a timer before the clock moves further.
        for (long done = 0; done < millis; done += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(Math.min(100, millis - done)));
            settle();
        }
    }

    /** Answers the screens and permission requests the activity opened, as a user who allows. */
    void answerAsUser(Activity activity) {
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.IntentForResult forResult = shadow.getNextStartedActivityForResult();
        // Only the system write-settings screen is answered; other activities started for a result
        // get no reply here.
        if (forResult != null && Settings.ACTION_MANAGE_WRITE_SETTINGS.equals(forResult.intent.getAction())) {
            // Allowed before the result is delivered, so the activity's check on RESULT_OK already
            // sees the permission.
            allowWriteSettings();
            shadow.receiveResult(forResult.intent, Activity.RESULT_OK, null);
            settle();
        }
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        if (request != null && request != answered) {
            answered = request;
            shadowOf(app).grantPermissions(request.requestedPermissions);
            // A new int array is all zeros, which is PERMISSION_GRANTED, so every requested
            // permission is reported as granted.
            int[] grants = new int[request.requestedPermissions.length];
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, grants);
            settle();
        }
    }

    void allowWriteSettings() {
        setWriteSettings(AppOpsManager.MODE_ALLOWED);
    }

    private void setWriteSettings(int mode) {
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OP_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), mode);
    }

    /**
     * The device's managed dialogs (robolectric.properties names this shadow; Robolectric's own keeps
     * them apart from the activity): each showDialog prepares the dialog again, removeDialog
     * dismisses it, and a recreated activity shows again the ones that were showing.
     */
    @Implements(Activity.class)
    public static class ManagedDialogs extends ShadowActivity {

        @Implementation
        protected void showDialog(int id) {
            // The @Direct reflector calls Activity's own implementation and so bypasses
            // ShadowActivity's handling of managed dialogs.
            reflector(ActivityDialogs.class, realActivity).showDialog(id);
        }

        @Implementation
        protected boolean showDialog(int id, Bundle args) {
            return reflector(ActivityDialogs.class, realActivity).showDialog(id, args);
        }

        @Implementation
        protected void dismissDialog(int id) {
            reflector(ActivityDialogs.class, realActivity).dismissDialog(id);
        }

        @Implementation
        protected void removeDialog(int id) {
            reflector(ActivityDialogs.class, realActivity).removeDialog(id);
        }
    }

    @ForType(Activity.class)
    interface ActivityDialogs {
        @Direct
        void showDialog(int id);

        @Direct
        boolean showDialog(int id, Bundle args);

        @Direct
        void dismissDialog(int id);

        @Direct
        void removeDialog(int id);
    }
}

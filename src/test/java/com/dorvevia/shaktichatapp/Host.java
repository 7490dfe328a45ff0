package com.dorvevia.shaktichatapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;

import com.dorvevia.shaktichatapp.services.ChatHelperService;
import com.dorvevia.shaktichatapp.services.ContactUpdateService;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

/**
 * The Android host's part that Robolectric leaves to its caller: it creates the services the app
 * starts or binds, hands bound services their binders, and opens the activities the app starts.
 */
public final class Host {

    /** The activities opened and not yet ended. */
    private static final List<ActivityController<? extends Activity>> running = new ArrayList<>();

    /**
     * Every activity opened in this test. Each has its own context (robolectric.createActivityContexts,
     * in the pom), so the alarms it set are on its own AlarmManager; Android keeps them past its end.
     */
    private static final List<Activity> opened = new ArrayList<>();

    private Host() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Gives the device its ID and lets bindService hand the app's bound services their real binders. */
    public static void bindServices() {
        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, "robolectric-device");
        for (Class<? extends Service> c : java.util.List.of(ContactUpdateService.class, ChatHelperService.class)) {
            Intent intent = new Intent(app(), c);
            Service service = Robolectric.buildService(c, intent).create().get();
            shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app(), c), service.onBind(intent));
        }
    }

    /** Runs the services the app asked to start, then opens the last activity it started, if any. */
    public static Activity follow() {
        Activity activity = null;
        for (int hops = 0; hops < 5; hops++) {
            idle();
            Intent service;
            while ((service = shadowOf(app()).getNextStartedService()) != null) {
                Robolectric.buildService(classOf(service, Service.class), service).create().startCommand(0, 1);
            }
            Intent next = shadowOf(app()).getNextStartedActivity();
            if (next == null) {
                return activity;
            }
            activity = open(next);
        }
        return activity;
    }

    /**
     * Opens an activity as Android does for the intent: one that finishes in onCreate is destroyed
     * at once, never started (so it binds no service in onStart).
     */
    public static Activity open(Intent intent) {
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(classOf(intent, Activity.class), intent);
        // Android's one location service tells every context the device's location.
        LocationManager device = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        for (String provider : device.getAllProviders()) {
            android.location.Location fix = device.getLastKnownLocation(provider);
            if (fix != null) {
                shadowOf((LocationManager) controller.get().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
            }
        }
        controller.create();
        opened.removeIf(a -> a.getApplication() != app());   // left by an earlier test
        opened.add(controller.get());
        if (controller.get().isFinishing()) {
            destroy(controller);
        } else {
            running.add(controller.start().postCreate(null).resume().visible().topActivityResumed(true));
        }
        idle();
        endFinished();
        return controller.get();
    }

    /**
     * Ends the activities that called finish() as Android does: pause, stop and destroy, then
     * unregisters the receivers each leaked (Android removes a destroyed context's registrations;
     * the other screens keep theirs).
     */
    public static void endFinished() {
        running.removeIf(c -> c.get().getApplication() != app());   // left by an earlier test
        for (ActivityController<? extends Activity> c : new ArrayList<>(running)) {
            Activity activity = c.get();
            if (!activity.isFinishing()) {
                continue;
            }
            running.remove(c);
            destroy(c.pause().stop());
        }
        idle();
    }

    private static void destroy(ActivityController<? extends Activity> c) {
        c.destroy();
        for (ShadowApplication.Wrapper w : shadowOf(app()).getRegisteredReceivers()) {
            if (w.getContext() == c.get().getBaseContext()) {
                app().unregisterReceiver(w.getBroadcastReceiver());
            }
        }
    }

    /** The Home button: the app's screens leave the screen (paused and stopped), not destroyed. */
    public static void home() {
        for (ActivityController<? extends Activity> c : running) {
            c.pause().stop();
        }
        idle();
    }

    /** Back to the app from the launcher: its screen on top restarts and comes to the front. */
    public static void backTo(Activity top) {
        running.stream().filter(c -> c.get() == top).findFirst().orElseThrow().restart().resume().topActivityResumed(true);
        idle();
    }

    /** Lists the app's task, with this activity on top, in ActivityManager.getRunningTasks, as Android does for the app in front. */
    public static void inFront(Activity activity) {
        android.app.ActivityManager.RunningTaskInfo task = new android.app.ActivityManager.RunningTaskInfo();
        task.baseActivity = task.topActivity = activity.getComponentName();
        shadowOf((android.app.ActivityManager) app().getSystemService(android.content.Context.ACTIVITY_SERVICE)).setTasks(List.of(task));
    }

    /**
     * Empties FileProvider's static path cache, as a new app process starts: Robolectric keeps
     * statics from test to test, while each test has its own external storage folder.
     */
    public static void freshFileProvider() {
        try {
            java.lang.reflect.Field cache = android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((java.util.Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper, with short real waits for the network, until the condition holds. */
    public static boolean await(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return condition.getAsBoolean();
    }

    /**
     * Ends the XMPP session that the app keeps in static fields, as the end of its process would,
     * so that the next test's app signs in anew with its own context.
     */
    public static void endXmpp() {
        if (com.dorvevia.shaktichatapp.services.MyXMPP.connection != null) {
            com.dorvevia.shaktichatapp.services.MyXMPP.connection.disconnect();
        }
        com.dorvevia.shaktichatapp.services.MyXMPP.instance = null;
        com.dorvevia.shaktichatapp.services.MyXMPP.connected = false;
        com.dorvevia.shaktichatapp.services.MyService.xmpp = null;
    }

    /**
     * Fires the alarm the app set to start this service, as the alarm manager does when it is due:
     * runs the service with its PendingIntent's intent; null when no such alarm is set.
     */
    public static Service fireAlarm(Class<? extends Service> service) {
        List<Context> contexts = new ArrayList<>(opened);
        contexts.add(app());
        List<org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm> alarms = new ArrayList<>();
        for (Context context : contexts) {
            alarms.addAll(shadowOf((android.app.AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms());
        }
        for (org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm alarm : alarms) {
            Intent intent = alarm.operation == null ? null : shadowOf(alarm.operation).getSavedIntent();
            if (intent != null && intent.getComponent() != null && intent.getComponent().getClassName().equals(service.getName())) {
                return Robolectric.buildService(service, intent).create().startCommand(0, 1).get();
            }
        }
        return null;
    }

    /** Hands a finished activity's result to the activity that started it for one, as Android does. */
    public static void returnResult(Activity caller, Activity finished) {
        shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        idle();
    }

    @SuppressWarnings("unchecked")
    static <T> Class<? extends T> classOf(Intent intent, Class<T> type) {
        try {
            return (Class<? extends T>) Class.forName(intent.getComponent().getClassName()).asSubclass(type);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }
}

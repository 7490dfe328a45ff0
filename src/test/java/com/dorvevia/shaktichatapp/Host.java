package com.dorvevia.shaktichatapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import com.dorvevia.shaktichatapp.services.ChatHelperService;
import com.dorvevia.shaktichatapp.services.ContactUpdateService;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The Android host's part that Robolectric leaves to its caller: it creates the services the app
 * starts or binds, hands bound services their binders, and opens the activities the app starts.
 */
public final class Host {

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

    /** Opens an activity as Android does for the intent, then follows what it starts. */
    public static Activity open(Intent intent) {
        Activity activity = Robolectric.buildActivity(classOf(intent, Activity.class), intent).setup().get();
        idle();
        return activity;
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

    @SuppressWarnings("unchecked")
    static <T> Class<? extends T> classOf(Intent intent, Class<T> type) {
        try {
            return (Class<? extends T>) Class.forName(intent.getComponent().getClassName()).asSubclass(type);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }
}

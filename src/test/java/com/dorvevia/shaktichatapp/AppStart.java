package com.dorvevia.shaktichatapp;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command: launches the app's launcher activity under Robolectric, against
 * the stubs, and prints the screen it reached. Not part of the test suite (no "Test" in its name).
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() {
        Host.bindServices();
        Intent launch = Host.app().getPackageManager().getLaunchIntentForPackage(Host.app().getPackageName());
        Activity first = Host.open(launch);
        Activity reached = Host.follow();
        Host.await(() -> false, 3000);
        System.out.println("Reached screen: " + (reached == null ? first : reached).getClass().getSimpleName());
    }
}

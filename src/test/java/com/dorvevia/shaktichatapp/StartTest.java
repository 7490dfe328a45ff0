package com.dorvevia.shaktichatapp;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherWithNobodyLoggedInEndsOnLogin() {
        Host.bindServices();
        Intent launch = Host.app().getPackageManager().getLaunchIntentForPackage(Host.app().getPackageName());
        Host.open(launch);
        Activity reached = Host.follow();
        assertEquals(LoginActivity.class, reached.getClass());
    }
}

/*
 * Tests the profile screen's photo change, with the screen hosted under Robolectric and the test
 * playing the parts of the user, the permission dialog, the gallery or camera app and the cropper.
 * Each step hands results back through receiveResult or onRequestPermissionsResult. The helpers
 * choose, answerPermissions and writePicture are chained in that order by every flow.
 * getNextStartedActivityForResult removes the intent it returns, so each test must take the
 * screen's started intents in the order they were started. The tests cover a gallery photo that
 * ends as a 500x500 upload, a camera capture, a capture that reaches a recreated screen, and
 * refusal or an empty capture.
 */
package com.dorvevia.shaktichatapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.dorvevia.shaktichatapp.helper.TLStorage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The profile screen and its photo (camera or gallery, crop, compress, upload). */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    @Before
    public void start() {
        Host.freshFileProvider();
    }

    /**
     * Logs the owner in through DashboardTest before opening the screen, so the profile fields and
     * the image key in TLStorage belong to V3001; the cast holds only because Host.open returns
     * the activity that the intent starts.
     */
    static ProfileActivity profile() throws Exception {
        DashboardTest.loggedIn(DashboardTest.OWNER);
        return (ProfileActivity) Host.open(new Intent(Host.app(), ProfileActivity.class));
    }

    /** Taps "Change Photo", then the camera or gallery choice in its dialog. */
    static void choose(ProfileActivity p, int source) {
        // getLatestDialog must be the source dialog opened by this click; Host.idle then runs the
        // main-thread work queued by the choice, such as a permission request.
        findButton(p.getWindow().getDecorView(), "Change Photo").performClick();
        ShadowDialog.getLatestDialog().findViewById(source).performClick();
        Host.idle();
    }

    /**
     * Depth-first search in child order for the first Button whose text equals the given text
     * exactly; a plain TextView showing the same text is skipped, and null means nothing matched
     * anywhere in the tree.
     */
    static View findButton(View v, String text) {
        if (v instanceof Button && ((Button) v).getText().toString().equals(text)) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = findButton(((ViewGroup) v).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The system's permission dialog: the user answers, Android reports to the activity. */
    static void answerPermissions(ProfileActivity p, boolean grant) {
        // Robolectric records requestPermissions as a started-for-result intent with this action;
        // taking it here leaves the queue holding only what the screen starts after the answer,
        // and the assertNull proves it started nothing before then.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(p).getNextStartedActivityForResult().intent.getAction());
        assertNull("nothing else starts before the answer", shadowOf(p).getNextStartedActivityForResult());
        ShadowActivity.PermissionsRequest asked = shadowOf(p).getLastRequestedPermission();
        assertTrue(Arrays.asList(asked.requestedPermissions).contains(Manifest.permission.CAMERA));
        // One result per requested permission, all granted or all denied; a request for two
        // permissions gets two GRANTED entries.
        int[] results = new int[asked.requestedPermissions.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (grant) {
            // The grant also goes into the shadow application, so that permission checks the
            // screen makes after the callback see it; a refusal leaves the earlier state
            // untouched.
            shadowOf(Host.app()).grantPermissions(asked.requestedPermissions);
        }
        // Answers with the screen's own request code, so the screen's handling for that request
        // runs.
        p.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results);
        Host.idle();
    }

    static void writePicture(OutputStream out) throws Exception {
        // A 1200x800 picture of one colour saved as JPEG at quality 90; the try block closes the
        // stream it is given, so callers pass a fresh stream.
        Bitmap b = Bitmap.createBitmap(1200, 800, Bitmap.Config.ARGB_8888);
        b.eraseColor(0xff3366cc);
        try (OutputStream o = out) {
            b.compress(Bitmap.CompressFormat.JPEG, 90, o);
        }
    }

    @Test
    public void galleryPhotoIsCroppedCompressedUploadedAndShown() throws Exception {
        ProfileActivity p = profile();
        TLStorage sto = new TLStorage(Host.app());
        // Kept so the wait below can tell when the upload has stored a new image URL.
        String before = sto.getValueString("image");
        assertEquals("Kiran Steels", ((TextView) p.findViewById(R.id.txtName)).getText().toString());
        assertEquals("V3001", ((TextView) p.findViewById(R.id.txtPERNR)).getText().toString());
        assertEquals("Version :1.0", ((TextView) p.findViewById(R.id.tv_version)).getText().toString());

        choose(p, R.id.btnGallery);
        answerPermissions(p, true);                     // the gallery resumes once granted
        ShadowActivity.IntentForResult pick = shadowOf(p).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // A real JPEG in the cache folder, returned as a file Uri in the way a gallery app answers
        // ACTION_PICK.
        File photo = new File(Host.app().getCacheDir(), "gallery.jpg");
        writePicture(new FileOutputStream(photo));
        shadowOf(p).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));

        // The screen answers the pick by starting the cropper; the test opens that intent as a
        // real activity, taps Crop and carries the cropper's result code and intent back, as
        // Android would on return.
        ShadowActivity.IntentForResult crop = shadowOf(p).getNextStartedActivityForResult();
        Activity cropper = Host.open(crop.intent);
        findButton(cropper.getWindow().getDecorView(), "Crop").performClick();
        shadowOf(p).receiveResult(crop.intent, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());

        // The upload runs off the main thread, so the test polls for up to 15 seconds until the
        // stored image value differs from the one read before.
        assertTrue(Host.await(() -> !sto.getValueString("image").equals(before), 15000));
        assertTrue(sto.getValueString("image").contains("getimage/pic_V3001_"));
        // Fetches the picture back from the stored URL: the 1200x800 source must arrive as
        // 500x500, so both the crop and the resize took effect before the upload.
        try (InputStream in = new URL(sto.getValueString("image")).openStream()) {
            Bitmap uploaded = BitmapFactory.decodeStream(in);
            assertEquals(500, uploaded.getWidth());
            assertEquals(500, uploaded.getHeight());
        }
    }

    @Test
    public void cameraAsksForPermissionsThenCropsTheCapture() throws Exception {
        ProfileActivity p = profile();
        choose(p, R.id.btnCamera);
        answerPermissions(p, true);
        ShadowActivity.IntentForResult camera = shadowOf(p).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // EXTRA_OUTPUT is where the screen expects the camera to write; the test writes there and
        // returns RESULT_OK with no data, as camera apps do when given an output Uri.
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        writePicture(p.getContentResolver().openOutputStream(output));     // the camera app's part
        shadowOf(p).receiveResult(camera.intent, Activity.RESULT_OK, null);

        ShadowActivity.IntentForResult crop = shadowOf(p).getNextStartedActivityForResult();
        Activity cropper = Host.open(crop.intent);
        assertFalse("the cropper reads the capture", cropper.isFinishing());
    }

    @Test
    public void captureReachesTheScreenTheSystemRecreatedWhileTheCameraWasOpen() throws Exception {
        ProfileActivity p = profile();
        // With both permissions granted beforehand, choose starts the camera straight away, so the
        // next started intent is the capture and not a permission request.
        shadowOf(Host.app()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        choose(p, R.id.btnCamera);
        ShadowActivity.IntentForResult camera = shadowOf(p).getNextStartedActivityForResult();
        writePicture(p.getContentResolver().openOutputStream(camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)));
        // low on memory, Android ends the app behind the camera, keeping the screen's saved state
        Bundle state = new Bundle();
        // Saving p's state and building a new activity from that bundle acts out Android ending
        // the process; the camera's result then reaches back, which has only its restored state
        // and whatever outlived p to find the capture.
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(p, state);
        ProfileActivity back = Robolectric.buildActivity(ProfileActivity.class)
                .create(state).start().restoreInstanceState(state).postCreate(state).resume().visible().get();
        shadowOf(back).receiveResult(camera.intent, Activity.RESULT_OK, null);
        assertFalse("the cropper reads the capture", Host.open(shadowOf(back).getNextStartedActivityForResult().intent).isFinishing());
    }

    @Test
    public void refusedPermissionsOrAnEmptyCaptureStopWithAMessage() throws Exception {
        ProfileActivity p = profile();
        choose(p, R.id.btnCamera);
        answerPermissions(p, false);
        // With the permissions refused, the screen must show this alert and start neither the
        // camera nor the gallery.
        Dialog alert = ShadowDialog.getLatestDialog();
        assertEquals("Please allow the required permissions from the app settings to use this feature.",
                ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
        assertNull(shadowOf(p).getNextStartedActivityForResult());

        shadowOf(Host.app()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        choose(p, R.id.btnCamera);
        ShadowActivity.IntentForResult camera = shadowOf(p).getNextStartedActivityForResult();
        // RESULT_OK with nothing written at the output Uri must end in a toast, with no cropper
        // started.
        shadowOf(p).receiveResult(camera.intent, Activity.RESULT_OK, null);    // nothing written
        assertEquals("Unable to capture Image", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(p).getNextStartedActivityForResult());
    }
}

/*
 * Drives ChatActivity's attach dialog under Robolectric and checks the results in the app's
 * database and on the test server. Each pick becomes a row in the files table linked to a chat
 * row. Tests that start MyService or SyncService then wait for the upload status and the message
 * status to change. Tests that start neither see only the queued state. Static helpers at the top
 * set up a logged-in process, talk to the server over plain HTTP, write pictures to external
 * storage and read the files and chat tables back.
 */
package com.dorvevia.shaktichatapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;

import appconfig.API;
import com.dorvevia.shaktichatapp.DataBase.DBHelper;
import com.dorvevia.shaktichatapp.DataBase.DBTableChats;
import com.dorvevia.shaktichatapp.DataBase.DBTableFiles;
import com.dorvevia.shaktichatapp.services.MyService;
import com.dorvevia.shaktichatapp.services.SyncService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** A photo or video attached in a chat is queued, uploaded and its message sent. */
@RunWith(RobolectricTestRunner.class)
public class AttachTest {

    // ---- shared by the chat tests: the login state, the peers' side over HTTP, the device's files

    /** A new app process where the user logged in: what LoginActivity stores after getUser. */
    static void loggedIn(String category, String number, String password) throws Exception {
        Host.endXmpp();
        Host.freshFileProvider();
        Host.bindServices();
        // Storage, camera and location permissions are granted before the login, so later screens
        // and services find them already held.
        shadowOf(Host.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        DashboardTest.loggedIn(category, number, password);
    }

    /** A GET (form null), form POST or multipart POST of one file as field "attachment". */
    static byte[] http(String url, String form, String sapId, File file) throws Exception {
        // With a file, the multipart body is hand-written with the fixed boundary "part" and no
        // per-file Content-Type. setDoOutput turns the request into a POST.
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        if (file != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "multipart/form-data; boundary=part");
            try (OutputStream o = c.getOutputStream()) {
                o.write(("--part\r\nContent-Disposition: form-data; name=\"sap_id\"\r\n\r\n" + sapId + "\r\n--part\r\n"
                        + "Content-Disposition: form-data; name=\"attachment\"; filename=\"" + file.getName()
                        + "\"\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                o.write(Files.readAllBytes(file.toPath()));
                o.write("\r\n--part--\r\n".getBytes(StandardCharsets.UTF_8));
            }
        } else if (form != null) {
            // A form string alone is sent as the raw POST body, with no Content-Type set here.
            c.setDoOutput(true);
            c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        }
        // getInputStream throws for an error status, so a server failure fails the calling test
        // instead of returning a body.
        try (InputStream in = c.getInputStream()) {
            return in.readAllBytes();
        }
    }

    static byte[] http(String url, String form) throws Exception {
        return http(url, form, null, null);
    }

    /** A PNG of the given size, on the device's storage. */
    static File picture(String path, int w, int h) throws Exception {
        File f = new File(Environment.getExternalStorageDirectory(), path);
        // Creates DCIM or any other missing parent so the write succeeds on fresh storage.
        f.getParentFile().mkdirs();
        try (FileOutputStream o = new FileOutputStream(f)) {
            // A blank bitmap; only its size matters, to the chat row's width_height extra.
            Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, o);
        }
        return f;
    }

    static ChatActivity openChat(String sapId, String xmpp, String name) {
        // The peer is given by id, XMPP user and name; the other two extras are fixed for every
        // test here.
        return (ChatActivity) Host.open(new Intent(Host.app(), ChatActivity.class).putExtra("chat_user_id", sapId)
                .putExtra("chat_user_xmpp", xmpp).putExtra("chat_user_name", name)
                .putExtra("delivery_type", "I").putExtra("group_id", "0"));
    }

    static void startMyService() {
        // Creates the service and delivers one start command with startId 1.
        Robolectric.buildService(MyService.class).create().startCommand(0, 1);
    }

    static List<DBTableFiles> files() {
        // Ordered by id, so index 0 is the earliest queued file.
        return new DBHelper(Host.app()).getFiles("SELECT * FROM files ORDER BY id");
    }

    static DBTableChats chatRow(long id) {
        // get(0) throws if no chat row has that id.
        return new DBHelper(Host.app()).selectChats("SELECT * FROM chat WHERE id=" + id).get(0);
    }

    // ---- attaching

    ChatActivity chat;

    @Before
    public void vendorChatsWithVendor() throws Exception {
        // Each test runs as vendor 3001 chatting with V3002.
        loggedIn("V", "3001", "steel@123");
    }

    /** Picks from the gallery (or camera) in the dialog that the attach button opens; returns the started intent. */
    Intent choose(int button, int source) {
        // Clicks the attach button, then the source button in the dialog it opened, and takes the
        // activity started for a result.
        chat.findViewById(button).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).findViewById(source).performClick();
        return shadowOf(chat).getNextStartedActivityForResult().intent;
    }

    void answer(Intent request, Uri picked) {
        // Delivers RESULT_OK with the picked URI as the data, as the chosen app would.
        shadowOf(chat).receiveResult(request, Activity.RESULT_OK, new Intent().setData(picked));
    }

    @Test
    public void galleryPhotoIsUploadedAndItsMessageSent() throws Exception {
        // Started before the chat opens; the tests that never start it see no upload.
        startMyService();
        chat = openChat("V3002", "v3002", "Jain Wires");
        // A 1200 by 600 picture scaled to 1000 wide keeps its shape: 600 * 1000 / 1200 = 500,
        // hence 1000_500 below.
        answer(choose(R.id.btnAttachImage, R.id.btnGallery), Uri.fromFile(picture("DCIM/shop.png", 1200, 600)));

        assertTrue(Host.await(() -> files().size() == 1 && files().get(0).upload_status == 2, 15000));
        DBTableFiles f = files().get(0);
        assertTrue(f.filepath_local.startsWith(new File(Environment.getExternalStorageDirectory(), "shaktiapp").getPath()));
        // The server's copy, fetched by its server path, must match the local copy byte for byte.
        assertArrayEquals(Files.readAllBytes(new File(f.filepath_local).toPath()), http(API.URL_DOWNLOAD_FILE + f.filepath_server, null));
        assertTrue(Host.await(() -> chatRow(f.chat_id).status.equals("P"), 10000));
        DBTableChats row = chatRow(f.chat_id);
        assertEquals(f.filepath_server, row.file_path);
        assertEquals("F", row.msg_type);
        assertEquals("1000_500", row.extra);          // scaled to fit 1000 wide
        // The open chat's in-memory list must show the same status as the database.
        assertEquals("P", ChatActivity.chatlist.stream().filter(c -> c.id == row.id).findFirst().get().status);
    }

    @Test
    public void cameraPhotoAndVideosAreQueuedAsFiles() throws Exception {
        chat = openChat("V3002", "v3002", "Jain Wires");
        Intent camera = choose(R.id.btnAttachImage, R.id.btnCamera);
        Uri out = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);      // the camera app writes the photo there
        try (OutputStream o = Host.app().getContentResolver().openOutputStream(out)) {
            o.write(Files.readAllBytes(picture("DCIM/cam.png", 80, 60).toPath()));
        }
        // The camera result carries no data; the photo is read from the URI the app passed out.
        shadowOf(chat).receiveResult(camera, Activity.RESULT_OK, new Intent());
        File clip = new File(Environment.getExternalStorageDirectory(), "DCIM/clip.mp4");
        // A few fixed bytes are enough for a file the app copies as a video.
        Files.write(clip.toPath(), new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'});
        answer(choose(R.id.btnAttachVideo, R.id.btnCamera), Uri.fromFile(clip));
        // Both video sources pick the same clip, and each pick queues its own row with the same
        // copied path.
        answer(choose(R.id.btnAttachVideo, R.id.btnGallery), Uri.fromFile(clip));
        Host.idle();

        List<DBTableFiles> queued = files();
        assertEquals(3, queued.size());
        assertTrue(queued.get(0).filepath_local.matches(".*/shaktiapp/temp_\\d+\\.jpg"));
        // 80 by 60 is under the 1000 width, so its size is kept.
        assertEquals("80_60", chatRow(queued.get(0).chat_id).extra);
        for (DBTableFiles f : queued.subList(1, 3)) {
            assertEquals(new File(Environment.getExternalStorageDirectory(), "shaktiapp/clip.mp4").getPath(), f.filepath_local);
        }
        for (DBTableFiles f : queued) {
            assertEquals(0, f.upload_status);
            DBTableChats row = chatRow(f.chat_id);
            // Type, status, recipient and an empty file path, joined into one string.
            assertEquals("F/U/V3002/", row.msg_type + "/" + row.status + "/" + row.msg_to + "/" + row.file_path);
        }
        assertNull(ShadowToast.getTextOfLatestToast());     // no "Unable to ..." toast
    }

    @Test
    public void missingLocalFileIsMarkedAndItsMessageNotSent() throws Exception {
        chat = openChat("V3002", "v3002", "Jain Wires");      // XMPP not started yet: queued only
        answer(choose(R.id.btnAttachImage, R.id.btnGallery), Uri.fromFile(picture("DCIM/gone.png", 50, 50)));
        assertTrue(Host.await(() -> files().size() == 1, 5000));
        // The queued copy is deleted before any upload runs.
        assertTrue(new File(files().get(0).filepath_local).delete());

        Robolectric.buildService(SyncService.class).create();        // its first pass uploads what is pending
        // The missing file is marked with status 4.
        assertTrue(Host.await(() -> files().get(0).upload_status == 4, 5000));
        // The condition never holds, so this waits the full second, giving a send time to happen
        // before checking that none did.
        Host.await(() -> false, 1000);
        assertEquals("U", chatRow(files().get(0).chat_id).status);
    }

    @Test
    public void failedUploadReturnsToPendingAndTheNextSyncRetriesIt() throws Exception {
        String upload = API.URL_UPLOAD_FILE;
        API.URL_UPLOAD_FILE = "https://chatportal.example:9/api/chat/uploadFile";     // server unreachable
        // The finally restores the shared static URL so later tests reach the server.
        try {
            startMyService();
            Robolectric.buildService(SyncService.class).create();
            chat = openChat("V3002", "v3002", "Jain Wires");
            answer(choose(R.id.btnAttachImage, R.id.btnGallery), Uri.fromFile(picture("DCIM/retry.png", 50, 50)));
            // The row first reaches status 1, then returns to 0 after the failed attempt.
            assertTrue(Host.await(() -> files().size() == 1 && files().get(0).upload_status == 1, 5000));
            assertTrue(Host.await(() -> files().get(0).upload_status == 0, 15000));
        } finally {
            API.URL_UPLOAD_FILE = upload;
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));        // SyncService's next pass
        // The URL is restored by now, so the retried upload succeeds and the message is sent.
        assertTrue(Host.await(() -> files().get(0).upload_status == 2, 15000));
        assertTrue(Host.await(() -> chatRow(files().get(0).chat_id).status.equals("P"), 10000));
    }
}

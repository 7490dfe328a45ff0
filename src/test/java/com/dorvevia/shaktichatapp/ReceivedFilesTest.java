/*
 * Tests receiving files as vendor V3001 from V3002. peerSends uploads a file on V3002's behalf and
 * posts a message of type F pointing at it. received() starts the service, waits until every
 * file's row is in the local database and opens the chat. Rows of ChatActivity.mRecyclerView are
 * then driven by adapter position through shownView and click. The tests check the bytes saved
 * under shaktiapp on external storage, the requests in the backend log and the intents each tap
 * starts. They also cover a long press that must not download, a file name that points outside the
 * folder and DownloadService releasing its wake lock.
 */
package com.dorvevia.shaktichatapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import appconfig.API;
import com.dorvevia.shaktichatapp.DataBase.DBHelper;
import com.dorvevia.shaktichatapp.DataBase.DBTableChats;
import com.dorvevia.shaktichatapp.services.DownloadService;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

/** A received file is downloaded with the chat's download button and opened. */
@RunWith(RobolectricTestRunner.class)
public class ReceivedFilesTest {

    /**
     * Set by received(); the tests read intents the chat started from it.
     */
    ChatActivity chat;

    @Before
    public void vendorReceives() throws Exception {
        AttachTest.loggedIn("V", "3001", "steel@123");
    }

    /** V3002's phone uploads the file and sends it to V3001 as fileName; returns the server's name. */
    static String peerSends(byte[] content, String fileName, String extra) throws Exception {
        // The regex drops everything up to the last slash, so "../escape.txt" only gives the temp
        // file the suffix "escape.txt" and it stays in the temp folder.
        File f = File.createTempFile("peer", fileName.replaceAll(".*/", ""));
        Files.write(f.toPath(), content);
        // The upload answers with JSON whose "file" field is the name the server stores the file
        // under; the message points to that name, while file_name is the name the receiver saves
        // it as.
        String name = new JSONObject(new String(AttachTest.http(API.URL_UPLOAD_FILE, null, "V3002", f),
                StandardCharsets.UTF_8)).getString("file");
        // System.nanoTime makes each message id unique; delivery_type, group_id and extra are sent
        // exactly as given.
        JSONObject row = new JSONObject().put("id", System.nanoTime()).put("msg_from", "V3002").put("msg_to", "V3001")
                .put("msg_type", "F").put("file_path", name).put("file_name", fileName).put("msg", "")
                .put("delivery_type", "I").put("group_id", "").put("extra", extra);
        // The sync endpoint takes a URL-encoded JSON array, here holding one row.
        AttachTest.http(API.URL_SYNC_MESSEGE_MULTI, "sap_id=V3002&data=" + URLEncoder.encode(new JSONArray().put(row).toString(), "UTF-8"));
        return name;
    }

    /** Syncs the messages, opens the chat with the sender and returns the position of the first file's row. */
    int received(String... names) {
        AttachTest.startMyService();
        DBHelper db = new DBHelper(Host.app());
        for (String name : names) {
            // Each file name is polled for up to 10 seconds until its row is in the chat table, so
            // the chat opens with every file already listed.
            assertTrue(Host.await(() -> !db.selectChats("SELECT * FROM chat WHERE file_path='" + name + "'").isEmpty(), 10000));
        }
        chat = AttachTest.openChat("V3002", "v3002", "Jain Wires");
        return position(names[0]);
    }

    int position(String name) {
        // Linear scan of the chat list by file_path; a name that is missing fails the test with an
        // AssertionError carrying that name.
        for (int i = 0; i < ChatActivity.chatlist.size(); i++) {
            if (ChatActivity.chatlist.get(i).file_path.equals(name)) {
                return i;
            }
        }
        throw new AssertionError(name);
    }

    /** Scrolls to the row and returns one of its views, which must be shown. */
    static View shownView(int position, int id) {
        RecyclerView list = ChatActivity.mRecyclerView;
        // Scrolling and idling make the RecyclerView bind the row;
        // findViewHolderForAdapterPosition returns null for a row that is not laid out.
        list.scrollToPosition(position);
        Host.idle();
        View view = list.findViewHolderForAdapterPosition(position).itemView.findViewById(id);
        assertTrue("shown", view.isShown());
        return view;
    }

    /** Scrolls to the row and taps one of its views, which must be shown. */
    void click(int position, int id) {
        shownView(position, id).performClick();
    }

    static File inAppFolder(String name) {
        return new File(Environment.getExternalStorageDirectory(), "shaktiapp/" + name);
    }

    /** What the chat backend logged of the requests it served. */
    static String serverLog() throws Exception {
        // Read from a path relative to the working directory; the tests look in it for the getFile
        // requests the backend served.
        return new String(Files.readAllBytes(Paths.get("stubs/run/backend.log")), StandardCharsets.UTF_8);
    }

    @Test
    public void receivedPhotoDownloadsInLargeSizeAndOpensInImageViewer() throws Exception {
        byte[] png = Files.readAllBytes(AttachTest.picture("x.png", 64, 48).toPath());
        // A real 64x48 PNG, so the image viewer has a picture it can decode.
        String name = peerSends(png, "photo.png", "64_48");
        int pos = received(name);
        DBTableChats row = ChatActivity.chatlist.get(pos);

        click(pos, R.id.btnDownload);
        // The flag is already set when the click returns, so the download is under way before the
        // wait starts.
        assertTrue(row.downloading);
        assertTrue(Host.await(() -> !row.downloading, 10000));
        assertEquals(100, row.downloadprogress);
        assertArrayEquals(png, Files.readAllBytes(inAppFolder("photo.png").toPath()));
        // Photos are fetched with the "/large" suffix; the video test below matches the name
        // followed by a space, meaning no suffix.
        assertTrue(serverLog().contains("GET /api/chat/getFile/" + name + "/large "));
        // On completion the chat offers the file to a viewer through the app's content provider.
        Intent view = shadowOf(chat).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("content://com.dorvevia.shaktichatapp.provider/shaktiapp/photo.png", view.getDataString());

        click(pos, R.id.bubbleIn);
        Intent open = shadowOf(chat).getNextStartedActivity();
        assertEquals(ImageViewer.class.getName(), open.getComponent().getClassName());
        assertEquals(inAppFolder("photo.png").getPath(), open.getStringExtra("path"));
        ImageViewer viewer = (ImageViewer) Host.open(open);
        // The viewer hides its progress bar once the picture has loaded.
        assertTrue(Host.await(() -> viewer.findViewById(R.id.progressBar3).getVisibility() == View.GONE, 10000));
    }

    @Test
    public void downloadedVideoPlaysInThePlayerAndDocumentOpensThroughTheProvider() throws Exception {
        // Eight bytes each: a short MP4 header and "%PDF-1.4", which the length checks below
        // count.
        String video = peerSends(new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'}, "clip.mp4", "");
        String pdf = peerSends("%PDF-1.4".getBytes(StandardCharsets.UTF_8), "terms.pdf", "");
        int v = received(video, pdf);
        click(v, R.id.btnDownload);
        click(position(pdf), R.id.btnDownload);
        DBTableChats a = ChatActivity.chatlist.get(v), b = ChatActivity.chatlist.get(position(pdf));
        assertTrue(Host.await(() -> !a.downloading && !b.downloading, 10000));
        assertEquals(8, inAppFolder("clip.mp4").length());
        assertEquals(8, inAppFolder("terms.pdf").length());
        assertTrue(serverLog().contains("GET /api/chat/getFile/" + video + " "));
        // Drains the viewer intents started when the downloads finished, so the next intent read
        // is the one the tap starts.
        while (shadowOf(chat).getNextStartedActivity() != null) {
            // the viewers offered on completion
        }

        click(v, R.id.bubbleIn);
        Intent play = shadowOf(chat).getNextStartedActivity();
        assertEquals(MyPlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(inAppFolder("clip.mp4").getPath(), play.getStringExtra("url"));
        assertFalse(Host.open(play).isFinishing());
        click(position(pdf), R.id.bubbleIn);
        Intent doc = shadowOf(chat).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, doc.getAction());
        assertEquals("content://com.dorvevia.shaktichatapp.provider/shaktiapp/terms.pdf", doc.getDataString());
        assertEquals("application/pdf", doc.getType());
        // Without the read grant, the app asked to open the document could not read the content
        // Uri.
        assertTrue((doc.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    /** Holds a finger on the view past the long-press time, then lifts it, as the touch screen reports it. */
    static void holdAndLift(View view) {
        // Down and up share one down time; advancing the clock by the long-press timeout plus 100
        // ms fires the long-press callback before the up event arrives.
        long down = android.os.SystemClock.uptimeMillis();
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(down, down, android.view.MotionEvent.ACTION_DOWN, 5, 5, 0));
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(android.view.ViewConfiguration.getLongPressTimeout() + 100));
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(down, android.os.SystemClock.uptimeMillis(), android.view.MotionEvent.ACTION_UP, 5, 5, 0));
        Host.idle();
    }

    @Test
    public void longPressOpensOnlyTheMenuAndAFileNoAppViewsStaysDownloaded() throws Exception {
        String name = peerSends("k=v".getBytes(StandardCharsets.UTF_8), "settings.cfg", "");
        int pos = received(name);
        DBTableChats row = ChatActivity.chatlist.get(pos);
        holdAndLift(shownView(pos, R.id.bubbleIn));
        assertTrue("menu shown", ShadowDialog.getLatestDialog().isShowing());
        // A lift after a long press must not count as a tap, so no download may have started.
        assertFalse("the lift is no tap", row.downloading || row.downloadprogress > 0);
        ShadowDialog.getLatestDialog().cancel();

        // With activity checking on, startActivity throws when nothing resolves the intent, and
        // the app must answer with a toast while keeping the downloaded file.
        shadowOf(Host.app()).checkActivities(true);       // Android finds no viewer for the file
        click(pos, R.id.btnDownload);
        assertTrue(Host.await(() -> !row.downloading, 10000));
        // The three bytes of "k=v".
        assertEquals(3, inAppFolder("settings.cfg").length());
        assertEquals("No app available to open file", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void fileNameLeadingOutOfTheAppFolderIsNotDownloaded() throws Exception {
        // The name "../escape.txt" would resolve one folder above shaktiapp.
        String name = peerSends("x".getBytes(StandardCharsets.UTF_8), "../escape.txt", "");
        int pos = received(name);
        click(pos, R.id.btnDownload);
        // Waits 1.5 seconds for a download that must not begin; afterwards the row is not
        // downloading, nothing is written at the storage root and the backend never served the
        // file.
        Host.await(() -> false, 1500);
        assertFalse(ChatActivity.chatlist.get(pos).downloading);
        assertFalse(new File(Environment.getExternalStorageDirectory(), "escape.txt").exists());
        assertFalse(serverLog().contains("GET /api/chat/getFile/" + name));
    }

    @Test
    public void downloadServiceFetchesInTheBackgroundAndReleasesItsWakeLock() throws Exception {
        String name = peerSends("report".getBytes(StandardCharsets.UTF_8), "report.txt", "");
        // Starts the service directly with a destination path and a download URL, without going
        // through the chat.
        DownloadService.start(Host.app(), 7, inAppFolder("report.txt").getPath(), API.URL_DOWNLOAD_FILE + name);
        Host.follow();
        // The six bytes of "report" must arrive, and the wake lock the service took must be
        // released within five seconds.
        assertTrue(Host.await(() -> inAppFolder("report.txt").length() == 6, 10000));
        assertTrue(Host.await(() -> !ShadowPowerManager.getLatestWakeLock().isHeld(), 5000));
    }
}

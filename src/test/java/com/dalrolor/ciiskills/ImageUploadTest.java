/*
 * Checks that the launcher's upload button sends each image still marked pending to an HTTP server
 * on local port 8090, and that each one the server accepts is marked sent. Setup imports the
 * sample schedule, writes three seeded random images into the camera session folder and registers
 * them, with the second already marked, so every test starts from statuses NYN. Each test then
 * starts the ImageServer or its own HttpServer and calls upload. It then compares the server's
 * folder, the status column read by statuses, the status text and the progress dialog.
 */
package com.dalrolor.ciiskills;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.ProgressDialog;
import android.database.Cursor;
import android.widget.TextView;

import com.dalrolor.database.DatabaseHelper;
import com.dalrolor.upload.IndividualActivity;

import com.sun.net.httpserver.HttpServer;

import imageserver.ImageServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Random;

/**
 * Images to the web server: the launcher's "Upload images" against the stand-in server on port 8090.
 */
@RunWith(RobolectricTestRunner.class)
public class ImageUploadTest {

    /**
     * Index 1 is marked uploaded in setup, so only indexes 0 and 2 are pending.
     */
    private static final String[] NAMES = {"C-1_start.jpg", "C-1_end.jpg", "C-2_start.jpg"};
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Folder the ImageServer stores received files in; its listing is compared with NAMES.
     */
    private File received;
    private ImageServer server;
    private IndividualActivity launcher;
    private DatabaseHelper db;
    private File session;
    /**
     * Bytes written for each name, kept to compare byte for byte with what the server stored.
     */
    private final byte[][] photos = new byte[3][];

    /** Three captured images as CameraActivity leaves them (the second already uploaded). */
    @Before
    public void capture() throws Exception {
        received = tmp.newFolder("uploads");
        server = new ImageServer(received);
        launcher = AppDriver.startLauncher();
        AppDriver.importSchedule(launcher, AppDriver.resourceFile("sample-schedule.xml").getPath());
        db = DatabaseHelper.getInstance(launcher.getApplicationContext());
        session = CameraActivity.sessionFolder(launcher.getApplicationContext());
        // A fixed seed gives the same contents on every run; the sizes come out as 1200000, 3001
        // and 3002 bytes.
        Random random = new Random(7);
        for (int i = 0; i < 3; i++) {
            // the first spans three reads of the uploader's 512000-byte buffer
            photos[i] = new byte[i == 0 ? 1200000 : 3000 + i];
            random.nextBytes(photos[i]);
            Files.write(new File(session, NAMES[i]).toPath(), photos[i]);
            // The seconds digit of the time differs per image, and statuses expects the three rows
            // back in this insertion order, one letter each.
            db.insertImageDetails(NAMES[i], "01/02/2025 10:00:0" + i, "", "");
        }
        db.markUploaded(NAMES[1]);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Waits until the latest toast is one of the two messages that end a run, so toasts shown
     * during the run, such as a missing-file notice, are passed over; returns that final message.
     */
    private String upload() {
        launcher.findViewById(R.id.uploadButton).performClick();
        AppDriver.waitFor(() -> Arrays.asList("Response images uploaded", "Upload failed, try again!!!")
                .contains(ShadowToast.getTextOfLatestToast()));
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * Concatenates the status column of every image row in cursor order, for example NYN before an
     * upload.
     */
    private String statuses() {
        StringBuilder s = new StringBuilder();
        Cursor cursor = db.getImagesCursor();
        while (cursor.moveToNext()) {
            s.append(cursor.getString(cursor.getColumnIndex("status")));
        }
        cursor.close();
        return s.toString();
    }

    private String screen() {
        return ((TextView) launcher.findViewById(R.id.uploadStatus)).getText().toString();
    }

    @Test
    public void thePendingImagesReachTheServer() throws Exception {
        server.start(8090);
        assertEquals("NYN", statuses());
        assertEquals("Response images uploaded", upload());
        // The view tree and the server folder are printed only to help read a failure; no
        // assertion uses them.
        StringBuilder shown = new StringBuilder();
        StartScreenTest.describe(launcher.findViewById(R.id.uploadStatus).getRootView(), "", shown);
        System.out.println("Server folder: " + Arrays.toString(received.list()) + "\nScreen:\n" + shown);

        // Only the two pending images are sent: NAMES[1] never reaches the server, although the
        // screen count below includes it.
        assertEquals(new HashSet<>(Arrays.asList(NAMES[0], NAMES[2])), new HashSet<>(Arrays.asList(received.list())));
        assertArrayEquals(photos[0], Files.readAllBytes(new File(received, NAMES[0]).toPath()));
        assertArrayEquals(photos[2], Files.readAllBytes(new File(received, NAMES[2]).toPath()));
        assertEquals("YYY", statuses());
        // The count is of rows now marked, 3 of 3, not of files sent in this run.
        assertEquals("Images uploaded: 3 of 3", screen());
        // The progress dialog counts all three images and is no longer showing once the run ends.
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertFalse(progress.isShowing());
        assertEquals(3, progress.getMax());
        assertEquals(3, progress.getProgress());
    }

    @Test
    public void aMissingFileIsToldAndLeftPending() throws Exception {
        server.start(8090);
        // With NAMES[2] gone from storage the run still ends in the success toast, after a
        // separate notice, and that row stays N.
        assertTrue(new File(session, NAMES[2]).delete());
        assertEquals("Response images uploaded", upload());
        assertTrue(ShadowToast.showedToast("Image missing from storage"));
        assertEquals(Arrays.asList(NAMES[0]), Arrays.asList(received.list()));
        assertEquals("YYN", statuses());
        assertEquals("Images uploaded: 2 of 3", screen());
    }

    @Test
    public void withTheServerStoppedNothingIsMarked() throws Exception {
        // Starting then stopping leaves nothing listening on 8090, so the upload cannot connect.
        server.start(8090);
        server.stop();
        assertEquals("Upload failed, try again!!!", upload());
        assertTrue(ShadowToast.showedToast("Unable to upload images"));
        // A failed run changes no status and leaves the status text empty.
        assertEquals("NYN", statuses());
        assertEquals("", screen());
    }

    /** Only a reply line "UPLOAD DONE", in any case, marks the image; any other reply fails the run. */
    @Test
    public void onlyAnUploadDoneReplyMarks() throws Exception {
        // A second server on the loopback address and the same port, answering each request by its
        // fileName header.
        HttpServer other = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8090), 0);
        other.createContext("/", exchange -> {
            // Only NAMES[2] gets Upload Done, in mixed case; NAMES[0] gets DISK FULL.
            byte[] reply = (NAMES[2].equals(exchange.getRequestHeaders().getFirst("fileName"))
                    ? "Upload Done\n" : "DISK FULL\n").getBytes();
            // The request body is read to its end before the reply is sent.
            exchange.getRequestBody().readAllBytes();
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        other.start();
        try {
            assertEquals("Upload failed, try again!!!", upload());
        } finally {
            // Stopped in finally so the port is freed even when the assertion fails.
            other.stop(0);
        }
        // NAMES[2] is marked from its own reply although the run as a whole reports failure;
        // NAMES[0] stays N.
        assertEquals("NYY", statuses());
        assertEquals("", screen());
    }
}

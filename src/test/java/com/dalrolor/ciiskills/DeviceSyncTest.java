package com.dalrolor.ciiskills;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.dalrolor.annexure.PracticalXmlWriter;
import com.dalrolor.database.DatabaseHelper;
import com.dalrolor.miscellaneous.ServerDialog;
import com.dalrolor.upload.IndividualActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.EOFException;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Device to device, each side against a peer in the test that speaks the other side's protocol on
 * 127.0.0.1: port 8080 carries the response XML, 8081 the media as serialized byte arrays (the
 * count as text, then name and content of each file).
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceSyncTest {

    private final ExecutorService peer = Executors.newCachedThreadPool();
    private static Dialog receiver;

    /** Closing the receiver frees its ports for the next test. */
    @After
    public void closeReceiver() {
        if (receiver != null && receiver.isShowing()) {
            close(receiver);
        }
        receiver = null;
    }

    // ---- receiving side: ServerDialog from the launcher's Receive button ----

    @Test
    public void receiverMergesAResponseAndStoresItsMedia() throws Exception {
        Dialog dialog = openReceiver();
        DatabaseHelper db = db();
        send(response(candidate("C-1", qp("Practical", "p1", "T1", "v1.mp4")) + candidate("C-4", qp("Theory", "t4", "T2", null))),
                "v1.mp4", "p1-id.jpg", "t4-id.jpg");
        AppDriver.waitFor(() -> db.getVideoSyncStatus("v1.mp4").equals("N") && images(db).equals("p1-id.jpg,t4-id.jpg")
                && responseFile().contains("C-4"));

        String merged = db.getCandidateXml();
        assertTrue(merged.contains("candidateid=\"C-1\"") && merged.contains("<video filename=\"v1.mp4\"/>"));
        assertEquals(merged, AppDriver.responseFileXml(app()));
        File folder = CameraActivity.sessionFolder(app());
        assertEquals("content of v1.mp4", new String(Files.readAllBytes(new File(folder, "v1.mp4").toPath())));
        assertTrue(new File(folder, "t4-id.jpg").exists());
        close(dialog);
    }

    /**
     * Merge rules, over two sends: a new candidate is added, a new assessment type appended to a
     * known candidate, and the same type twice shows a conflict pair of rows; the tapped row's
     * version stays, and closing the dialog deletes the discarded version's media and their records.
     */
    @Test
    public void receiverMergesCandidatesAndResolvesConflictsByChoice() throws Exception {
        Dialog dialog = openReceiver();
        DatabaseHelper db = db();
        send(response(candidate("C-1", qp("Theory", "a1", "A-T", null)) + candidate("C-2", qp("Practical", "a2", "A-P", "a2.mp4"))),
                "a1-id.jpg", "a1-mid.jpg", "a2-id.jpg", "a2.mp4");
        AppDriver.waitFor(() -> responseFile().contains("C-2") && db.getVideoSyncStatus("a2.mp4").equals("N"));
        waitUntilReceiverIdle();

        send(response(candidate("C-1", qp("Theory", "b1", "B-T", null) + qp("Practical", "b1p", "B-NEW", null))
                + candidate("C-2", qp("Practical", "b2", "B-P", "b2.mp4")) + candidate("C-3", qp("Theory", "b3", "B-T3", null))),
                "b1-id.jpg", "b1-mid.jpg", "b2-id.jpg", "b2.mp4");
        // first conflict: C-1 Theory; keep the received one
        ViewGroup rows = (ViewGroup) dialog.findViewById(R.id.conflictViewer);
        AppDriver.waitFor(() -> rows.getChildCount() == 3);
        assertEquals("C-1|Asha O'Neil|A-T|Theory|Saved on this device", row(rows, 1));
        assertEquals("C-1|Asha O'Neil|B-T|Theory|Received from client", row(rows, 2));
        rows.getChildAt(2).performClick();
        // second conflict: C-2 Practical; keep the saved one
        AppDriver.waitFor(() -> rows.getChildCount() == 3 && row(rows, 1).startsWith("C-2"));
        rows.getChildAt(1).performClick();
        AppDriver.waitFor(() -> responseFile().contains("C-3") && db.getVideoSyncStatus("b2.mp4").equals("N"));

        String merged = db.getCandidateXml();
        assertFalse(merged.contains(">A-T<") || merged.contains(">B-P<"));
        assertTrue(merged.contains(">B-T<") && merged.contains(">B-NEW<") && merged.contains(">A-P<"));
        assertEquals(merged, AppDriver.responseFileXml(app()));

        close(dialog);
        // the discarded versions: C-1's first Theory and C-2's second Practical
        assertEquals("a2-id.jpg,b1-id.jpg,b1-mid.jpg", images(db));
        assertEquals("null", db.getVideoSyncStatus("b2.mp4"));
        assertEquals("N", db.getVideoSyncStatus("a2.mp4"));
        File folder = CameraActivity.sessionFolder(app());
        assertFalse(new File(folder, "b2.mp4").exists() || new File(folder, "a1-id.jpg").exists());
        assertTrue(new File(folder, "a2.mp4").exists());
    }

    /** Closing the receiver frees both ports: by back, and by the close icon once a port was taken. */
    @Test
    public void closingTheReceiverFreesItsPorts() throws Exception {
        Dialog dialog = openReceiver();
        connect(8081).close();
        AppDriver.waitFor(() -> dialog.getWindow().getDecorView().isAttachedToWindow());
        dialog.onBackPressed();
        assertFalse(dialog.isShowing());
        try (ServerSocket taken = new ServerSocket(8081)) {
            Dialog other = openReceiver();
            connect(8080).close();
            close(other);
        }
        new ServerSocket(8080).close();
    }

    // ---- sending side: ResponseSyncTask and MediaUploadTask from the launcher's Send button ----

    /**
     * Nothing listening: no dialog and nothing marked synced. Then against a listening peer: the
     * response, the present video and the pending images are sent and marked synced, but for the
     * image whose file is gone, which stays pending; the video whose file is missing is marked
     * NOTAVAILABLE.
     */
    @Test
    public void senderSendsResponseAndMediaAndMarksThemSynced() throws Exception {
        IndividualActivity launcher = AppDriver.startLauncher();
        AppDriver.importSchedule(launcher, AppDriver.resourceFile("sample-schedule.xml").getPath());
        DatabaseHelper db = db();
        File folder = CameraActivity.sessionFolder(app());
        assess(db, folder, "C-1", "PQ-1-1.mp4", true);
        assess(db, folder, "C-2", "PQ-1-2.mp4", false);
        Files.delete(new File(folder, "start-C-2.jpg").toPath());
        String sentXml = db.getResponseXml();

        ((EditText) launcher.findViewById(R.id.serverAddress)).setText("127.0.0.1");
        launcher.findViewById(R.id.sendButton).performClick();
        AppDriver.waitFor(() -> db.getVideoSyncStatus("PQ-1-2.mp4").equals("NOTAVAILABLE")
                && !ShadowDialog.getLatestDialog().isShowing());
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof android.support.v7.app.AlertDialog));
        assertEquals("N,N,N,N,N,N", syncStatuses(db));
        assertEquals("N", db.getVideoSyncStatus("PQ-1-1.mp4"));

        try (ServerSocket responses = new ServerSocket(8080); ServerSocket media = new ServerSocket(8081)) {
            Future<String> xml = peer.submit(() -> {
                try (Socket s = responses.accept()) {
                    return new String(s.getInputStream().readAllBytes(), "UTF-8");
                }
            });
            Future<Map<String, String>> files = peer.submit(() -> receive(media));
            launcher.findViewById(R.id.sendButton).performClick();
            AppDriver.waitFor(() -> files.isDone() && !ShadowDialog.getLatestDialog().isShowing());

            assertEquals(sentXml, xml.get());
            assertEquals("{PQ-1-1.mp4=video C-1, id-C-1.jpg=, start-C-1.jpg=, end-C-1.jpg=, id-C-2.jpg=, end-C-2.jpg=}",
                    files.get().toString());
        }
        assertEquals("Y,Y,Y,Y,N,Y", syncStatuses(db));
        assertEquals("Y", db.getVideoSyncStatus("PQ-1-1.mp4"));
    }

    // ---- helpers ----

    private static Context app() {
        return org.robolectric.RuntimeEnvironment.getApplication();
    }

    private static DatabaseHelper db() {
        return DatabaseHelper.getInstance(app());
    }

    private static Dialog openReceiver() throws Exception {
        IndividualActivity launcher = AppDriver.startLauncher();
        AppDriver.importSchedule(launcher, AppDriver.resourceFile("sample-schedule.xml").getPath());
        launcher.findViewById(R.id.receiveButton).performClick();
        receiver = ShadowDialog.getLatestDialog();
        return receiver;
    }

    /**
     * The receiver refuses a new client, and its close button, while its response or media thread
     * is still alive, so the next send or tap waits until both have ended.
     */
    private static void waitUntilReceiverIdle() {
        AppDriver.waitFor(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t.getClass().getName().startsWith(ServerDialog.class.getName() + "$")));
    }

    private static void close(Dialog dialog) {
        waitUntilReceiverIdle();
        dialog.findViewById(R.id.close).performClick();
        assertFalse(dialog.isShowing());
    }

    /** The receiver's response file as XML, "" until it is written. */
    private static String responseFile() {
        try {
            return AppDriver.responseFileXml(app());
        } catch (Exception e) {
            return "";
        }
    }

    private static String response(String candidates) {
        return "<response><candidates>" + candidates + "</candidates><annexures/></response>";
    }

    private static String candidate(String id, String papers) {
        return "<candidate candidateid=\"" + id + "\"><assessment qpid=\"QP-55\">" + papers + "</assessment></candidate>";
    }

    /** A qpapertype as the XML writers make it: identity, start time, images, and a video if given. */
    private static String qp(String type, String prefix, String start, String video) {
        return "<qpapertype type=\"" + type + "\" identity=\"" + prefix + "-id.jpg\"><startdatetime>" + start
                + "</startdatetime><startimagefilename>null</startimagefilename>"
                + (type.equals("Theory") ? "<midimagefilename>" + prefix + "-mid.jpg</midimagefilename>" : "")
                + "<imagefilename>null</imagefilename><responses>"
                + (video == null ? "" : "<response qsnid=\"PQ-1\"><video filename=\"" + video + "\"/></response>")
                + "</responses></qpapertype>";
    }

    /** Sends as ResponseSyncTask and MediaUploadTask do; each file's content is "content of NAME". */
    private static void send(String xml, String... files) throws Exception {
        try (Socket s = connect(8080)) {
            s.getOutputStream().write(xml.getBytes("UTF-8"));
        }
        try (Socket s = connect(8081); ObjectOutputStream out = new ObjectOutputStream(s.getOutputStream())) {
            out.writeObject(String.valueOf(files.length).getBytes());
            for (String f : files) {
                out.writeObject(f.getBytes());
                out.writeObject(("content of " + f).getBytes());
            }
        }
    }

    /** Connects once the receiver listens. */
    private static Socket connect(int port) throws Exception {
        for (int i = 0; ; i++) {
            try {
                return new Socket("127.0.0.1", port);
            } catch (ConnectException e) {
                if (i > 200) {
                    throw e;
                }
                Thread.sleep(50);
            }
        }
    }

    /** Reads the media stream as ServerDialog does: name to content. */
    private static Map<String, String> receive(ServerSocket media) throws Exception {
        Map<String, String> files = new LinkedHashMap<>();
        try (Socket s = media.accept(); ObjectInputStream in = new ObjectInputStream(s.getInputStream())) {
            int count = Integer.parseInt(new String((byte[]) in.readObject()));
            for (int i = 0; i < count; i++) {
                files.put(new String((byte[]) in.readObject()), new String((byte[]) in.readObject()));
            }
        } catch (EOFException e) {
            // the count includes a file that the sender then could not read; its stream ends sooner
        }
        return files;
    }

    /** A practical assessment as the app records it: three photos (empty, as under Robolectric's camera), marks, a video. */
    private static void assess(DatabaseHelper db, File folder, String c, String video, boolean videoSaved) throws Exception {
        db.savePracticalIdentityImage("id-" + c + ".jpg", c);
        db.savePracticalStartImage("start-" + c + ".jpg", c);
        db.setPracticalImage(c, "end-" + c + ".jpg");
        for (String f : new String[]{"id-" + c + ".jpg", "start-" + c + ".jpg", "end-" + c + ".jpg"}) {
            Files.write(new File(folder, f).toPath(), new byte[0]);
            db.insertImageDetails(f, "08/27/2024 10:00:00", "", "");
        }
        db.saveMarks(c, "PQ-1", "PO-1-1", "5", video, "ENR");
        db.saveVideoRecord(video, "N", "2024-08-27 10:05:00", "");
        if (videoSaved) {
            Files.write(new File(folder, video).toPath(), ("video " + c).getBytes());
        }
        new PracticalXmlWriter(app()).addAssessment(c, "2024-08-27 10:00:00");
    }

    private static String column(Cursor c, String name) {
        StringBuilder s = new StringBuilder();
        while (c.moveToNext()) {
            s.append(s.length() > 0 ? "," : "").append(c.getString(c.getColumnIndex(name)));
        }
        c.close();
        return s.toString();
    }

    private static String images(DatabaseHelper db) {
        return column(db.getImages(), "filename");
    }

    private static String syncStatuses(DatabaseHelper db) {
        return column(db.getImages(), "local_sync_status");
    }

    private static String row(ViewGroup rows, int i) {
        android.view.View r = rows.getChildAt(i);
        StringBuilder s = new StringBuilder();
        for (int id : new int[]{R.id.candidateID, R.id.name, R.id.time, R.id.assessmentType, R.id.versionType}) {
            s.append(s.length() > 0 ? "|" : "").append(((TextView) r.findViewById(id)).getText());
        }
        return s.toString();
    }
}

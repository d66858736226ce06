/*
 * Runs the theory test end to end under Robolectric and checks what it stores. A schedule is
 * imported and a candidate row opens IntermediateActivity. Identity and start photos are taken
 * through CameraActivity, then TheoryActivity is answered section by section and submitted with an
 * end photo. The response XML is compared in the database and in the response file. Robolectric
 * only records started activities, so the helpers build each next activity from the recorded
 * intent and hand results back by hand. Each click is followed by idling the main looper, so
 * posted work finishes before the next step.
 */
package com.dalrolor.ciiskills;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.support.v7.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.dalrolor.annexure.TheoryXmlWriter;
import com.dalrolor.database.DatabaseHelper;
import com.dalrolor.upload.IndividualActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;

/**
 * The theory test, from the launcher's candidate row to the submitted theory response.
 */
@RunWith(RobolectricTestRunner.class)
public class TheoryAssessmentTest {

    private static void idle() {
        // Runs the tasks queued on the paused main looper, such as posted UI updates and dialog
        // callbacks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static IndividualActivity launcherWithSchedule(String from, String to) throws Exception {
        IndividualActivity launcher = AppDriver.startLauncher();
        File file = AppDriver.resourceFile("sample-schedule.xml");
        // Overwrites the bundled sample in place after one textual substitution, then imports it;
        // two empty strings leave the content unchanged.
        Files.write(file.toPath(), new String(Files.readAllBytes(file.toPath()), "UTF-8").replace(from, to).getBytes("UTF-8"));
        AppDriver.importSchedule(launcher, file.getPath());
        return launcher;
    }

    /** Opens the candidate's row on the launcher. */
    private static IntermediateActivity openRow(IndividualActivity launcher, int row) {
        shadowOf((ListView) launcher.findViewById(R.id.candidateList)).performItemClick(row);
        // The click only records the intent, so IntermediateActivity is built here from that
        // recorded intent.
        return Robolectric.buildActivity(IntermediateActivity.class, shadowOf(launcher).getNextStartedActivity()).setup().get();
    }

    /** Takes the photo the activity asked for and hands the camera's result back to it. */
    private static void capture(Activity caller) {
        // Taking the pending request consumes it, so a later call only sees requests made after
        // this one.
        Intent intent = shadowOf(caller).getNextStartedActivityForResult().intent;
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, intent).setup().get();
        camera.findViewById(R.id.capture).performClick();
        // The camera's own result code is returned with no data under the request's intent, so the
        // caller can match it to what it asked for.
        shadowOf(caller).receiveResult(intent, shadowOf(camera).getResultCode(), null);
        idle();
    }

    /**
     * Presses one of the DialogInterface button constants on the most recent alert dialog, then
     * lets the work of that click run.
     */
    private static void answer(Activity caller, int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        idle();
    }

    /** A view of the section on screen. */
    private static View view(TheoryActivity theory, int id) {
        // The question, the options and the navigation buttons are looked up in the view of the
        // fragment now shown.
        return ((TheoryFragment) theory.findActiveFragment()).getView().findViewById(id);
    }

    /**
     * Clicks the ids in the given order and idles after each one, so every click sees the screen
     * left by the one before.
     */
    private static void tap(TheoryActivity theory, int... ids) {
        for (int id : ids) {
            view(theory, id).performClick();
            idle();
        }
    }

    private static String question(TheoryActivity theory) {
        return ((TextView) view(theory, R.id.question)).getText().toString();
    }

    private static TheoryActivity startTheory(String candidate) {
        // Opens the test straight from an intent for the given candidate and batch B101, skipping
        // the launcher, the intermediate screen and its photos.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TheoryActivity.class)
                .putExtra("candidate", candidate).putExtra("bid", "B101");
        TheoryActivity theory = Robolectric.buildActivity(TheoryActivity.class, intent).setup().get();
        idle();
        return theory;
    }

    @Test
    public void candidateSitsTheTestFromTheLauncher() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // An enabled GPS provider with a last known fix, plus granted location permissions, let
        // the captured images carry the coordinates counted at the end.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(18.52);
        fix.setLongitude(73.85);
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        // A default CameraInfo faces back, so camera 0 is the rear one and camera 1 the front one.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        ShadowCamera.addCameraInfo(1, front);

        IntermediateActivity intermediate = openRow(launcherWithSchedule("", ""), 0);
        intermediate.findViewById(R.id.theoryBtn).performClick();
        // At the first press of the theory button the dialog offers the identity card, and the
        // capture that follows supplies it.
        answer(intermediate, DialogInterface.BUTTON_POSITIVE); // identity card
        capture(intermediate);
        intermediate.findViewById(R.id.theoryBtn).performClick();
        // Once the identity photo exists, the dialog hides its positive button and leaves only the
        // candidate image choice.
        assertEquals(View.GONE, ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
        answer(intermediate, DialogInterface.BUTTON_NEGATIVE); // candidate image
        capture(intermediate);

        TheoryActivity theory = Robolectric.buildActivity(TheoryActivity.class,
                shadowOf(intermediate).getNextStartedActivity()).setup().get();
        idle();
        ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(theory.findViewById(R.id.cameraPreview))).getFakeSurfaceHolder();
        // The callbacks are copied to an array before the loop, so the loop still works if a
        // callback changes the holder's list; surfaceCreated is what starts the preview.
        for (SurfaceHolder.Callback callback : holder.getCallbacks().toArray(new SurfaceHolder.Callback[0])) {
            callback.surfaceCreated(holder);
        }
        // The duration shown comes from the imported schedule, here 30 minutes.
        assertEquals("30 min", ((TextView) theory.findViewById(R.id.Duration)).getText().toString());
        tap(theory, R.id.option1, R.id.next);
        // Question 2 carries a picture, so its image view is visible.
        assertEquals(View.VISIBLE, view(theory, R.id.imageView1).getVisibility());
        tap(theory, R.id.option3, R.id.option2, R.id.next); // changes Q-2's answer, leaves Q-3 unanswered
        DatabaseHelper db = DatabaseHelper.getInstance(app);
        // The mid-test image name is stored asynchronously, so the test polls until the stored
        // value is no longer the text null.
        AppDriver.waitFor(() -> !db.getTheoryMidImage("C-1").equals("null"));

        theory.findViewById(R.id.dropdown_layout).performClick();
        idle();
        // Picking row 1 of the section list switches to the second section.
        shadowOf((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.sectionList)).performItemClick(1);
        idle();
        assertEquals("Store operations", ((TextView) theory.findViewById(R.id.section)).getText().toString());
        // Answers Q-4 and Q-5 and submits; the positive answer then confirms the submit, which
        // asks for the end photo.
        tap(theory, R.id.option2, R.id.next, R.id.option1, R.id.submit);
        answer(theory, DialogInterface.BUTTON_POSITIVE);
        Intent camera = shadowOf(theory).getNextStartedActivityForResult().intent;
        // A cancelled end photo must not finish the activity, so the answers can still be changed.
        shadowOf(theory).receiveResult(camera, Activity.RESULT_CANCELED, null); // backs out of the photo
        idle();
        assertFalse(theory.isFinishing());
        // Going previous and then next returns to Q-5, so a new option can be chosen before
        // submitting again.
        tap(theory, R.id.previous, R.id.next, R.id.option2, R.id.submit); // Q-5's answer changed
        answer(theory, DialogInterface.BUTTON_POSITIVE);
        capture(theory);
        assertTrue(theory.isFinishing());

        String xml = db.getResponseXml();
        // The stored XML and the response file written on disk must match exactly.
        assertEquals(xml, AppDriver.responseFileXml(app));
        assertTrue(xml.contains("<candidate assessorid=\"AS-7\" candidateid=\"C-1\" qptypeid=\"TP-1\" scheduleid=\"S-1001\">"
                + "<assessment qpid=\"QP-55\"><qpapertype identity=\"Image-theory-identity-C-1-B101-"));
        // Q-2 keeps its last option, and Q-3 has no response element because it was never
        // answered.
        assertTrue(xml.contains("<responses><response isCorrect=\"1\" optionid=\"O-1-1\" qsnid=\"Q-1\" sectionid=\"SEC-1\" weightage=\"1\"/>"
                + "<response isCorrect=\"1\" optionid=\"O-2-2\" qsnid=\"Q-2\" sectionid=\"SEC-1\" weightage=\"2\"/>"
                + "<response isCorrect=\"0\" optionid=\"O-4-2\" qsnid=\"Q-4\" sectionid=\"SEC-2\" weightage=\"1\"/>"
                + "<response isCorrect=\"1\" optionid=\"O-5-2\" qsnid=\"Q-5\" sectionid=\"SEC-2\" weightage=\"1\"/></responses>"));
        // identity, start, mid and end image, each with its place
        assertEquals(5, xml.split("latitude=\"18.52\" longitude=\"73.85\"").length);
        // The mid image, whose name ends in digits, must come before the end image in the
        // document.
        assertTrue(xml.matches(".*<midimagefilename [^>]*>Image-theory-mid-C-1-B101-\\d+\\.jpg<.*<imagefilename [^>]*>Image-theory-C-1-B101-.*"));

        // Rebuilding the intermediate screen from its first intent shows that the theory button is
        // no longer clickable after submission.
        intermediate = Robolectric.buildActivity(IntermediateActivity.class, intermediate.getIntent()).setup().get();
        assertFalse(intermediate.findViewById(R.id.theoryBtn).isClickable());
        ListView list = (ListView) AppDriver.startLauncher().findViewById(R.id.candidateList);
        // The first row of a fresh launcher now shows trueicon for the theory status.
        ImageView tick = (ImageView) list.getAdapter().getView(0, null, list).findViewById(R.id.TheoryStatus);
        assertEquals(R.drawable.trueicon, shadowOf(tick.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void startImagesOfAnIdWithASlashAreSavedThoughTheScreenIsRebuiltDuringTheCapture() throws Exception {
        // The imported schedule now has C/1 in place of C-1, so the stored image names are keyed
        // by an id that contains a slash.
        IndividualActivity launcher = launcherWithSchedule("\"C-1\"", "\"C/1\"");
        shadowOf((ListView) launcher.findViewById(R.id.candidateList)).performItemClick(0);
        ActivityController<IntermediateActivity> screen = Robolectric.buildActivity(IntermediateActivity.class,
                shadowOf(launcher).getNextStartedActivity()).setup();
        String[] names = new String[2];
        // Pass 0 uses the theory button and pass 1 the practical button, and each pass chooses the
        // candidate image.
        for (int i = 0; i < 2; i++) {
            screen.get().findViewById(i == 0 ? R.id.theoryBtn : R.id.pracBtn).performClick();
            answer(screen.get(), DialogInterface.BUTTON_NEGATIVE); // candidate image
            Intent request = shadowOf(screen.get()).getNextStartedActivityForResult().intent;
            // Recreating the screen between the request and the result makes a new activity
            // instance receive the photo.
            screen.recreate(); // the system rebuilt the screen while the camera was open
            CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, request).setup().get();
            camera.findViewById(R.id.capture).performClick();
            shadowOf(screen.get()).receiveResult(request, shadowOf(camera).getResultCode(), null);
            // The file name the screen gave the camera is read back from the request, and the
            // database must hold exactly that name.
            names[i] = request.getStringExtra("filename");
        }
        DatabaseHelper db = DatabaseHelper.getInstance(launcher);
        assertEquals(names[0], db.getTheoryStartImage("C/1"));
        assertEquals(names[1], db.getPracticalStartImage("C/1"));
    }

    @Test
    public void theTestOpensTheFrontCameraWhereverItIsListed() throws Exception {
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        // Only one camera is listed, and it faces front at index 0, so the test expects index 0 to
        // be opened.
        ShadowCamera.addCameraInfo(0, front);
        launcherWithSchedule("", "");
        TheoryActivity theory = startTheory("C-2");
        ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(theory.findViewById(R.id.cameraPreview))).getFakeSurfaceHolder();
        // Firing surfaceCreated on the first registered callback starts the preview, which opens
        // the camera.
        holder.getCallbacks().iterator().next().surfaceCreated(holder);
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
    }

    @Test
    public void aCandidateWithoutATheoryPaperIsRefused() throws Exception {
        // Every occurrence of the Theory paper type is renamed, so the candidate has no theory
        // paper.
        IntermediateActivity intermediate = openRow(launcherWithSchedule("type=\"Theory\"", "type=\"Viva\""), 0);
        intermediate.findViewById(R.id.theoryBtn).performClick();
        assertEquals("Theory paper is not scheduled for the candidate", ShadowToast.getTextOfLatestToast());
        // The latest dialog is still the one from the import, now dismissed, which shows that no
        // image dialog was opened.
        assertFalse(ShadowDialog.getLatestDialog().isShowing()); // the import's, no image dialog
    }

    @Test
    public void tappingAnOptionChoosesItAndTappingItAgainClearsIt() throws Exception {
        launcherWithSchedule("", "");
        DatabaseHelper db = DatabaseHelper.getInstance(RuntimeEnvironment.getApplication());
        TheoryActivity theory = startTheory("C-2");
        // Before any tap, Q-1, which is on screen, reads 0 and Q-2, not yet shown, reads -1.
        assertEquals("0", db.getAnswerStatus("C-2", "Q-1"));
        assertEquals("-1", db.getAnswerStatus("C-2", "Q-2"));
        tap(theory, R.id.option1);
        assertEquals("1", db.getAnswerStatus("C-2", "Q-1"));
        // Tapping the chosen option again clears the status back to 0 and unchecks the button.
        tap(theory, R.id.option1);
        assertEquals("0", db.getAnswerStatus("C-2", "Q-1"));
        assertFalse(((RadioButton) view(theory, R.id.option1)).isChecked());
        // Choosing option 4 after option 3 keeps only the last choice, so the stored status is 4.
        tap(theory, R.id.option3, R.id.option4);
        assertEquals("4", db.getAnswerStatus("C-2", "Q-1"));
        assertFalse(((RadioButton) view(theory, R.id.option3)).isChecked());
        tap(theory, R.id.next, R.id.previous);
        // Just showing Q-2 moves it from -1 to 0, and going back to Q-1 restores its checked
        // option and its number.
        assertEquals("0", db.getAnswerStatus("C-2", "Q-2"));
        assertTrue(((RadioButton) view(theory, R.id.option4)).isChecked());
        assertTrue(question(theory).startsWith("1) "));
    }

    @Test
    public void unansweredModeSkipsAnsweredQuestionsAndStaysOnTheLastOne() throws Exception {
        launcherWithSchedule("", "");
        DatabaseHelper db = DatabaseHelper.getInstance(RuntimeEnvironment.getApplication());
        TheoryActivity theory = startTheory("C-2");
        tap(theory, R.id.summary);
        ViewGroup grid = (ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.linearQuestion);
        // The first row of the summary grid holds one cell for each question, three here; clicking
        // the second cell jumps to question 2.
        assertEquals(3, ((ViewGroup) grid.getChildAt(0)).getChildCount());
        ((ViewGroup) grid.getChildAt(0)).getChildAt(1).performClick();
        assertTrue(question(theory).startsWith("2) "));
        // Answers Q-2, goes back, and switches to unanswered mode.
        tap(theory, R.id.option2, R.id.previous, R.id.unanswered);
        grid = (ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.linearQuestion);
        assertEquals(2, ((ViewGroup) grid.getChildAt(0)).getChildCount()); // Q-1 seen, Q-3 unseen
        ShadowDialog.getLatestDialog().findViewById(R.id.close).performClick();
        tap(theory, R.id.next);
        // In this mode next skips the answered Q-2 and lands on Q-3.
        assertTrue(question(theory).startsWith("3) "));
        tap(theory, R.id.option3, R.id.previous);
        // previous from Q-3 also skips Q-2 and returns to Q-1.
        assertTrue(question(theory).startsWith("1) "));

        tap(theory, R.id.next);
        // With Q-2 and Q-3 answered, nothing is left ahead, so a toast appears and Q-1 stays on
        // screen.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("No more unanswered questions."));
        assertTrue(question(theory).startsWith("1) "));
        tap(theory, R.id.option1);
        // An answer given on the last remaining question is still saved.
        assertEquals("1", db.getAnswerStatus("C-2", "Q-1"));
        assertEquals("3", db.getAnswerStatus("C-2", "Q-3"));
    }

    @Test
    public void theWriterAddsTheTheoryToAnExistingCandidate() throws Exception {
        launcherWithSchedule("", "");
        Context app = RuntimeEnvironment.getApplication();
        DatabaseHelper db = DatabaseHelper.getInstance(app);
        // The stored response already holds C-3 with a practical paper, so the writer must add the
        // theory paper type inside that same assessment.
        db.saveResponseXml("<response><candidates><candidate candidateid=\"C-3\"><assessment qpid=\"QP-55\">"
                + "<qpapertype type=\"Practical\"/></assessment></candidate></candidates><annexures/></response>");
        db.saveTheoryIdentityImage("id.jpg", "C-3");
        db.saveTheoryStartImage("start.jpg", "C-3");
        db.setTheoryImage("C-3", "end.jpg");
        // Only the start image gets a timestamp, so the identity and end images are written with
        // empty timestamps.
        db.insertImageDetails("start.jpg", "08/27/2024 10:00:00", "", "");
        db.updateAnswer("C-3", "Q-4", "3");
        // An answer of 0 counts as cleared, so Q-5 gets no response element.
        db.updateAnswer("C-3", "Q-5", "0");
        HashMap<String, String> sections = new HashMap<>();
        sections.put("Q-4", "SEC-2");
        HashMap<String, String> weightages = new HashMap<>();
        weightages.put("Q-4", "1");
        HashMap<String, String> correct = new HashMap<>();
        correct.put("Q-4", "0");
        // The maps give Q-4's section, weightage and correctness, and the start time is written
        // exactly as given, double space included.
        new TheoryXmlWriter(app, correct, sections, weightages).addAssessment("C-3", "2024-08-27  10:00:00");

        String xml = db.getResponseXml();
        assertEquals(xml, AppDriver.responseFileXml(app));
        assertTrue(xml, xml.contains("<candidates><candidate candidateid=\"C-3\"><assessment qpid=\"QP-55\">"
                + "<qpapertype type=\"Practical\"/><qpapertype identity=\"id.jpg\" qptypeid=\"TP-1\" timestamp=\"\" type=\"Theory\">"
                + "<startdatetime>2024-08-27  10:00:00</startdatetime>"));
        // Option 3 of Q-4 becomes optionid O-4-3, and the theory paper type closes inside the same
        // assessment and candidate.
        assertTrue(xml, xml.contains("<startimagefilename timestamp=\"08/27/2024 10:00:00\">start.jpg</startimagefilename>"
                + "<imagefilename timestamp=\"\">end.jpg</imagefilename><responses>"
                + "<response isCorrect=\"0\" optionid=\"O-4-3\" qsnid=\"Q-4\" sectionid=\"SEC-2\" weightage=\"1\"/>"
                + "</responses></qpapertype></assessment></candidate></candidates>"));
    }
}

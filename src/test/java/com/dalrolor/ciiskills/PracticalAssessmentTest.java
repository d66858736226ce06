/*
 * Drives the practical assessment screens through Robolectric: a candidate or group is opened,
 * marks are typed into each question's EditText grid, a Video paper records a clip per question,
 * and the practical submit takes a photo before the response XML is checked. startGroup or the
 * launcher yields a Practical2Activity, and open builds one question screen from the intent its
 * row click fired. save fills fields and confirms through tap, and photo completes the
 * CameraActivity request the caller made. xpath parses the response and evaluates an expression as
 * a string, so a missing node compares as empty.
 */
package com.dalrolor.ciiskills;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v7.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalrolor.annexure.PracticalXmlWriter;
import com.dalrolor.database.DatabaseHelper;
import com.dalrolor.upload.IndividualActivity;
import com.dalrolor.xml.XmlParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.w3c.dom.Document;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.xml.xpath.XPathFactory;

/**
 * The practical assessment: marks per candidate and option, the video of a "Video" paper, the
 * group photo, and the Practical element the writer adds to the response.
 */
@RunWith(RobolectricTestRunner.class)
public class PracticalAssessmentTest {

    @Test
    public void candidateFromTheLauncherIsMarkedWithVideoIntoTheResponse() throws Exception {
        IndividualActivity launcher = AppDriver.startLauncher();
        AppDriver.importSchedule(launcher, AppDriver.resourceFile("sample-schedule.xml").getPath());
        ListView list = (ListView) launcher.findViewById(R.id.candidateList);
        // Clicking the first candidate row starts IntermediateActivity, which is built from that
        // started intent.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        ActivityController<IntermediateActivity> intermediate = Robolectric.buildActivity(
                IntermediateActivity.class, shadowOf(launcher).getNextStartedActivity()).setup();
        IntermediateActivity screen = intermediate.get();
        // Each tap on the practical button opens a dialog whose button chooses which photo is
        // taken; after the second photo the screen starts Practical2Activity.
        screen.findViewById(R.id.pracBtn).performClick();
        tap(DialogInterface.BUTTON_POSITIVE); // identity card
        photo(screen);
        screen.findViewById(R.id.pracBtn).performClick();
        tap(DialogInterface.BUTTON_NEGATIVE); // candidate image
        photo(screen);
        // Paused here and resumed at the end, so the resume shows the practical button's state
        // after submission.
        intermediate.pause();
        Practical2Activity practical = Robolectric.buildActivity(Practical2Activity.class,
                shadowOf(screen).getNextStartedActivity()).setup().get();

        DatabaseHelper db = DatabaseHelper.getInstance(launcher);
        String[] videos = new String[2];
        // With one candidate the first question has three mark fields and the second two, one per
        // option.
        for (int q = 0; q < 2; q++) {
            Practical2Phase2Activity question = open(practical, q);
            // The first record tap starts the recorder and the second stops it; the output path is
            // read in between.
            question.findViewById(R.id.record).performClick();
            // the recorder writes where MediaUploadTask looks: sdcardpath + getQuestionId() + "/"
            String output = shadowOf(recorder(question)).getOutputPath();
            question.findViewById(R.id.record).performClick();
            videos[q] = new File(output).getName();
            assertEquals(Environment.getExternalStorageDirectory().getPath() + launcher.getString(R.string.sdcardpath)
                    + db.getQuestionId() + "/" + videos[q], output);
            assertTrue(videos[q].matches("PQ-" + (q + 1) + "-\\d+\\.mp4"));
            // Fields take marks in option order: PO-1-1 5, PO-1-2 2, PO-1-3 1 for the first
            // question, then PO-2-1 3, PO-2-2 1.5 for the second.
            save(question, q == 0 ? new String[]{"5", "2", "1"} : new String[]{"3", "1.5"});
        }
        practical.findViewById(R.id.submit).performClick();
        // The practical submit asks for a photo, which the check on imagefilename below expects as
        // the end image.
        photo(practical);
        AppDriver.waitFor(practical::isFinishing);

        String xml = db.getResponseXml();
        System.out.println("Response XML: " + xml);
        // The response kept in the database must match the response file the app writes.
        assertEquals(xml, AppDriver.responseFileXml(launcher));
        // Path to C-1's practical paper QP-55 in the response; the checks below hang off it.
        String c1 = "//candidate[@candidateid='C-1']/assessment[@qpid='QP-55']/qpapertype[@type='Practical']";
        assertEquals(db.getPracticalIdentityImage("C-1"), xpath(xml, c1 + "/@identity"));
        assertEquals(db.getPracticalEndImage("C-1"), xpath(xml, c1 + "/imagefilename"));
        assertEquals("5", xpath(xml, c1 + "//response[@qsnid='PQ-1']/option[@optnid='PO-1-1']/@obtainedobservmarks"));
        assertEquals("1.5", xpath(xml, c1 + "//response[@qsnid='PQ-2']/option[@optnid='PO-2-2']/@obtainedvivamarks"));
        assertEquals(videos[0], xpath(xml, c1 + "//response[@qsnid='PQ-1']/video/@filename"));
        assertEquals(videos[1], xpath(xml, c1 + "//response[@qsnid='PQ-2']/video/@filename"));
        // The second video is still unsynced, status N, after submission.
        assertEquals("N", db.getVideoSyncStatus(videos[1]));

        intermediate.resume();
        // Once submitted, the practical button no longer responds for this candidate.
        assertFalse(screen.findViewById(R.id.pracBtn).isClickable());
    }

    @Test
    public void marksAboveTheWeightageAreRefusedAndSavedMarksAreShownAgain() throws Exception {
        Practical2Activity practical = startGroup("Normal", "C-4", "C-5");
        DatabaseHelper db = DatabaseHelper.getInstance(practical);
        Practical2Phase2Activity question = open(practical, 0);
        // a plain paper records no video
        assertEquals(View.GONE, question.findViewById(R.id.record).getVisibility());

        // Six fields go option by option, C-4 then C-5: PO-1-1 6 and 5, PO-1-2 1 and 2, PO-1-3 2.5
        // and 0. The 2.5 exceeds the weightage, as 2 in that field is accepted below.
        save(question, "6", "5", "1", "2", "2.5", "0");
        AlertDialog refusal = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("The marks alloted can't exceed the maximum weightage.",
                ((TextView) refusal.findViewById(android.R.id.message)).getText().toString());
        // The refusal keeps the screen open and stores nothing: getMarks gives the text null for
        // C-4's PO-1-1.
        assertFalse(question.isFinishing());
        assertEquals("null", db.getMarks("C-4", "PQ-1", "PO-1-1"));

        // The negative button dismisses the refusal before the marks are saved again.
        tap(DialogInterface.BUTTON_NEGATIVE);
        // An empty field is accepted and, as the reopened screen shows, saved as 0.
        save(question, "6", "5", "1", "", "2", "0");
        AppDriver.waitFor(question::isFinishing);
        // Reopening the question fills its fields from the saved marks.
        assertEquals(List.of("6", "5", "1", "0", "2", "0"), fields(open(practical, 0)));
    }

    @Test
    public void groupSubmitWritesEachCandidatesMarksAndTheSharedVideo() throws Exception {
        Practical2Activity practical = startGroup("Video", "C-4", "C-5");
        DatabaseHelper db = DatabaseHelper.getInstance(practical);
        Practical2Phase2Activity question = open(practical, 0);
        // Submitting a Video question before any recording is refused with a toast.
        question.findViewById(R.id.submit).performClick();
        assertEquals("Video is mandatory for this question", ShadowToast.getTextOfLatestToast());
        question.findViewById(R.id.record).performClick();
        String output = shadowOf(recorder(question)).getOutputPath();
        question.findViewById(R.id.record).performClick();
        // a second recording asks first, then records to the same name
        question.findViewById(R.id.record).performClick();
        assertEquals("Response video has already been recorded",
                AppDriver.title(ShadowDialog.getLatestDialog()));
        // Confirming records again to the output path of the first recording.
        tap(DialogInterface.BUTTON_POSITIVE);
        assertEquals(output, shadowOf(recorder(question)).getOutputPath());
        // This tap stops the second recording.
        question.findViewById(R.id.record).performClick();
        // C-4 gets 6, 2, 0 and C-5 gets 1, 0, 2 for PO-1-1 to PO-1-3, matching the expected table
        // below.
        save(question, "6", "1", "2", "0", "0", "2");

        // With the second question unattempted, the practical submit is refused.
        practical.findViewById(R.id.submit).performClick();
        assertEquals("Question(s) are left to be attempted", ShadowToast.getTextOfLatestToast());
        question = open(practical, 1);
        question.findViewById(R.id.record).performClick();
        question.findViewById(R.id.record).performClick();
        // Blanks save as 0: PO-2-1 is 3 for C-4 and 0 for C-5, PO-2-2 is 0 for C-4 and 2 for C-5.
        save(question, "3", "", "", "2");
        practical.findViewById(R.id.submit).performClick();
        photo(practical);
        AppDriver.waitFor(practical::isFinishing);

        String xml = AppDriver.responseFileXml(practical);
        String video = new File(output).getName();
        // Per candidate: id, then PO-1-1 and PO-1-2 observation marks, then PO-1-3, PO-2-1 and
        // PO-2-2 viva marks.
        String[][] expected = {{"C-4", "6", "2", "0", "3", "0"}, {"C-5", "1", "0", "2", "0", "2"}};
        for (String[] c : expected) {
            String element = "//candidate[@candidateid='" + c[0] + "']//qpapertype[@type='Practical']";
            assertEquals(c[1], xpath(xml, element + "//option[@optnid='PO-1-1']/@obtainedobservmarks"));
            assertEquals(c[2], xpath(xml, element + "//option[@optnid='PO-1-2']/@obtainedobservmarks"));
            assertEquals(c[3], xpath(xml, element + "//option[@optnid='PO-1-3']/@obtainedvivamarks"));
            // The value typed for PO-1-3 lands in its viva marks, leaving observation marks at 0.
            assertEquals("0", xpath(xml, element + "//option[@optnid='PO-1-3']/@obtainedobservmarks"));
            assertEquals(c[4], xpath(xml, element + "//option[@optnid='PO-2-1']/@obtainedvivamarks"));
            assertEquals(c[5], xpath(xml, element + "//option[@optnid='PO-2-2']/@obtainedvivamarks"));
            // Both candidates carry the one recording made for the first question.
            assertEquals(video, xpath(xml, element + "//response[@qsnid='PQ-1']/video/@filename"));
            // Each candidate's end image name starts with this prefix.
            assertTrue(xpath(xml, element + "/imagefilename").startsWith("Image-practical-AllInOne-B102-"));
            assertTrue(db.isPracticalSubmitted(c[0]));
        }
    }

    @Test
    public void aRecordingRunningAtAPauseIsStoppedAndAnotherCanBeRecordedAfter() throws Exception {
        Practical2Activity practical = startGroup("Video", "C-4");
        ((LinearLayout) practical.findViewById(R.id.pracMain)).getChildAt(2).performClick();
        // Built through a controller, unlike open, so the question screen can be paused and
        // resumed.
        ActivityController<Practical2Phase2Activity> screen = Robolectric.buildActivity(Practical2Phase2Activity.class,
                shadowOf(practical).getNextStartedActivity()).setup();
        screen.get().findViewById(R.id.record).performClick();
        // Pausing stops the running recording: after resume the recording indicator is hidden, and
        // the next tap asks about the existing video instead of stopping a recording.
        screen.pause().resume();
        assertEquals(View.INVISIBLE, screen.get().findViewById(R.id.recording).getVisibility());
        screen.get().findViewById(R.id.record).performClick();
        assertEquals("Response video has already been recorded",
                AppDriver.title(ShadowDialog.getLatestDialog()));
    }

    @Test
    public void aPlainPaperWritesNoVideo() throws Exception {
        Practical2Activity practical = startGroup("Normal", "C-2");
        // A lone candidate has one field per option: three for the first question, two for the
        // second.
        save(open(practical, 0), "4", "2", "2");
        save(open(practical, 1), "1", "1");
        practical.findViewById(R.id.submit).performClick();
        photo(practical);
        AppDriver.waitFor(practical::isFinishing);
        String xml = AppDriver.responseFileXml(practical);
        assertEquals("4", xpath(xml, "//candidate[@candidateid='C-2']//option[@optnid='PO-1-1']/@obtainedobservmarks"));
        // count yields a number, which evaluate turns into the string 0 when there is no video
        // element.
        assertEquals("0", xpath(xml, "count(//video)"));
    }

    @Test
    public void writerKeepsAQuestionWithoutOptionsAndRefusesAnUnknownCandidate() throws Exception {
        IndividualActivity launcher = AppDriver.startLauncher();
        File file = AppDriver.resourceFile("sample-schedule.xml");
        // Removes each option element whose id starts PO-1- and that holds no slash before its
        // closing tag, leaving PQ-1 without options.
        Files.writeString(file.toPath(), Files.readString(file.toPath()).replaceAll("<option optionid=\"PO-1-[^/]*/option>", ""));
        AppDriver.importSchedule(launcher, file.getPath());
        PracticalXmlWriter writer = new PracticalXmlWriter(launcher);
        writer.addAssessment("C-1", "2024-08-27 10:00:00");
        // Both questions are still written as responses, the first with no options.
        assertEquals("2", xpath(AppDriver.responseFileXml(launcher), "count(//candidate[@candidateid='C-1']//response)"));
        // A candidate id not in the schedule makes addAssessment throw.
        assertThrows(RuntimeException.class, () -> writer.addAssessment("C-9", "2024-08-27 10:00:00"));
    }

    /** Imports the sample with the practical paper's response type set, and opens the group's practical. */
    private static Practical2Activity startGroup(String responseType, String... group) throws Exception {
        IndividualActivity launcher = AppDriver.startLauncher();
        File file = AppDriver.resourceFile("sample-schedule.xml");
        // The sample's practical paper is Video; this swaps the attribute to the given type,
        // rewriting the file in place before import.
        Files.writeString(file.toPath(), Files.readString(file.toPath())
                .replace("type=\"Practical\" responsetype=\"Video\"", "type=\"Practical\" responsetype=\"" + responseType + "\""));
        AppDriver.importSchedule(launcher, file.getPath());
        // The group ids go in as a String array extra named group.
        return Robolectric.buildActivity(Practical2Activity.class,
                new Intent(launcher, Practical2Activity.class).putExtra("group", group)).setup().get();
    }

    /**
     * Clicks the question's row in the practical list and builds the question screen from the
     * intent that click started.
     */
    private static Practical2Phase2Activity open(Practical2Activity practical, int question) {
        // the list holds the barcode and a divider before the questions
        ((LinearLayout) practical.findViewById(R.id.pracMain)).getChildAt(question + 2).performClick();
        return Robolectric.buildActivity(Practical2Phase2Activity.class,
                shadowOf(practical).getNextStartedActivity()).setup().get();
    }

    /**
     * Collects the EditText children of the marks grid in child order, skipping other views; save
     * and fields both index this list.
     */
    private static List<EditText> marksFields(Activity question) {
        List<EditText> result = new ArrayList<>();
        RelativeLayout grid = (RelativeLayout) question.findViewById(R.id.paramsLayout);
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (grid.getChildAt(i) instanceof EditText) {
                result.add((EditText) grid.getChildAt(i));
            }
        }
        return result;
    }

    /**
     * Text of every marks field, in the order save fills them.
     */
    private static List<String> fields(Activity question) {
        List<String> texts = new ArrayList<>();
        marksFields(question).forEach(f -> texts.add(f.getText().toString()));
        return texts;
    }

    /** Types the marks, option by option and candidate by candidate, taps OK and confirms. */
    private static void save(Activity question, String... marks) {
        // Fields beyond marks.length keep their current text.
        List<EditText> fields = marksFields(question);
        for (int i = 0; i < marks.length; i++) {
            fields.get(i).setText(marks[i]);
        }
        question.findViewById(R.id.submit).performClick();
        // The positive button confirms the save dialog.
        tap(DialogInterface.BUTTON_POSITIVE);
    }

    /**
     * Clicks a button on the latest dialog, then idles the main looper so work posted by the click
     * runs before the test goes on.
     */
    private static void tap(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Takes the photo the caller asked CameraActivity for and hands the result back. */
    private static void photo(Activity caller) {
        // The request is the caller's latest started intent, so this must follow the action that
        // asked for a photo.
        Intent request = shadowOf(caller).getNextStartedActivity();
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, request).setup().get();
        camera.findViewById(R.id.capture).performClick();
        // Hands back the camera's result code with no data intent.
        shadowOf(caller).receiveResult(request, shadowOf(camera).getResultCode(), null);
    }

    /**
     * Reads the screen's private mediaRecorder field by reflection so its shadow can report the
     * output path.
     */
    private static MediaRecorder recorder(Practical2Phase2Activity question) throws Exception {
        java.lang.reflect.Field field = Practical2Phase2Activity.class.getDeclaredField("mediaRecorder");
        field.setAccessible(true);
        return (MediaRecorder) field.get(question);
    }

    /**
     * Returns the expression's string value; a missing node gives an empty string.
     */
    private static String xpath(String xml, String expression) throws Exception {
        Document document = new XmlParser().parse(xml);
        return XPathFactory.newInstance().newXPath().evaluate(expression, document);
    }
}

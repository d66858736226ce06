/*
 * Imports schedule files into the launcher and checks what the import leaves behind: the toast,
 * the candidate list, the batch spinner, the stored instructions and the adapter's status icons.
 * Most tests start a fresh launcher through AppDriver, import a file by path, then read the latest
 * toast and the list count. One test builds the candidate adapter directly from shared lists.
 */
package com.dalrolor.ciiskills;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalrolor.database.DatabaseHelper;
import com.dalrolor.miscellaneous.CandidateListAdapter;
import com.dalrolor.upload.IndividualActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The schedule import, from the launcher's path field to the candidate list.
 */
@RunWith(RobolectricTestRunner.class)
public class ScheduleImportTest {

    @Test
    public void importedCandidatesAreListed() throws Exception {
        IndividualActivity launcher = AppDriver.startLauncher();
        AppDriver.importSchedule(launcher, AppDriver.resourceFile("sample-schedule.xml").getPath());

        assertEquals("Schedules and question paper downloaded successfully.", ShadowToast.getTextOfLatestToast());
        ListView list = (ListView) launcher.findViewById(R.id.candidateList);
        assertEquals(5, list.getCount());
        // A null convert view makes the adapter inflate and bind a new row, so the first
        // candidate's text is read straight from the adapter.
        android.view.View row = list.getAdapter().getView(0, null, list);
        assertEquals("C-1", ((TextView) row.findViewById(R.id.candidateID)).getText().toString());
        // the doubled quote of the import is one quote again in the store
        assertEquals("Asha O'Neil", ((TextView) row.findViewById(R.id.name)).getText().toString());
        // The same import fills the batch spinner, which ends up holding two entries.
        assertEquals(2, ((android.widget.Spinner) launcher.findViewById(R.id.batchSpinner)).getCount());
    }

    @Test
    public void statusesHandedBackInTheSameListStayListed() {
        // One list object serves as both id lists and another as both status lists, so changing a
        // list in place also changes what the adapter already holds.
        ArrayList<String> ids = new ArrayList<>(Arrays.asList("C-1")), statuses = new ArrayList<>(Arrays.asList("Y"));
        CandidateListAdapter adapter = new CandidateListAdapter(RuntimeEnvironment.getApplication(), ids, ids, statuses, statuses);
        // The status becomes N before updateData gets the very same list back, so the row must be
        // redrawn with falseicon.
        statuses.set(0, "N");
        adapter.updateData(statuses, statuses);
        ListView list = new ListView(RuntimeEnvironment.getApplication());
        ImageView cross = (ImageView) adapter.getView(0, null, list).findViewById(R.id.TheoryStatus);
        // getCreatedFromResId names the resource the drawable came from, which identifies the icon
        // without comparing images.
        assertEquals(R.drawable.falseicon, shadowOf(cross.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void aSecondImportIsRefused() throws Exception {
        IndividualActivity launcher = AppDriver.startLauncher();
        String path = AppDriver.resourceFile("sample-schedule.xml").getPath();
        AppDriver.importSchedule(launcher, path);
        // The second import of the same path must be refused, and the count staying at five shows
        // no rows were added.
        AppDriver.importSchedule(launcher, path);
        assertEquals("Schedules and question paper has already been stored.", ShadowToast.getTextOfLatestToast());
        assertEquals(5, ((ListView) launcher.findViewById(R.id.candidateList)).getCount());
    }

    @Test
    public void aFileWithoutCandidatesOrAPathIsRejected() throws Exception {
        IndividualActivity launcher = AppDriver.startLauncher();
        File empty = File.createTempFile("schedule", ".xml");
        // The file holds a batch but no candidate element.
        Files.write(empty.toPath(), "<schedulefile><batch bid=\"B1\"/></schedulefile>".getBytes());
        AppDriver.importSchedule(launcher, empty.getPath());
        // The latest toast is the generic error, while showedToast searches every toast shown so
        // far and confirms the inadequate-file message appeared before it.
        assertEquals("Some error occured!!!", ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowToast.showedToast("File selected is inadequate."));

        AppDriver.importSchedule(launcher, "");
        assertEquals("Some error occured!!!", ShadowToast.getTextOfLatestToast());
        // Zero rows shows that neither rejected attempt stored a candidate.
        assertEquals(0, ((ListView) launcher.findViewById(R.id.candidateList)).getCount());
    }

    @Test
    public void entitiesAndLineBreaksAreCleanedBeforeParsing() throws Exception {
        IndividualActivity launcher = AppDriver.startLauncher();
        File file = File.createTempFile("schedule", ".xml");
        // The escaped paragraph tag is escaped a second time, and a tab plus an accented e is put
        // after Evening.
        String xml = new String(java.nio.file.Files.readAllBytes(AppDriver.resourceFile("sample-schedule.xml").toPath()))
                .replace("<instructions>&lt;p&gt;Evening", "<instructions>&amp;lt;p&amp;gt;Evening\t\u00e9");
        Files.write(file.toPath(), xml.getBytes("UTF-8"));
        AppDriver.importSchedule(launcher, file.getPath());

        DatabaseHelper db = DatabaseHelper.getInstance(launcher.getApplicationContext());
        // The instructions are found through the schedule of candidate C-4, and column 1 of the
        // cursor holds their text.
        Cursor cursor = db.getInstructions(db.getScheduleId("C-4"));
        cursor.moveToNext();
        // Both levels of escaping are undone, and the tab and accented letter are gone.
        assertEquals("<p>Evening batch: same paper, same rules.</p>", cursor.getString(1));
        cursor.close();
    }
}

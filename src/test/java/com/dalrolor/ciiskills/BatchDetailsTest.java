/*
 * Checks a batch's Annexure steps from end to end. Each test imports two-batches.xml through
 * AnnexureDriver, where spinner position 0 is B201 and position 1 is B202. It then opens
 * DetailsActivity and taps through the assessor step, the facilitator step and the checklist
 * fragment, before reading back what DatabaseHelper and AnnexureXmlWriter stored. Some tests write
 * the annexure table directly to skip answering every field, then reopen the batch so the activity
 * rereads it. The private helpers field and icon open a checklist row and read the status icon
 * that a row shows.
 */
package com.dalrolor.ciiskills;

import static com.dalrolor.ciiskills.AnnexureDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;

import com.dalrolor.annexure.AnnexureXmlWriter;
import com.dalrolor.database.DatabaseHelper;
import com.dalrolor.upload.IndividualActivity;
import com.dalrolor.xml.XmlParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.util.HashMap;
import java.util.Map;

/**
 * A batch's identity and Annexure-M steps, from the launcher's batch details to the response.
 */
@RunWith(RobolectricTestRunner.class)
public class BatchDetailsTest {

    @Test
    public void identitiesAndChecklistOfABatchGoIntoTheResponse() throws Exception {
        IndividualActivity launcher = launcher();
        DetailsActivity details = open(launcher, 0);
        // On the assessor step Yes is preselected, so a photo is all the save needs; the photo's
        // file name is kept to match the image attribute checked below.
        tap(details, R.id.assessorImage);
        String assessorImage = takePhoto(details);
        tap(details, R.id.save);
        // On the facilitator step a No needs a typed name; the photo view on this step carries the
        // same id, assessorImage.
        tap(details, R.id.radioNo);
        type(details, R.id.name, "Sunil Patil");
        tap(details, R.id.assessorImage);
        String facilitatorImage = takePhoto(details);
        tap(details, R.id.save);

        String[] fields = details.getResources().getStringArray(R.array.annexure_fields);
        Map<String, String> expected = new HashMap<String, String>();
        for (int i = 0; i < fields.length; i++) {
            field(details, i);
            // Photo-backed fields show attach, and the expected value is the photo's file name.
            // Such a field is closed with Yes where No is shown, and with ok where No is hidden,
            // as on yes-only fields.
            if (view(details, R.id.attach).getVisibility() == View.VISIBLE) {
                tap(details, R.id.attach);
                expected.put(fields[i], takePhoto(details));
                tap(details, view(details, R.id.radioNo).getVisibility() == View.VISIBLE ? R.id.radioYes : R.id.ok);
            } else if (i % 3 == 1) {
                tap(details, R.id.radioNo);
                type(details, R.id.remark, " not so " + i);
                tap(details, R.id.ok);
                expected.put(fields[i], "N not so " + i);
            } else {
                tap(details, R.id.radioYes);
                expected.put(fields[i], "Y");
            }
            // Each answer returns to the checklist, so the next field call finds the list.
            assertTrue(top(details) instanceof AnnexureListFragment);
        }
        type(details, R.id.spocName, "Kiran Desai");
        type(details, R.id.spocMobile, "9876543210");
        tap(details, R.id.submit);

        DatabaseHelper db = DatabaseHelper.getInstance(details);
        String xml = db.getResponse();
        // The response in the database and the file in the session folder must hold the same XML.
        assertEquals(xml, AppDriver.responseFileXml(details));
        NodeList annexures = new XmlParser().parse(xml).getElementsByTagName("annexure");
        assertEquals(1, annexures.getLength());
        Element annexure = (Element) annexures.item(0);
        // The kept Yes writes the scheduled assessor's name and id, while the typed facilitator
        // name is written with the id -1.
        assertEquals("B201 Ravi Kumar AS-21 " + assessorImage + " Sunil Patil -1 " + facilitatorImage,
                String.join(" ", annexure.getAttribute("bid"), annexure.getAttribute("assessorname"),
                        annexure.getAttribute("assessorid"), annexure.getAttribute("image"),
                        annexure.getAttribute("facilitatorname"), annexure.getAttribute("facilitatorid"),
                        annexure.getAttribute("facilitatorimage")));
        NodeList children = annexure.getChildNodes();
        // The 25 children are the spoc element first, then one element per checklist field in
        // array order.
        assertEquals(25, children.getLength());
        Element spoc = (Element) children.item(0);
        assertEquals("Kiran Desai 9876543210", spoc.getAttribute("name") + " " + spoc.getAttribute("mobile"));
        for (int i = 0; i < fields.length; i++) {
            Element field = (Element) children.item(i + 1);
            assertEquals(fields[i], field.getTagName());
            String answer = field.getAttribute("value") + (field.hasAttribute("remark") ? " " + field.getAttribute("remark") : "");
            assertEquals(expected.get(fields[i]), answer);
            // Only answers that are photo names starting with Image- carry a timestamp.
            assertEquals(answer.startsWith("Image-"), field.hasAttribute("timestamp"));
        }

        // Reopened: the checklist on top, and back shows the saved identities locked.
        details = open(launcher, 0);
        assertTrue(top(details) instanceof AnnexureListFragment);
        assertFalse(view(details, R.id.spocName).isEnabled());
        back(details);
        assertEquals("Sunil Patil", text(details, R.id.name));
        assertEquals("saved", text(details, R.id.save));
        back(details);
        assertTrue(top(details) instanceof AssessorDetailFragment);
        assertEquals("saved", text(details, R.id.save));
        assertFalse(view(details, R.id.radioNo).isClickable());
    }

    @Test
    public void identityChecksRunInOrderAndAHalfDoneBatchOpensAtItsStep() throws Exception {
        IndividualActivity launcher = launcher();
        DetailsActivity details = open(launcher, 1);
        tap(details, R.id.radioYes); // Yes comes preselected: a second tap clears it
        tap(details, R.id.save);
        assertEquals("Please select any of the options.", toast());
        // Saves fail at the first unmet check, in this order: an option, then the image, then the
        // name that a No needs.
        tap(details, R.id.radioNo);
        tap(details, R.id.save);
        assertEquals("Assessor's image is mandatory.", toast());
        tap(details, R.id.assessorImage);
        takePhoto(details);
        tap(details, R.id.save);
        assertEquals("Assessor's name is mandatory in case of a no.", toast());
        type(details, R.id.name, "Irfan K.");
        // This save passes and moves on to the facilitator step, where the same checks apply.
        tap(details, R.id.save);
        tap(details, R.id.radioNo);
        tap(details, R.id.assessorImage);
        takePhoto(details);
        tap(details, R.id.save);
        assertEquals("Facilitator's name is mandatory in case of a no.", toast());

        // Reopening resumes at the first unsaved step, and the facilitator label still reads Save
        // because that step never saved.
        details = open(launcher, 1);
        assertTrue(top(details) instanceof FacilitatorDetailFragment);
        assertEquals("Save", text(details, R.id.save));
        back(details);
        assertEquals("Irfan K.", text(details, R.id.name));
        assertEquals("saved", text(details, R.id.save));
        // Progress is kept per batch: B201, untouched, still opens at the assessor step.
        assertTrue(top(open(launcher, 0)) instanceof AssessorDetailFragment);
        Element annexure = new AnnexureXmlWriter(details).findAnnexure("B202");
        // The typed assessor name is written with id -1, and the unsaved facilitator has no name
        // attribute yet.
        assertEquals("-1", annexure.getAttribute("assessorid"));
        assertFalse(annexure.hasAttribute("facilitatorname"));
    }

    @Test
    public void aCancelledPhotoOverAnEmptyStoredNameLeavesTheImageMandatory() throws Exception {
        IndividualActivity launcher = launcher();
        // With B201's stored facilitator image emptied, nothing on that step stands in for a
        // photo.
        DatabaseHelper.getInstance(launcher).updateFacilitatorImage("B201", "");
        DetailsActivity details = open(launcher, 0);
        tap(details, R.id.assessorImage);
        takePhoto(details);
        tap(details, R.id.save);
        tap(details, R.id.assessorImage);
        // Result code 0 is Activity.RESULT_CANCELED: the camera returns without a photo, so the
        // save must still ask for the image.
        shadowOf(details).receiveResult(shadowOf(details).getNextStartedActivityForResult().intent, 0, null);
        tap(details, R.id.save);
        assertEquals("Facilitator's image is mandatory.", toast());
    }

    @Test
    public void aFieldNeedsAnAnswerARemarkOnNoAndAPhotoWhereImageBacked() throws Exception {
        DetailsActivity details = checklist(launcher(), 0);
        // Field 0 with no option chosen is refused; then a No without a remark is refused too.
        field(details, 0);
        tap(details, R.id.ok);
        assertEquals("Select either of the options", toast());
        tap(details, R.id.radioNo);
        tap(details, R.id.ok);
        assertEquals("Remark is mandatory in case of 'NO'", toast());
        type(details, R.id.remark, " far away ");
        tap(details, R.id.ok);
        // Row 0, which is answered, shows the tick icon; row 1, unanswered, shows the exclamation
        // icon.
        ListView list = (ListView) view(details, R.id.annexureList);
        assertEquals(R.drawable.trueicon, icon(list, 0));
        assertEquals(R.drawable.exclamation, icon(list, 1));
        // Reopening field 0 restores the No and the trimmed remark.
        field(details, 0);
        assertTrue(((android.widget.RadioButton) view(details, R.id.radioNo)).isChecked());
        assertEquals("far away", text(details, R.id.remark));
        back(details);

        field(details, 13); // feedbackImage
        // A Yes on an image-backed field without a photo is refused, and the field stays open.
        tap(details, R.id.radioYes);
        assertEquals("Image is mandatory for this field.", toast());
        assertTrue(top(details) instanceof AnnexureFieldFragment);
        tap(details, R.id.attach);
        String image = takePhoto(details);
        tap(details, R.id.radioYes);
        field(details, 13);
        tap(details, R.id.attach); // a retake goes to the stored file
        assertEquals(image, shadowOf(details).getNextStartedActivityForResult().intent.getStringExtra("filename"));
        back(details);

        field(details, 22); // centerImage: yes only
        // Field 22 hides No, and opening it already warns that a photo is needed.
        assertEquals(View.INVISIBLE, view(details, R.id.radioNo).getVisibility());
        assertEquals("Image is mandatory for this field.", toast());
    }

    @Test
    public void submitNeedsSpocEveryAnswerATenDigitMobileAndHappensOnce() throws Exception {
        IndividualActivity launcher = launcher();
        DetailsActivity details = checklist(launcher, 0);
        // Submit checks run in order: the SPOC name and phone, then every answer, then the
        // ten-digit phone. Here the unanswered fields stop the nine-digit number before its length
        // is checked.
        tap(details, R.id.submit);
        assertEquals("SPOC name and phone no is mandatory.", toast());
        type(details, R.id.spocName, "Kiran Desai");
        type(details, R.id.spocMobile, "987654321");
        tap(details, R.id.submit);
        assertEquals("All the questions are mandatory.", toast());

        DatabaseHelper db = DatabaseHelper.getInstance(details);
        android.content.ContentValues answers = new android.content.ContentValues();
        android.database.Cursor row = db.getAnnexure("B201");
        // Columns from index 3 on are the answers: each column ending in Remark is set empty and
        // every other one to Y. The update has no where clause, so every batch's row is filled.
        for (int i = 3; i < row.getColumnCount(); i++) { // each field "Y", each remark ""
            answers.put(row.getColumnName(i), row.getColumnName(i).endsWith("Remark") ? "" : "Y");
        }
        row.close();
        db.getWritableDatabase().update("annexure", answers, null, null);
        // The batch is reopened so the activity reads the filled answers from the database.
        details = open(launcher, 0);
        type(details, R.id.spocName, "Kiran Desai");
        type(details, R.id.spocMobile, "987654321");
        tap(details, R.id.submit);
        assertEquals("Provide a valid phone no.", toast());
        // A refused submit writes nothing, so the response still has no spoc element.
        assertFalse(db.getResponse().contains("spoc"));
        type(details, R.id.spocMobile, "9876543210");
        tap(details, R.id.submit);
        // A second submit from a fresh open is refused, which leaves exactly one spoc element.
        tap(open(launcher, 0), R.id.submit);
        assertEquals("Annexure for this batch has already been submitted.", toast());
        assertEquals(1, new XmlParser().parse(db.getResponse()).getElementsByTagName("spoc").getLength());
    }

    @Test
    public void writerAddsThePlaceWhereKnownForEachBatch() throws Exception {
        IndividualActivity launcher = launcher();
        DatabaseHelper db = DatabaseHelper.getInstance(launcher);
        // B201's assessor image a.jpg has a recorded place, which the writer copies into the
        // assessor latitude and longitude.
        db.updateAssessorNameSelection("B201", "prename");
        db.updateAssessorImage("B201", "a.jpg");
        db.insertImageDetails("a.jpg", "09/02/2024 10:00:00", "18.5", "73.8");
        db.updateFacilitatorNameSelection("B202", "prename");
        AnnexureXmlWriter writer = new AnnexureXmlWriter(launcher);
        writer.updateAssessor("B201", "t1");
        // B202 gets only a facilitator chosen by prename, with no image recorded, so the scheduled
        // name and id are written but no facilitator latitude.
        writer.updateFacilitator("B202", "t2");

        NodeList annexures = new XmlParser().parse(db.getResponse()).getElementsByTagName("annexure");
        // There is one annexure per batch, in the order written: B201 first, then B202.
        assertEquals(2, annexures.getLength());
        Element first = (Element) annexures.item(0);
        assertEquals("B201 t1 18.5 73.8", String.join(" ", first.getAttribute("bid"), first.getAttribute("assessortimestamp"),
                first.getAttribute("assessorlatitude"), first.getAttribute("assessorlongitude")));
        Element second = (Element) annexures.item(1);
        assertEquals("B202 Deepak Joshi FA-32", String.join(" ", second.getAttribute("bid"),
                second.getAttribute("facilitatorname"), second.getAttribute("facilitatorid")));
        assertFalse(second.hasAttribute("facilitatorlatitude"));
    }

    @Test
    public void writingTheChecklistAgainReplacesItsFields() throws Exception {
        IndividualActivity launcher = launcher();
        DatabaseHelper db = DatabaseHelper.getInstance(launcher);
        // The SPOC and every answer are stored, so the writer has a full checklist to write.
        db.updateSpoc("B201", "Kiran Desai", "9876543210");
        android.content.ContentValues answers = new android.content.ContentValues();
        android.database.Cursor row = db.getAnnexure("B201");
        for (int i = 3; i < row.getColumnCount(); i++) {
            answers.put(row.getColumnName(i), row.getColumnName(i).endsWith("Remark") ? "" : "Y");
        }
        row.close();
        db.getWritableDatabase().update("annexure", answers, null, null);
        AnnexureXmlWriter writer = new AnnexureXmlWriter(launcher);
        // Writing the fields and the center images twice each must replace what is there, so the
        // count stays at 25: the spoc plus one element per field.
        writer.updateAnnexureFields("B201");
        writer.updateAnnexureFields("B201");
        writer.updateCenterImages("B201");
        writer.updateCenterImages("B201");
        assertEquals(25, writer.findAnnexure("B201").getChildNodes().getLength());
    }

    /**
     * Clicks the checklist row at position with no row view, then waits for the field step to come
     * on top.
     */
    private static void field(DetailsActivity details, int position) {
        ((ListView) view(details, R.id.annexureList)).performItemClick(null, position, 0);
        top(details);
    }

    /**
     * Builds the row view from the adapter and reads back the drawable resource that its status
     * image was made from.
     */
    private static int icon(ListView list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        return shadowOf(((android.widget.ImageView) row.findViewById(R.id.status)).getDrawable()).getCreatedFromResId();
    }
}

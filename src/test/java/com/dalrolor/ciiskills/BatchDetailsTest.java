package com.dalrolor.ciiskills;

import static com.dalrolor.ciiskills.AnnexureDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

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
        tap(details, R.id.assessorImage);
        String assessorImage = takePhoto(details);
        tap(details, R.id.save);
        tap(details, R.id.radioNo);
        type(details, R.id.name, "Sunil Patil");
        tap(details, R.id.assessorImage);
        String facilitatorImage = takePhoto(details);
        tap(details, R.id.save);

        String[] fields = details.getResources().getStringArray(R.array.annexure_fields);
        Map<String, String> expected = new HashMap<String, String>();
        for (int i = 0; i < fields.length; i++) {
            field(details, i);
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
            assertTrue(top(details) instanceof AnnexureListFragment);
        }
        type(details, R.id.spocName, "Kiran Desai");
        type(details, R.id.spocMobile, "9876543210");
        tap(details, R.id.submit);

        DatabaseHelper db = DatabaseHelper.getInstance(details);
        String xml = db.getResponse();
        assertEquals(xml, AppDriver.responseFileXml(details));
        NodeList annexures = new XmlParser().parse(xml).getElementsByTagName("annexure");
        assertEquals(1, annexures.getLength());
        Element annexure = (Element) annexures.item(0);
        assertEquals("B201 Ravi Kumar AS-21 " + assessorImage + " Sunil Patil -1 " + facilitatorImage,
                String.join(" ", annexure.getAttribute("bid"), annexure.getAttribute("assessorname"),
                        annexure.getAttribute("assessorid"), annexure.getAttribute("image"),
                        annexure.getAttribute("facilitatorname"), annexure.getAttribute("facilitatorid"),
                        annexure.getAttribute("facilitatorimage")));
        NodeList children = annexure.getChildNodes();
        assertEquals(25, children.getLength());
        Element spoc = (Element) children.item(0);
        assertEquals("Kiran Desai 9876543210", spoc.getAttribute("name") + " " + spoc.getAttribute("mobile"));
        for (int i = 0; i < fields.length; i++) {
            Element field = (Element) children.item(i + 1);
            assertEquals(fields[i], field.getTagName());
            String answer = field.getAttribute("value") + (field.hasAttribute("remark") ? " " + field.getAttribute("remark") : "");
            assertEquals(expected.get(fields[i]), answer);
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

    private static void field(DetailsActivity details, int position) {
        ((ListView) view(details, R.id.annexureList)).performItemClick(null, position, 0);
        top(details);
    }
}

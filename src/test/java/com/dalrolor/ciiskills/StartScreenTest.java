/*
 * Builds the launcher, walks its view tree into an indented outline printed to standard output,
 * and checks that the five button labels appear and the candidate list starts empty. describe
 * recurses depth first and writes one line for each visible view, giving its class, its resource
 * entry name and any text or hint.
 */
package com.dalrolor.ciiskills;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalrolor.upload.IndividualActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the launcher and prints what its screen shows (README's start command runs this).
 */
@RunWith(RobolectricTestRunner.class)
public class StartScreenTest {

    @Test
    public void launcherShowsItsControls() {
        // setup drives the activity through create, start and resume, so the layout is inflated
        // before it is walked.
        IndividualActivity activity = Robolectric.buildActivity(IndividualActivity.class).setup().get();
        StringBuilder screen = new StringBuilder();
        describe(activity.getWindow().getDecorView(), "", screen);
        System.out.println("Screen of " + activity.getTitle() + ":\n" + screen);
        // Each label is searched for together with its quotes, so it must match a whole text or
        // hint value, not part of a longer one.
        for (String label : new String[]{"Import", "Batch details", "Send", "Receive", "Upload images"}) {
            assertTrue(label, screen.toString().contains("\"" + label + "\""));
        }
        assertEquals(0, ((android.widget.ListView) activity.findViewById(R.id.candidateList)).getCount());
    }

    static void describe(View view, String indent, StringBuilder out) {
        // A hidden or gone view is left out together with all of its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        out.append(indent).append(view.getClass().getSimpleName());
        if (view.getId() != View.NO_ID && view.getResources() != null) {
            try {
                // getResourceEntryName throws for an id that has no entry, so a name is only
                // appended when one is found.
                out.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
            } catch (RuntimeException ignored) {
                // a view id that is not a resource
            }
        }
        // Buttons and edit fields extend TextView, so their labels and hints also appear in the
        // outline.
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            out.append(" \"").append(text.getText()).append("\"");
            if (text.getHint() != null) {
                out.append(" hint \"").append(text.getHint()).append("\"");
            }
        }
        out.append('\n');
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Each level adds two spaces, so the decor view starts at column 0, its children at
            // column 2, and theirs at column 4.
            for (int i = 0; i < group.getChildCount(); i++) {
                describe(group.getChildAt(i), indent + "  ", out);
            }
        }
    }
}

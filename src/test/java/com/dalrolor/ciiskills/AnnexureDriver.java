package com.dalrolor.ciiskills;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.dalrolor.upload.IndividualActivity;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/**
 * Drives a batch's DetailsActivity from the launcher: taps the views of the step on top and
 * answers its camera requests through CameraActivity.
 */
final class AnnexureDriver {

    private AnnexureDriver() {
    }

    /** The launcher with two-batches.xml (B201, B202) imported. */
    static IndividualActivity launcher() throws Exception {
        IndividualActivity launcher = AppDriver.startLauncher();
        AppDriver.importSchedule(launcher, AppDriver.resourceFile("two-batches.xml").getPath());
        return launcher;
    }

    /** Picks the batch in the launcher's spinner, taps the details button and starts what it asked for. */
    static DetailsActivity open(IndividualActivity launcher, int batch) {
        ((Spinner) launcher.findViewById(R.id.batchSpinner)).setSelection(batch);
        launcher.findViewById(R.id.detailsButton).performClick();
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        DetailsActivity details = Robolectric.buildActivity(DetailsActivity.class, intent).setup().get();
        top(details);
        return details;
    }

    /** The step on top, once the pending transactions ran. */
    static Fragment top(DetailsActivity details) {
        AppDriver.waitFor(() -> true);
        return details.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    static View view(DetailsActivity details, int id) {
        return top(details).getView().findViewById(id);
    }

    static void tap(DetailsActivity details, int id) {
        view(details, id).performClick();
        top(details);
    }

    static String text(DetailsActivity details, int id) {
        return ((TextView) view(details, id)).getText().toString();
    }

    static void back(DetailsActivity details) {
        details.getSupportFragmentManager().popBackStackImmediate(); // as back does; Robolectric's back only finishes
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    static void type(DetailsActivity details, int id, String text) {
        ((EditText) view(details, id)).setText(text);
    }

    /** Runs the CameraActivity the step asked for, takes the photo, hands the result back; the file name. */
    static String takePhoto(DetailsActivity details) {
        ShadowActivity.IntentForResult request = shadowOf(details).getNextStartedActivityForResult();
        Activity camera = Robolectric.buildActivity(CameraActivity.class, request.intent).setup().get();
        camera.findViewById(R.id.capture).performClick();
        AppDriver.waitFor(camera::isFinishing);
        shadowOf(details).receiveResult(request.intent, shadowOf(camera).getResultCode(), null);
        top(details);
        return request.intent.getStringExtra("filename");
    }

    /** Saves the assessor and the facilitator as scheduled, each with a photo: the checklist is on top. */
    static DetailsActivity checklist(IndividualActivity launcher, int batch) {
        DetailsActivity details = open(launcher, batch);
        for (int step = 0; step < 2; step++) {
            tap(details, R.id.assessorImage);
            takePhoto(details);
            tap(details, R.id.save);
        }
        return details;
    }
}

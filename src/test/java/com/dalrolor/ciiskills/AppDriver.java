package com.dalrolor.ciiskills;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.os.Environment;
import android.os.Looper;
import android.util.Base64;
import android.widget.EditText;
import android.widget.TextView;

import com.dalrolor.database.DatabaseHelper;
import com.dalrolor.miscellaneous.ScheduleFileReader;
import com.dalrolor.upload.IndividualActivity;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

/**
 * Drives the app as a person would from the launcher: shared by the job tests.
 */
public final class AppDriver {

    private AppDriver() {
    }

    public static IndividualActivity startLauncher() {
        return Robolectric.buildActivity(IndividualActivity.class).setup().get();
    }

    /** Runs the main looper until the condition holds, letting background tasks finish. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in time");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Copies a test resource into a file, as a schedule file would sit on the device. */
    public static File resourceFile(String name) throws Exception {
        File file = File.createTempFile("schedule", ".xml");
        try (InputStream in = AppDriver.class.getResourceAsStream("/" + name)) {
            Files.write(file.toPath(), in.readAllBytes());
        }
        return file;
    }

    /** Types the path on the launcher, taps Import and waits until the import is over. */
    public static void importSchedule(IndividualActivity launcher, String path) {
        ((EditText) launcher.findViewById(R.id.schedulePath)).setText(path);
        launcher.findViewById(R.id.importButton).performClick();
        // The import's progress dialog closes when the task is over.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    /** The title an alert dialog of the support library shows. */
    public static String title(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString();
    }

    /** The response file in the session folder, Base64 of gzip, decoded back to XML. */
    public static String responseFileXml(Context context) throws Exception {
        DatabaseHelper db = DatabaseHelper.getInstance(context);
        File file = new File(Environment.getExternalStorageDirectory().getPath()
                + context.getString(R.string.sdcardpath) + db.getFolderName() + "/" + db.getResponseFileName());
        return ScheduleFileReader.decompress(Base64.decode(Files.readAllBytes(file.toPath()), Base64.DEFAULT));
    }
}

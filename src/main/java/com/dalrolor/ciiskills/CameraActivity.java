/*
 * Runs a one-shot photo capture. onCreate opens the camera and attaches a preview, and the capture
 * button hands a JPEG to pictureCallback. The callback writes the JPEG into the folder from
 * sessionFolder, records its time and position through DatabaseHelper, and finishes. The camera
 * field is shared by the preview, the button and onDestroy, which releases it. sessionFolder is
 * static so other screens can resolve the same folder.
 */
package com.dalrolor.ciiskills;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.dalrolor.database.DatabaseHelper;
import com.dalrolor.miscellaneous.CameraPreview;
import com.dalrolor.miscellaneous.LocationTracker;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Takes one photo with the device camera and saves it under the "filename" extra in the session
 * folder, with its time and, when a fix is known, its place. Result code 1 means the photo was
 * saved; a cancelled capture returns RESULT_CANCELED.
 */
public class CameraActivity extends Activity {

    private Camera camera;
    private String fileName;
    private DatabaseHelper database;

    /**
     * The session folder, named from the batch ids, the date and the time and stored on first
     * use, as TheoryActivity does.
     */
    static File sessionFolder(Context context) {
        DatabaseHelper database = DatabaseHelper.getInstance(context);
        String folderName = database.getFolderName();
        // The stored text "null" means no session yet. The name is then built once and saved, so
        // later photos of the session land in the same folder. Example: batches B1 and B2 give
        // "B1-B2-", then the dd-MM-yyyy date, "-" and the current milliseconds.
        if (folderName.equalsIgnoreCase("null")) {
            Cursor c = database.getBatches();
            folderName = "";
            // Batch ids are taken in the order getBatches returns them, each followed by "-".
            while (c.moveToNext()) {
                folderName += c.getString(c.getColumnIndex("bid")) + "-";
            }
            c.close();
            folderName += new SimpleDateFormat("dd-MM-yyyy").format(new Date()) + "-" + System.currentTimeMillis();
            database.setFolderName(folderName);
        }
        File folder = new File(Environment.getExternalStorageDirectory().getPath()
                + context.getResources().getString(R.string.sdcardpath) + folderName);
        // mkdirs also creates missing parent folders; an existing folder is left as it is.
        folder.mkdirs();
        return folder;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera);
        database = DatabaseHelper.getInstance(getApplicationContext());
        fileName = getIntent().getStringExtra("filename");
        // Set first so that every early finish, including a back press or a failed open, reports a
        // cancel; only a saved photo changes it to 1.
        setResult(RESULT_CANCELED);
        try {
            // Camera.open can throw when the camera is busy and returns null when there is no
            // back-facing camera; both cases reach the null check below.
            camera = Camera.open();
        } catch (Exception e) {
            Log.e("CameraActivity", Log.getStackTraceString(e));
        }
        if (camera == null) {
            Toast.makeText(getApplicationContext(), "Failed to start Camera", Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        ((FrameLayout) findViewById(R.id.cameraPreview)).addView(new CameraPreview(this, camera));
        ((Button) findViewById(R.id.capture)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled so a second tap cannot call takePicture again before this capture's
                // callback has run.
                v.setEnabled(false);
                // Only the JPEG callback is passed, so the bytes in onPictureTaken are the
                // compressed image that is written as is.
                camera.takePicture(null, null, pictureCallback);
            }
        });
    }

    private final Camera.PictureCallback pictureCallback = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            File file = new File(sessionFolder(getApplicationContext()), fileName);
            try {
                FileOutputStream out = new FileOutputStream(file);
                out.write(data);
                out.close();
            } catch (Exception e) {
                Log.e("CameraActivity", Log.getStackTraceString(e));
                Toast.makeText(getApplicationContext(), "Failed to save the image", Toast.LENGTH_LONG).show();
                finish();
                return;
            }
            String time = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss").format(new Date());
            LocationTracker locationTracker = new LocationTracker(CameraActivity.this);
            // A latitude of exactly 0.0 is treated as no fix, and the row then gets "" for both
            // coordinates.
            if (locationTracker.canGetLocation() && locationTracker.getLatitude() != 0.0) {
                database.insertImageDetails(fileName, time, String.valueOf(locationTracker.getLatitude()),
                        String.valueOf(locationTracker.getLongitude()));
            } else {
                database.insertImageDetails(fileName, time, "", "");
            }
            locationTracker.stopUsingLocation();
            // Asks the media scanner to index the new file so it shows up in gallery apps.
            sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE).setData(Uri.fromFile(file)));
            setResult(1);
            finish();
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The camera is released so other apps can open it, and the field is nulled so it no
        // longer refers to a released camera.
        if (camera != null) {
            camera.release();
            camera = null;
        }
    }
}

/*
 * Serves as the assessment hub for one candidate: it shows the scheduled instructions and offers a
 * theory and a practical button, and a button is tinted and disabled once that section is recorded
 * as submitted. A tap first checks that a paper exists for the section, then requires an
 * identity-card image and a candidate start image. While either image is missing, showImageDialog
 * offers captures through CameraActivity and onActivityResult stores each returned image. Only
 * when both images for the section are stored does it launch TheoryActivity or Practical2Activity
 * with the candidate and booking ids. The field imageName carries the section and image kind from
 * the tap through the dialog to the result.
 */
package com.dalrolor.ciiskills;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.dalrolor.database.DatabaseHelper;
import com.dalrolor.miscellaneous.BatteryLevelReceiver;

public class IntermediateActivity extends AdminActivity {

    Button theoryButton, practicalButton;
    /**
     * imageName is built in stages: onClick sets the section prefix ("Image-theory-" or
     * "Image-practical-"), a dialog button appends the image kind, ids and time, and
     * onActivityResult reads those substrings back to decide where to save it.
     */
    String candidateId, bookingId, imageName, scheduleId;
    TextView instructionsView;
    DatabaseHelper db;
    Cursor cursor;
    BatteryLevelReceiver batteryReceiver;

    /**
     * Builds a dialog that offers only the captures still missing for the section named in
     * imageName, plus Cancel. If both images are missing the user can pick only one per dialog,
     * and must tap the section button again for the other, because onActivityResult returns early
     * while one is still absent.
     */
    public void showImageDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Images Required.");
            builder.setMessage("Following image(s) are mandatory before starting assessment, select the option(s) to capture.").setCancelable(true);
            // The section is chosen from the prefix that onClick put into imageName.
            if(imageName.contains("theory")) {
                // The Identity card button appears only when the stored identity image reads as
                // the text "null".
                if(db.getTheoryIdentityImage(candidateId).equalsIgnoreCase("null")){
                    builder.setPositiveButton("Identity card", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // Appends to the prefix, e.g. "Image-theory-" becomes
                            // "Image-theory-identity-C7-B3-1234.jpg" for candidate C7, booking B3
                            // and time 1234; any slash in the ids is then turned into a dash so
                            // the result stays a single file name.
                            imageName += "identity-" + candidateId + "-" + bookingId + "-" + String.valueOf(System.currentTimeMillis()) + ".jpg";
                            imageName = imageName.replaceAll("/", "-");
                            // The name goes to CameraActivity as the filename extra, and request
                            // code 1 routes the result back to onActivityResult.
                            startActivityForResult(new Intent(getApplicationContext(), CameraActivity.class).putExtra("filename",imageName).putExtra("caller", "IntermediateActivity"), 1);
                        }
                    });
                }
                // Start images are tested against null, while identity images are tested against
                // the text "null"; onClick and onActivityResult repeat the same two tests.
                if(db.getTheoryStartImage(candidateId) == null)
                {
                    builder.setNegativeButton("Candidate Image", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            imageName += "startImage-" + candidateId + "-" + bookingId + "-" + String.valueOf(System.currentTimeMillis()) + ".jpg";
                            imageName = imageName.replaceAll("/", "-");
                            startActivityForResult(new Intent(getApplicationContext(), CameraActivity.class).putExtra("filename",imageName).putExtra("caller", "IntermediateActivity"), 1);
                        }
                    } );
                }
            }
            else {
                // Same pair of buttons for the practical section, using the practical image
                // columns.
                if (db.getPracticalIdentityImage(candidateId).equalsIgnoreCase("null")) {
                    builder.setPositiveButton("Identity card", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            imageName += "identity-" + candidateId + "-" + bookingId + "-" + String.valueOf(System.currentTimeMillis()) + ".jpg";
                            imageName = imageName.replaceAll("/", "-");
                            startActivityForResult(new Intent(getApplicationContext(), CameraActivity.class).putExtra("filename",imageName).putExtra("caller", "IntermediateActivity"), 1);
                        }
                    });
                }
                if(db.getPracticalStartImage(candidateId) == null)
                {
                    builder.setNegativeButton("Candidate Image", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            imageName += "startImage-" + candidateId + "-" + bookingId + "-" + String.valueOf(System.currentTimeMillis()) + ".jpg";
                            imageName = imageName.replaceAll("/", "-");
                            startActivityForResult(new Intent(getApplicationContext(), CameraActivity.class).putExtra("filename",imageName).putExtra("caller", "IntermediateActivity"), 1);
                        }
                    } );
                }
            }
            builder.setNeutralButton("Cancel", new DialogInterface.OnClickListener(){
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
        AlertDialog alert = builder.create();
        alert.show();
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
       super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == 1){
            if(resultCode == 1)
            {
                Intent intent;
                // The section and the image kind are read back from substrings of imageName, with
                // "identity" tested before "startImage".
                if(imageName.contains("practical"))
                {
                    if(imageName.contains("identity"))
                        db.savePracticalIdentityImage(imageName, candidateId);
                    else if(imageName.contains("startImage"))
                        db.savePracticalStartImage(imageName, candidateId);
                    // If the other image of the pair is still missing, the screen stays open and
                    // the user taps the section button again to capture it.
                    if(db.getPracticalIdentityImage(candidateId).equalsIgnoreCase("null") || db.getPracticalStartImage(candidateId) == null)
                        return;
                    // Practical2Activity reads its candidate list from the "group" array, which
                    // here holds only this candidate.
                    intent = new Intent(getApplicationContext(), Practical2Activity.class).putExtra("group", new String[]{candidateId});
                }
                else
                {
                    if(imageName.contains("identity"))
                        db.saveTheoryIdentityImage(imageName, candidateId);
                    else if(imageName.contains("startImage"))
                        db.saveTheoryStartImage(imageName, candidateId);
                    if(db.getTheoryIdentityImage(candidateId).equalsIgnoreCase("null") || db.getTheoryStartImage(candidateId) == null)
                         return;
                    intent = new Intent(getApplicationContext(), TheoryActivity.class);
                }
                // Both target screens receive the candidate and booking ids under "candidate" and
                // "bid".
                intent.putExtra("candidate", candidateId);
                intent.putExtra("bid", bookingId);
                startActivity(intent);
            }
        }

    }

    @Override
    public void onClick(View v) {

        Intent intent;
        switch (v.getId())
        {
            case R.id.theoryBtn:
                // Check if there are theory question papers scheduled for the given candidate
                cursor = db.getTheoryPaperCursor(scheduleId);
                // An empty cursor means no paper; theory papers are looked up by schedule id,
                // while practical papers below are looked up by candidate id.
                if(!cursor.moveToNext()) {
                    Toast.makeText(getApplicationContext(), "Theory paper is not scheduled for the candidate", Toast.LENGTH_LONG).show();
                }
                else {
                    if (db.getTheoryIdentityImage(candidateId).equalsIgnoreCase("null") || db.getTheoryStartImage(candidateId) == null)
                    {
                        // imageName is reset to the section prefix on every tap, so names appended
                        // by an earlier capture do not pile up.
                        imageName = "Image-theory-";
                        showImageDialog();
                    }
                    else
                    {
                        intent = new Intent(getApplicationContext(), TheoryActivity.class);
                        intent.putExtra("candidate", candidateId);
                        intent.putExtra("bid", bookingId);
                        startActivity(intent);
                    }
                }
                break;

            case R.id.pracBtn:
                // Check if there are practical questions scheduled for the given candidate
                cursor = db.getPracticalPaperCursor(candidateId);
                if(!cursor.moveToNext()) {
                    Toast.makeText(getApplicationContext(), "Practical paper is not scheduled for the candidate", Toast.LENGTH_LONG).show();
                }
                else {
                    if (db.getPracticalIdentityImage(candidateId).equalsIgnoreCase("null") || db.getPracticalStartImage(candidateId) == null)
                    {
                        imageName = "Image-practical-";
                        showImageDialog();
                    }
                    else
                    {
                        intent = new Intent(getApplicationContext(), Practical2Activity.class).putExtra("group", new String[]{candidateId});
                        intent.putExtra("candidate", candidateId);
                        intent.putExtra("bid", bookingId);
                        startActivity(intent);
                    }
                }
                break;

            default:
                // Other views return here, before the close below, because no cursor was opened
                // for them.
                return;
        }
        // Closes whichever paper cursor the chosen case opened, after either the toast or the
        // launch.
        cursor.close();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().setTitle("Assessment");
        setContentView(R.layout.activity_intermediate);

        // After recreation the ids, and the name of a capture still under way, come from the saved
        // state, otherwise the ids come from the launching intent. Both use the keys "candidate"
        // and "bid" written by onSaveInstanceState.
        if(savedInstanceState != null) {
            candidateId = savedInstanceState.getString("candidate");
            bookingId = savedInstanceState.getString("bid");
            imageName = savedInstanceState.getString("imageName");
        }
        else
        {
            Intent intent = getIntent();
            Bundle extras = intent.getExtras();
            candidateId = extras.getString("candidate");
            bookingId = intent.getStringExtra("bid");
        }
        // db has to exist before scheduleId is read, and scheduleId in turn keys both the
        // instructions and the theory paper lookup.
        db = DatabaseHelper.getInstance(getApplicationContext());
        scheduleId = db.getScheduleId(candidateId);

        // Fetch instructions from the database and display it
        cursor = db.getInstructions(scheduleId);
        cursor.moveToNext();
        instructionsView = (TextView) findViewById(R.id.instructions);
        instructionsView.setText(Html.fromHtml(cursor.getString(1))); /* Using HTML formatting, so that html tags are displayed correctly  */
        cursor.close();     /* Instructions displayed, close the cursor */

        // A submitted section's button is tinted and made non-clickable instead of getting a
        // listener; onResume repeats this check.
        if (db.isTheorySubmitted(candidateId)){
            theoryButton = (Button) findViewById(R.id.theoryBtn);
            theoryButton.setBackgroundColor(Color.parseColor("#58ACFA"));
            theoryButton.setClickable(false);
        }
        else {
            theoryButton = (Button) findViewById(R.id.theoryBtn);
            theoryButton.setOnClickListener(this);
        }

        if (db.isPracticalSubmitted(candidateId)){
            practicalButton = (Button) findViewById(R.id.pracBtn);
            practicalButton.setBackgroundColor(Color.parseColor("#58ACFA"));
            practicalButton.setClickable(false);
        }
        else {
            practicalButton = (Button) findViewById(R.id.pracBtn);
            practicalButton.setOnClickListener(this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, so the receiver is registered only between
        // onResume and onPause.
        unregisterReceiver(batteryReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rechecked on every resume so that a section submitted in a launched screen shows as done
        // on return; setClickable(false) keeps taps away from a listener attached in an earlier
        // pass.
        if (db.isTheorySubmitted(candidateId)){
            theoryButton = (Button) findViewById(R.id.theoryBtn);
            theoryButton.setBackgroundColor(Color.parseColor("#58ACFA"));
            theoryButton.setClickable(false);
        }
        else {
            theoryButton = (Button) findViewById(R.id.theoryBtn);
            theoryButton.setOnClickListener(this);
        }

        if (db.isPracticalSubmitted(candidateId)){
            practicalButton = (Button) findViewById(R.id.pracBtn);
            practicalButton.setBackgroundColor(Color.parseColor("#58ACFA"));
            practicalButton.setClickable(false);
        }
        else {
            practicalButton = (Button) findViewById(R.id.pracBtn);
            practicalButton.setOnClickListener(this);
        }
        // A new receiver is created on each resume because onPause unregisters the previous one.
        batteryReceiver = new BatteryLevelReceiver();
        registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys must match the ones onCreate reads back after recreation.
        outState.putString("bid",bookingId);
        outState.putString("candidate",candidateId);
        outState.putString("imageName",imageName);
    }
}

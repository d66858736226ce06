/*
 * Runs the launcher screen: onCreate binds five buttons to onClick and makes each candidate row
 * open IntermediateActivity with that row's candidate id and batch id. loadCandidates copies
 * candidates and batch ids from the DatabaseHelper singleton into the list and the spinner. It
 * runs from onCreate, on every onResume and after an import task ends, so the screen follows the
 * stored schedule. The candidateIds and bids fields are shared: loadCandidates refills them, and
 * the row click listener indexes them by list position.
 */
package com.dalrolor.upload;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.dalrolor.ciiskills.DetailsActivity;
import com.dalrolor.ciiskills.IntermediateActivity;
import com.dalrolor.ciiskills.R;
import com.dalrolor.database.DatabaseHelper;
import com.dalrolor.miscellaneous.CandidateListAdapter;
import com.dalrolor.miscellaneous.LocationSettingsHelper;
import com.dalrolor.miscellaneous.ResponseSyncTask;
import com.dalrolor.miscellaneous.SchedulesImportTask;
import com.dalrolor.miscellaneous.ServerDialog;

import java.util.ArrayList;

/**
 * The launcher: imports a schedule file, lists the batch's candidates, opens a batch's details,
 * receives or sends responses device to device, and uploads the images to the web server.
 */
public class IndividualActivity extends AppCompatActivity implements View.OnClickListener {

    private DatabaseHelper database;
    private ListView candidateList;
    private Spinner batchSpinner;
    private CandidateListAdapter adapter;
    /**
     * These run parallel to the list rows: index i holds the candidate id and batch id of row i,
     * both filled in the same cursor pass.
     */
    private ArrayList<String> candidateIds = new ArrayList<String>();
    private ArrayList<String> bids = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_individual);
        database = DatabaseHelper.getInstance(getApplicationContext());
        candidateList = (ListView) findViewById(R.id.candidateList);
        batchSpinner = (Spinner) findViewById(R.id.batchSpinner);
        int[] buttons = {R.id.importButton, R.id.detailsButton, R.id.receiveButton, R.id.sendButton, R.id.uploadButton};
        for (int id : buttons) {
            findViewById(id).setOnClickListener(this);
        }
        candidateList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The listener reads the fields at click time, so it uses the lists from the
                // latest loadCandidates call, not those present when the listener was made.
                startActivity(new Intent(getApplicationContext(), IntermediateActivity.class)
                        .putExtra("candidate", candidateIds.get(position)).putExtra("bid", bids.get(position)));
            }
        });
        loadCandidates();
        new LocationSettingsHelper(this).requestLocationSettings();
    }

    /**
     * Fills the list and the batch choice from the stored schedule.
     */
    private void loadCandidates() {
        // Each call starts with new lists, so a reload never appends to the rows of an earlier
        // one.
        candidateIds = new ArrayList<String>();
        bids = new ArrayList<String>();
        ArrayList<String> names = new ArrayList<String>();
        ArrayList<String> theoryStatuses = new ArrayList<String>();
        ArrayList<String> practicalStatuses = new ArrayList<String>();
        Cursor cursor = database.getCandidates();
        while (cursor.moveToNext()) {
            candidateIds.add(cursor.getString(cursor.getColumnIndex("candidateid")));
            names.add(cursor.getString(cursor.getColumnIndex("candidatename")));
            bids.add(cursor.getString(cursor.getColumnIndex("bid")));
            theoryStatuses.add(cursor.getString(cursor.getColumnIndex("theorystatus")));
            practicalStatuses.add(cursor.getString(cursor.getColumnIndex("practicalstatus")));
        }
        cursor.close();
        // On start, onCreate builds the adapter because adapter is null, and the onResume that
        // follows finds the same count (say 12 and 12), so only the theory and practical statuses
        // are pushed. The ids and names in the adapter stay as first given, so only a changed
        // count forces a new adapter.
        if (adapter != null && candidateIds.size() == candidateList.getCount()) {
            adapter.updateData(theoryStatuses, practicalStatuses);
        } else {
            adapter = new CandidateListAdapter(this, candidateIds, names, theoryStatuses, practicalStatuses);
            candidateList.setAdapter(adapter);
        }
        // Batch ids come from their own query, so the spinner's entries and order follow
        // getBatches, not the candidate rows.
        ArrayList<String> batches = new ArrayList<String>();
        cursor = database.getBatches();
        while (cursor.moveToNext()) {
            batches.add(cursor.getString(cursor.getColumnIndex("bid")));
        }
        cursor.close();
        batchSpinner.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, batches));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading here lets statuses changed in activities started from this screen show once it
        // is back in front.
        loadCandidates();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.importButton) {
            String path = ((EditText) findViewById(R.id.schedulePath)).getText().toString().trim();
            new SchedulesImportTask(this, path) {
                @Override
                protected void onPostExecute(Boolean result) {
                    super.onPostExecute(result);
                    // Clearing the adapter makes the reload build a new one even when the new
                    // schedule has the same candidate count, since updateData alone would keep the
                    // old ids and names. The task's result is not checked, so the list reloads
                    // either way.
                    adapter = null;
                    loadCandidates();
                }
            }.execute();
        } else if (id == R.id.detailsButton) {
            // With no batches stored, the spinner has no selected item and the tap does nothing.
            if (batchSpinner.getSelectedItem() != null) {
                startActivity(new Intent(getApplicationContext(), DetailsActivity.class)
                        .putExtra("bid", (String) batchSpinner.getSelectedItem()));
            }
        } else if (id == R.id.receiveButton) {
            new ServerDialog(this).show();
        } else if (id == R.id.sendButton) {
            String address = ((EditText) findViewById(R.id.serverAddress)).getText().toString().trim();
            new ResponseSyncTask(this).execute(new String[]{address});
        } else if (id == R.id.uploadButton) {
            new ImageUploader(this, this).startUpload();
        }
    }

    /**
     * Called by ImageUploader when its run ends in success: shows how many of the recorded
     * images the web server now holds.
     */
    public void onImagesUploaded() {
        // Counts the rows whose status is Y in any letter case, against every row of the cursor:
        // with five images of which three are Y, the label reads "Images uploaded: 3 of 5".
        int uploaded = 0;
        Cursor cursor = database.getImagesCursor();
        while (cursor.moveToNext()) {
            if (cursor.getString(cursor.getColumnIndex("status")).equalsIgnoreCase("Y")) {
                uploaded++;
            }
        }
        ((TextView) findViewById(R.id.uploadStatus)).setText("Images uploaded: " + uploaded + " of " + cursor.getCount());
        // The cursor is closed only after its count has been read for the label.
        cursor.close();
    }
}

/*
 * Imports a schedules file chosen by the user into the offline database as a background AsyncTask.
 * onPreExecute shows a progress dialog that cannot be cancelled. doInBackground calls
 * checkAndImport, which imports only when the stored schedule status reads NO DATA, resetting
 * storage first and then parsing and saving the file. onPostExecute calls handleResult, which
 * dismisses the dialog and, on success, has ScheduleStore rebuild the file list, schedules and
 * question papers. Toasts from the worker thread go through handler, and alreadyStored tells
 * handleResult whether a false result was a refusal rather than a failure.
 */
package com.dalrolor.miscellaneous;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.dalrolor.database.DatabaseHelper;
import com.dalrolor.annexure.DataResetter;
import com.dalrolor.schedules.ScheduleStore;
import com.dalrolor.xml.XmlParser;

import java.io.File;
import java.io.FileInputStream;

import org.w3c.dom.Document;

/**
 * Imports schedules and question papers from a selected file into offline storage
 */

public class SchedulesImportTask extends AsyncTask<Void, Void, Boolean> {

    Activity activity;
    String filePath;
    DatabaseHelper database;
    ProgressDialog progressDialog;
    /**
     * Created with the constructing thread's Looper, so the task must be built on the main thread
     * for the toasts posted from doInBackground to show.
     */
    Handler handler = new Handler();
    /**
     * Set only when data was already present, which makes handleResult skip its generic error
     * toast in that case.
     */
    Boolean alreadyStored = false;

    // Constructor
    public SchedulesImportTask(Activity activity, String filePath) {
        this.activity = activity;
        this.filePath = filePath;
        this.database = DatabaseHelper.getInstance(activity.getApplicationContext());
    }

    // Prepares storage for new data
    private void prepareStorage() {
        // Clears the offline data, sets the three status flags to NOTYET and runs DataResetter;
        // this happens before the file is read, so the reset stands even if the import then fails.
        DataResetter dbDataResetter = new DataResetter(
                activity.getApplicationContext());
        // Reset offline database
        database.resetOfflineData();
        database.setStatusFlags("NOTYET", "NOTYET", "NOTYET");
        dbDataResetter.reset();
    }

    // Imports schedules from the selected file
    private Boolean importFromFile() {
        Boolean result = false;
        try {
            FileInputStream fPointer = new FileInputStream(new File(this.filePath));
            byte[] dataBytes = new byte[fPointer.available()];
            fPointer.read(dataBytes);
            fPointer.close();
            // Unlike ScheduleFileReader.loadXml, the file is read as plain XML text with no Base64
            // or gzip step, decoded with the platform default charset.
            String examPaperXml = new String(dataBytes);
            // Doubles single quotes for SQL literals, e.g. O'Neil becomes O''Neil. Undoes
            // double-escaped &amp;lt; and &amp;gt;. Then strips everything outside printable ASCII
            // 0x20-0x7E, including newlines, tabs and non-ASCII letters.
            examPaperXml = examPaperXml.replaceAll("'", "''");
            examPaperXml = examPaperXml.replaceAll("&amp;lt;", "&lt;");
            examPaperXml = examPaperXml.replaceAll("&amp;gt;", "&gt;");
            examPaperXml = examPaperXml.replaceAll("[^\\x20-\\x7e]", "");

            Document schedulesDocument = new XmlParser()
                    .parse(examPaperXml);
            int candidateCount = schedulesDocument.getElementsByTagName("candidate")
                    .getLength();
            // A file with no candidate elements is rejected; handleResult then also shows its
            // error toast, since alreadyStored stays false.
            if (candidateCount == 0) {
                result = false;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(activity.getApplicationContext(),
                                "File selected is inadequate.",
                                Toast.LENGTH_SHORT).show();
                    }
                });
            } else {
                result = true;
                // Old file records are cleared and one row of NOTYET markers is inserted before
                // the schedules are saved; the cleaned text is stored rather than the parsed
                // Document.
                database.clearFileData();
                database.insertFileData("NOTYET", "NOTYET", "NOTYET", "NOTYET");
                database.saveExamSchedules(examPaperXml, "27th augst");
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(
                                activity.getApplicationContext(),
                                "Schedules and question paper downloaded successfully.",
                                Toast.LENGTH_SHORT).show();
                    }
                });
            }

        } catch (Exception e) {
            Log.e("OfflineStorage--->", e.toString());
            e.printStackTrace();
        }
        return result;
    }

    protected Boolean checkAndImport(Void... params) {
        Boolean result = false;
        String scheduleStatus = database.getScheduleStatus();
        // Check if storage is empty
        if (scheduleStatus.equalsIgnoreCase("NO DATA")) {
            // Storage is empty, prepare storage for new data
            prepareStorage();
            result = importFromFile();
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(
                            activity.getApplicationContext(),
                            "Schedules and question paper has already been stored.",
                            Toast.LENGTH_SHORT).show();
                }
            });
            alreadyStored = true;
        }
        return result;
    }

    // Import callback method
    protected void handleResult(Boolean result) {
        // Dismissed first so the dialog closes on every outcome, including failure and refusal.
        progressDialog.dismiss();
        if (result) {
            // onPostExecute runs on the UI thread, so these four store calls run there too, one
            // after another.
            ScheduleStore scheduleStore = new ScheduleStore(
                    activity.getApplicationContext());
            scheduleStore.clearSchedules();
            scheduleStore.storeFileList();
            scheduleStore.storeSchedules();
            scheduleStore.storeQuestionPapers();

        } else {
            if (!alreadyStored) {
                Toast.makeText(activity.getApplicationContext(),
                        "Some error occured!!!", Toast.LENGTH_SHORT).show();
            }
        }
        super.onPostExecute(result);
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        return checkAndImport(voids);
    }

    @Override
    protected void onPostExecute(Boolean aBoolean) {
        handleResult(aBoolean);
    }

    @Override
    protected void onPreExecute() {
        progressDialog = new ProgressDialog(activity);
        progressDialog.setMessage("Fetching data from storage...");
        progressDialog.setCancelable(false);
        progressDialog.show();
        super.onPreExecute();
    }
}

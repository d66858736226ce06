/*
 * Lists the practical questions of the paper booked for a group of candidates and lets the user
 * open each one in Practical2Phase2Activity. onCreate looks up the barcode, paper id and booking
 * id from the first candidate's booking, fixes one shared image name and a timestamp, then
 * loadQuestions fills the layout and sizes the answered array. The submit button requires every
 * question to have been opened, then asks CameraActivity for one photo. On a success result
 * SubmitTask stores that image and the assessment for every candidate in the group off the main
 * thread and then closes the screen.
 */
package com.dalrolor.ciiskills;

import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalrolor.database.DatabaseHelper;
import com.dalrolor.annexure.PracticalXmlWriter;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Practical2Activity extends AppCompatActivity {

    /**
     * Holds the group received as the "group" extra; only the first entry is used to find the
     * booking, but every entry is submitted.
     */
    private String[] candidateIds;
    private Cursor questionCursor;
    private DatabaseHelper db;
    private String paperId, barcode = "", timestamp, imageName, bookingId;
    private PracticalXmlWriter responseStore;
    /**
     * answered[i] becomes true once question i (counting from zero) has been opened, not when a
     * response is saved; loadQuestions rebuilds it with every slot false.
     */
    private Boolean[] answered;
    private ProgressDialog pd;

    /**
     * Captures the question id and its zero-based index so that each row's listener marks its own
     * slot in answered before opening the question screen with the group, question id and paper
     * id.
     */
    View.OnClickListener createQuestionListener(final String questionId, final int i) {
        return new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), Practical2Phase2Activity.class);
                intent.putExtra("group",candidateIds);
                intent.putExtra("qsnid",questionId);
                intent.putExtra("qpid",paperId);
                answered[i] = true;
                startActivity(intent);
            }
        };
    }
    /**
     * Method to load the questions
     */
    public void loadQuestions() {

        LayoutInflater inflater = LayoutInflater.from(this);
        LinearLayout mainLayout = (LinearLayout) findViewById(R.id.pracMain);
        // Clears earlier rows so that a repeated load does not add them twice.
        mainLayout.removeAllViews();
        /** Display Barcode of the candidate */
        View item = inflater.inflate(R.layout.no_unanswered, mainLayout, false);
        TextView textView = (TextView) item.findViewById(R.id.text);
        textView.setText(barcode);
        textView.setTextColor(Color.parseColor("#FE2E2E"));
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(10, 20, 10, 20);
        textView.setLayoutParams(layoutParams);
        mainLayout.addView(item);
        /** Displayed the barcode, creating a divider */
        View divider = new View(getApplicationContext());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT, 2 );
        params.setMargins(0, 20, 0, 20);
        divider.setLayoutParams(params);
        divider.setBackgroundColor(Color.parseColor("#3b5998"));
        mainLayout.addView(divider);
        /** Fetch the questions corresponding to the paper id and display it. */
        questionCursor = db.getQuestions(paperId);
        // The array is sized from the row count before the loop, so every index from 0 to count-1
        // gets set to false in the loop.
        answered = new Boolean[questionCursor.getCount()];
        int i = 1;
        while (questionCursor.moveToNext()) {
            item = inflater.inflate(R.layout.activity_practical2_questions, mainLayout, false);
            TextView pracQuestion = (TextView) item.findViewById(R.id.pracQuestion);
            // Questions are numbered from 1 on screen while answered uses i-1, e.g. the third row
            // shows "3) ..." and sets answered[2].
            pracQuestion.setText(i + ") " + Html.fromHtml(questionCursor.getString(questionCursor.getColumnIndex("question"))));
            String questionId = questionCursor.getString(questionCursor.getColumnIndex("questionid"));
            item.setOnClickListener(createQuestionListener(questionId, i-1));
            mainLayout.addView(item);
            answered[i-1] = false;
            i++;
        }
        questionCursor.close();
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Request code 1 with result code 1 means the group photo was captured; only then does
        // submission start.
        if (requestCode == 1){
            if (resultCode == 1)
                new SubmitTask().execute();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    /**
     * On creation of activity, current date will be fetched and recorded, paper id and barcode for attempted questions.
     * Finally, questions will be loaded for display.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().setTitle("Practical questions");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setContentView(R.layout.activity_practical2);
        /** Fetching candidate information from Intent received during creation */
        Intent intent = getIntent();
        candidateIds = intent.getStringArrayExtra("group");
        db = DatabaseHelper.getInstance(getApplicationContext());
        /** Fetching current date and time */
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd  HH:mm:ss");
        Date date = new Date();
        // The timestamp records when this screen opened, with two spaces between date and time,
        // and SubmitTask stores this same value for every candidate.
        timestamp = dateFormat.format(date);
        /** Fetching barcode from the database, using the first candidate id passed */
        Cursor bookingCursor = db.getBookingDetails(candidateIds[0]);
        // If the booking lookup finds no row, barcode stays empty and paperId and bookingId stay
        // null.
        if (bookingCursor.moveToNext()) {
            barcode = bookingCursor.getString(bookingCursor.getColumnIndex("bcode"));
            paperId = bookingCursor.getString(bookingCursor.getColumnIndex("qpid"));
            bookingId = bookingCursor.getString(bookingCursor.getColumnIndex("bid"));
        }
        bookingCursor.close();
        // One name, e.g. "Image-practical-AllInOne-B3-1234.jpg" for booking B3 and time 1234, is
        // shared by the whole group, with any slash from the booking id turned into a dash.
        imageName = "Image-practical-AllInOne-" + bookingId + "-" + String.valueOf(System.currentTimeMillis()) + ".jpg";
        imageName = imageName.replaceAll("/", "-");
        responseStore = new PracticalXmlWriter(getApplicationContext());
        loadQuestions();
        Button submit = (Button) findViewById(R.id.submit);
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no questions the loop never runs, so allOpened stays true and the camera
                // opens at once.
                boolean allOpened = true;
                for (int i=0; i<answered.length; i++)    //Loop to check if all questions has been answered.
                {
                    if(!answered[i])
                    {
                        allOpened = false;
                        break;
                    }
                }
                if(allOpened)
                    startActivityForResult(new Intent(getApplicationContext(), CameraActivity.class).putExtra("filename", imageName).putExtra("caller", "PracticalActivity"), 1);
                else
                    Toast.makeText(getApplicationContext(), "Question(s) are left to be attempted", Toast.LENGTH_LONG).show(); //Toast message, not all questions answered.
            }
        });
    }
    /** Class for submitting the questions */
    class SubmitTask extends AsyncTask<Void, Void, Void> {
        protected Void doInBackground(Void... params) {
            // For each candidate it writes, in this order, the shared image, the assessment entry
            // with the shared timestamp, status "Y" and the submitted mark.
            for(int i=0; i<candidateIds.length; i++) {
                db.setPracticalImage(candidateIds[i], imageName);
                responseStore.addAssessment(candidateIds[i], timestamp);       //candidate id and current date/time
                db.setStatus(candidateIds[i], "Y");
                db.markSubmitted(candidateIds[i]);
            }
            return null;
        }
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            pd.cancel();
            finish();
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd = new ProgressDialog(Practical2Activity.this);
            pd.setMessage("Submitting the responses");
            pd.setCancelable(false);
            pd.show();
        }
    }
}

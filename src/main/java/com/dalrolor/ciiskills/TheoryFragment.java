/*
 * Runs one section of a multiple-choice test for a candidate. It loads the section's questions
 * into a cursor, shows one question with up to four options at a time, and writes each option tap
 * to the database as that question's answer status. Status values are strings: "-1" unseen, "0"
 * seen, and "1" to "4" for the chosen option; showing a question turns "-1" into "0". Previous and
 * next step one row at a time, or in "unanswered" mode skip to rows whose status is "0" or "-1".
 * SummaryDialog shares the same cursor, mode and currentPosition to lay out a numbered grid of the
 * questions and jump to any of them, and submit asks for confirmation before handing off to the
 * activity's camera step.
 */
package com.dalrolor.ciiskills;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;
import com.dalrolor.database.DatabaseHelper;

/**
 * Acts as the click listener for its own views, so every option and button tap arrives in one
 * onClick and is switched on the view id.
 */
public class TheoryFragment extends Fragment implements View.OnClickListener {

	private TextView questionText;
	private RadioButton option1;
	private RadioButton option2;
	private RadioButton option3;
	private RadioButton option4;
	private Button submitButton;
	private Button previousButton;
	private Button nextButton;
	private Button summaryButton;
	private Button unansweredButton;
	private ImageView questionImage;
	private ImageView optionImage1;
	private ImageView optionImage2;
	private ImageView optionImage3;
	private ImageView optionImage4;
	/**
	 * The section's question rows, shared with SummaryDialog. Its position normally marks the
	 * question on screen; the unanswered scans and the summary grid move it, and then put it back
	 * through currentPosition.
	 */
	private Cursor cursor;
	private String questionId;
	private String testId;
	private String questionTypeId;
	private DatabaseHelper db;
	/**
	 * Row of the question that showQuestion drew last. It is used to return the cursor after the
	 * summary grid or an unsuccessful unanswered scan has moved it.
	 */
	int currentPosition;
	/**
	 * Either "summary" or "unanswered". It decides how previous and next move and which grid
	 * SummaryDialog builds, and the dialog reads it when first shown, so it must be set before
	 * show().
	 */
	String mode;
	/**
	 * The last answer value written: "0" when cleared, otherwise the option number as a string.
	 * showQuestion resets it to "0".
	 */
	private String answerState;
	private String sectionId;
	private String candidateId;
	/**
	 * Asks the activity to try a capture when the stored capture status is the literal text
	 * "null", compared without regard to case.
	 */
	private void checkCandidateState(){
		String captureStatus = db.getCaptureStatus(candidateId);
		if(captureStatus.equalsIgnoreCase("null")){
			((TheoryActivity) getActivity()).tryCapture();
		}
	}
	/**
	 * Only inflates the layout; the views are looked up later in onActivityCreated, once getView()
	 * returns this view.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_theory, container, false);
	}

	/**
	 * Closes the question cursor. onDestroy and onDestroyView check isClosed first, so after this
	 * call they skip their own close.
	 */
	public void closeCursor() {
		cursor.close();
	}

	/**
	 * Draws the question at the cursor's current row. It clears all four options, sets previous
	 * and next from whether neighbouring rows exist, loads the question text and images, and fills
	 * the options from db.getOptions. It then restores the stored answer and marks an unseen
	 * question as seen. Every caller passes the field cursor, so the parameter and this.cursor are
	 * one object, and the row is back where it started on return.
	 */
	public void showQuestion(Cursor cursor) {
		
		// Options are cleared first so nothing from the previous question stays checked when the
		// stored status names no option, that is "0" or "-1".
		option1.setChecked(false);
		option1.setSelected(false);
		option1.setBackgroundColor(Color.TRANSPARENT);
		option2.setChecked(false);
		option2.setSelected(false);
		option2.setBackgroundColor(Color.TRANSPARENT);
		option3.setChecked(false);
		option3.setSelected(false);
		option3.setBackgroundColor(Color.TRANSPARENT);
		option4.setChecked(false);
		option4.setSelected(false);
		option4.setBackgroundColor(Color.TRANSPARENT);
		// Calls checkCandidateState at rows whose 1-based number divides the row count, except the
		// first row. With 20 questions, that is question numbers 2, 4, 5, 10 and 20 (positions 1,
		// 3, 4, 9, 19). Position 0 is excluded because every count divides by 1.
		if(this.cursor.getPosition() != 0 && cursor.getCount()%(this.cursor.getPosition()+1) == 0){
			checkCandidateState();
		}
		questionImage.setVisibility(View.GONE);
		optionImage1.setVisibility(View.GONE);
		optionImage2.setVisibility(View.GONE);
		optionImage3.setVisibility(View.GONE);
		optionImage4.setVisibility(View.GONE);
		
		// Submit is hidden here and shown again below only when no next row exists, so it appears
		// on the last question alone.
		submitButton.setVisibility(View.INVISIBLE);
		answerState = "0";
		// Probes for an earlier row to decide whether previous is active. The moveToNext after it
		// returns the cursor to the row being shown, also from before the first row when the probe
		// fails.
		if (!cursor.moveToPrevious()) {
			previousButton.setBackgroundColor(Color.parseColor("#58ACFA"));
			previousButton.setClickable(false);
		} else {
			previousButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_general));	
			previousButton.setClickable(true);}
		cursor.moveToNext();

		String temp = null;
		questionId = cursor
				.getString(cursor.getColumnIndex("qsnid"));
		questionTypeId = cursor.getString(cursor
				.getColumnIndex("qptypeid"));
		
		
			temp = cursor.getString(cursor
					.getColumnIndex("image"));
			
		// A non-empty image column holds base64 JPEG data, with or without the data-URI prefix.
		// The prefix is removed before decoding, and the view is made visible only here because
		// every image was hidden above.
		if(!temp.equalsIgnoreCase("")){
			String imageSourceQ = temp.replace("data:image/jpeg;base64,", "");
			questionImage.setVisibility(View.VISIBLE);
			byte[] imageBytes = Base64.decode(imageSourceQ, Base64.DEFAULT);
		    Bitmap image = BitmapFactory.decodeByteArray(imageBytes, 0,
		    	imageBytes.length);
		    questionImage.setImageBitmap(image);
		}
		// Saved so that the dialog's close button and an empty unanswered scan can bring the
		// cursor back to this question.
		currentPosition = cursor.getPosition();
		int index = cursor.getPosition() + 1;
		// Questions are numbered by cursor row, so position 0 shows as "1) "; the question column
		// is parsed as HTML.
		String questionString = index
				+ ") "
				+ Html.fromHtml(cursor.getString(cursor
						.getColumnIndex("question")));
		questionText.setText(questionString);

		// The same probe as for previous, but forward; the moveToPrevious after it returns to the
		// shown row, also from past the last row.
		if (!cursor.moveToNext()) {
			nextButton.setBackgroundColor(Color.parseColor("#58ACFA"));
			nextButton.setClickable(false);
			submitButton.setVisibility(View.VISIBLE);
		} else {
			nextButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_general));
			nextButton.setClickable(true);}
		cursor.moveToPrevious();
		
		// Option rows are mapped in order onto option1 to option4, and column 1 is the option
		// text. Answer values "1" to "4" refer to this order. Fewer than four rows hides the
		// remaining buttons and leaves their images hidden.
		Cursor c = db.getOptions(questionId, testId);
		if (c.moveToNext()) {
			option1.setVisibility(View.VISIBLE);
			option1.setText(Html.fromHtml(c.getString(1)));
			temp = c.getString(c.getColumnIndex("image"));
		}
		else { option1.setVisibility(View.INVISIBLE); temp = ""; }
		
		// The else branch above sets temp to an empty string when there is no option row. Without
		// that reset, temp would still hold the question's image and it would be drawn as this
		// option's image.
		if(!temp.equalsIgnoreCase("")){
			String imageSource1 = temp.replace("data:image/jpeg;base64,", "");
			optionImage1.setVisibility(View.VISIBLE);
			byte[] imageBytes = Base64.decode(imageSource1, Base64.DEFAULT);
		    Bitmap image = BitmapFactory.decodeByteArray(imageBytes, 0,
		    	imageBytes.length);
		    optionImage1.setImageBitmap(image);
		}
		option1.setBackgroundColor(Color.TRANSPARENT);
		
		if (c.moveToNext()) {
			option2.setVisibility(View.VISIBLE);
			option2.setText(Html.fromHtml(c.getString(1)));
			temp = c.getString(c.getColumnIndex("image"));
		}
		else { option2.setVisibility(View.INVISIBLE); temp = ""; }
		
		if(!temp.equalsIgnoreCase("")){
			String imageSourceQ = temp.replace("data:image/jpeg;base64,", "");
			optionImage2.setVisibility(View.VISIBLE);
			byte[] imageBytes = Base64.decode(imageSourceQ, Base64.DEFAULT);
		    Bitmap image = BitmapFactory.decodeByteArray(imageBytes, 0,
		    	imageBytes.length);
		    optionImage2.setImageBitmap(image);
		}
		option2.setBackgroundColor(Color.TRANSPARENT);
		
		if (c.moveToNext()) {
			option3.setVisibility(View.VISIBLE);
			option3.setText(Html.fromHtml(c.getString(1)));
			temp = c.getString(c.getColumnIndex("image"));
		}
		else { option3.setVisibility(View.INVISIBLE); temp = ""; }
		
		if(!temp.equalsIgnoreCase("")){
			String imageSourceQ = temp.replace("data:image/jpeg;base64,", "");
			optionImage3.setVisibility(View.VISIBLE);
			byte[] imageBytes = Base64.decode(imageSourceQ, Base64.DEFAULT);
		    Bitmap image = BitmapFactory.decodeByteArray(imageBytes, 0,
		    	imageBytes.length);
		    optionImage3.setImageBitmap(image);
		}
		option3.setBackgroundColor(Color.TRANSPARENT);
		
		if (c.moveToNext()) {
			option4.setVisibility(View.VISIBLE);
			option4.setText(Html.fromHtml(c.getString(1)));
			temp = c.getString(c.getColumnIndex("image"));
		}
		else { option4.setVisibility(View.INVISIBLE); temp = ""; }
		
		
		if(!temp.equalsIgnoreCase("")){
			String imageSourceQ = temp.replace("data:image/jpeg;base64,", "");
			optionImage4.setVisibility(View.VISIBLE);
			byte[] imageBytes = Base64.decode(imageSourceQ, Base64.DEFAULT);
		    Bitmap image = BitmapFactory.decodeByteArray(imageBytes, 0,
		    	imageBytes.length);
		    optionImage4.setImageBitmap(image);
		}
		
		// Only the options cursor is closed here; the question cursor stays open across calls.
		c.close();

		// The stored status selects the option to re-check. "0" and "-1" match no case, so all
		// options stay cleared from the top of the method; text that is not an integer would make
		// parseInt throw.
		switch (Integer.parseInt(db.getAnswerStatus(candidateId, questionId))) {
		case 1:
			option1.setChecked(true);
			option1.setSelected(true);
			option1.setBackgroundColor(Color.parseColor("#A9D0F5"));
			option2.setChecked(false);
			option2.setSelected(false);
			option2.setBackgroundColor(Color.TRANSPARENT);
			option3.setChecked(false);
			option3.setSelected(false);
			option3.setBackgroundColor(Color.TRANSPARENT);
			option4.setChecked(false);
			option4.setSelected(false);
			option4.setBackgroundColor(Color.TRANSPARENT);
			break;
		case 2:
			option2.setChecked(true);
			option2.setSelected(true);
			option2.setBackgroundColor(Color.parseColor("#A9D0F5"));
			option1.setChecked(false);
			option1.setSelected(false);
			option1.setBackgroundColor(Color.TRANSPARENT);
			option3.setChecked(false);
			option3.setSelected(false);
			option3.setBackgroundColor(Color.TRANSPARENT);
			option4.setChecked(false);
			option4.setSelected(false);
			option4.setBackgroundColor(Color.TRANSPARENT);
			break;
		case 3:
			option3.setChecked(true);
			option3.setSelected(true);
			option3.setBackgroundColor(Color.parseColor("#A9D0F5"));
			option2.setChecked(false);
			option2.setSelected(false);
			option2.setBackgroundColor(Color.TRANSPARENT);
			option1.setChecked(false);
			option1.setSelected(false);
			option1.setBackgroundColor(Color.TRANSPARENT);
			option4.setChecked(false);
			option4.setSelected(false);
			option4.setBackgroundColor(Color.TRANSPARENT);
			break;
		case 4:
			option4.setChecked(true);
			option4.setSelected(true);
			option4.setBackgroundColor(Color.parseColor("#A9D0F5"));
			option2.setChecked(false);
			option2.setSelected(false);
			option2.setBackgroundColor(Color.TRANSPARENT);
			option3.setChecked(false);
			option3.setSelected(false);
			option3.setBackgroundColor(Color.TRANSPARENT);
			option1.setChecked(false);
			option1.setSelected(false);
			option1.setBackgroundColor(Color.TRANSPARENT);
			break;
		}
		// Only an unseen question is written as seen. An answered or already seen question keeps
		// its status, so revisiting it never wipes an answer.
		if(db.getAnswerStatus(candidateId, questionId).equalsIgnoreCase("-1")){
		db.insertQuestionStatus(candidateId, testId, questionTypeId, questionId,"0");//0 here stands for seen and -1 not seen
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if(!cursor.isClosed()){
			cursor.close();
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		candidateId = getArguments().getString("candidateid");
		sectionId = getArguments().getString("section");
		db = DatabaseHelper.getInstance(getActivity().getApplicationContext());
		db.updateSectionStatus(db.getTestId(candidateId), sectionId);
		questionText = (TextView) getView().findViewById(R.id.question);
		option1 = (RadioButton) getView().findViewById(R.id.option1);
		option1.setOnClickListener(this);
		option2 = (RadioButton) getView().findViewById(R.id.option2);
		option2.setOnClickListener(this);
		option3 = (RadioButton) getView().findViewById(R.id.option3);
		option3.setOnClickListener(this);
		option4 = (RadioButton) getView().findViewById(R.id.option4);
		option4.setOnClickListener(this);

		submitButton = (Button) getView().findViewById(R.id.submit);
		submitButton.setOnClickListener(this);
		previousButton = (Button) getView().findViewById(R.id.previous);
		previousButton.setOnClickListener(this);
		nextButton = (Button) getView().findViewById(R.id.next);
		nextButton.setOnClickListener(this);
		summaryButton = (Button) getView().findViewById(R.id.summary);
		summaryButton.setOnClickListener(this);
		unansweredButton = (Button) getView().findViewById(R.id.unanswered);
		unansweredButton.setOnClickListener(this);
		questionImage = (ImageView) getView().findViewById(R.id.imageView1);
		optionImage1 = (ImageView) getView().findViewById(R.id.opImage1);
		optionImage2 = (ImageView) getView().findViewById(R.id.opImage2);
		optionImage3 = (ImageView) getView().findViewById(R.id.opImage3);
		optionImage4 = (ImageView) getView().findViewById(R.id.opImage4);
		testId = db.getTestId(candidateId);
		cursor = db.getSectionQuestions(testId, sectionId);
		// Places the cursor on the first row; showQuestion reads the current row and does not move
		// to it.
		cursor.moveToNext();

		// Starts in plain stepping mode, where previous and next move one row at a time.
		mode = "summary";
		showQuestion(cursor);
	}

	public void onClick(View view) {
		boolean b = true;
		switch (view.getId()) {

		case R.id.option1:
			// setSelected serves as this code's own flag for the stored choice. Tapping the option
			// that is already selected clears it and writes "0", which returns the question to
			// seen but unanswered.
			if(option1.isSelected()){
				option1.setSelected(false);
				option1.setChecked(false);
				option1.setBackgroundColor(Color.TRANSPARENT);
				answerState = "0";
				db.updateAnswer(candidateId,questionId, answerState);
				break;
			}
			// Any other tap stores "1" and highlights this option alone, clearing the other three
			// so at most one option is ever marked.
			answerState = "1";
			db.updateAnswer(candidateId,questionId, answerState);
			option1.setBackgroundColor(Color.parseColor("#A9D0F5"));
			option2.setBackgroundColor(Color.TRANSPARENT);
			option3.setBackgroundColor(Color.TRANSPARENT);
			option4.setBackgroundColor(Color.TRANSPARENT);
			option1.setChecked(true);
			option1.setSelected(true);
			option2.setChecked(false);
			option3.setChecked(false);
			option4.setChecked(false);
			option2.setSelected(false);
			option3.setSelected(false);
			option4.setSelected(false);
			break;

		case R.id.option2:
			// The same toggle as option1, using the value "2".
			if(option2.isSelected()){
				option2.setSelected(false);
				option2.setChecked(false);
				answerState = "0";		
				db.updateAnswer(candidateId,questionId, answerState);
				option2.setBackgroundColor(Color.TRANSPARENT);
				break;
			}
			answerState = "2";
			db.updateAnswer(candidateId,questionId, answerState);
			option2.setBackgroundColor(Color.parseColor("#A9D0F5"));
			option1.setBackgroundColor(Color.TRANSPARENT);
			option3.setBackgroundColor(Color.TRANSPARENT);
			option4.setBackgroundColor(Color.TRANSPARENT);
			option2.setChecked(true);
			option2.setSelected(true);
			option1.setChecked(false);
			option3.setChecked(false);
			option4.setChecked(false);
			option1.setSelected(false);
			option3.setSelected(false);
			option4.setSelected(false);
			break;
		case R.id.option3:
			if(option3.isSelected()){
				option3.setSelected(false);
				option3.setChecked(false);
				option3.setBackgroundColor(Color.TRANSPARENT);
				answerState = "0";
				db.updateAnswer(candidateId,questionId, answerState);
				break;
			}
			answerState = "3";
			db.updateAnswer(candidateId,questionId, answerState);
			option3.setBackgroundColor(Color.parseColor("#A9D0F5"));
			option2.setBackgroundColor(Color.TRANSPARENT);
			option1.setBackgroundColor(Color.TRANSPARENT);
			option4.setBackgroundColor(Color.TRANSPARENT);
			option3.setChecked(true);
			option3.setSelected(true);
			option1.setChecked(false);
			option2.setChecked(false);
			option4.setChecked(false);
			option1.setSelected(false);
			option2.setSelected(false);
			option4.setSelected(false);
			break;
		case R.id.option4:
			if(option4.isSelected()){
				option4.setSelected(false);
				option4.setChecked(false);
				option4.setBackgroundColor(Color.TRANSPARENT);
				answerState = "0";
				db.updateAnswer(candidateId,questionId, answerState);
				break;
			}
			answerState = "4";
			db.updateAnswer(candidateId,questionId, answerState);
			option4.setBackgroundColor(Color.parseColor("#A9D0F5"));
			option2.setBackgroundColor(Color.TRANSPARENT);
			option3.setBackgroundColor(Color.TRANSPARENT);
			option1.setBackgroundColor(Color.TRANSPARENT);
			option4.setSelected(true);
			option4.setChecked(true);
			option1.setChecked(false);
			option2.setChecked(false);
			option3.setChecked(false);
			option1.setSelected(false);
			option2.setSelected(false);
			option3.setSelected(false);
			break;
		// Asks for confirmation before submitting. Only OK goes on to the activity's
		// openCameraActivity, and because setCancelable(false) is set, the dialog closes only
		// through one of its two buttons.
		case R.id.submit:
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle("Response submission");
			builder.setMessage("Make sure you've attended minimum number of mandatory sections before submitting, tap OK to continue or Cancel to assure.")
					.setCancelable(false)
					.setPositiveButton("Ok",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,int id) {
									dialog.dismiss();
									((TheoryActivity) getActivity())
											.openCameraActivity();
								}
							}).setNegativeButton("Cancel",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,int id) {
									dialog.dismiss();
								}
							});
			AlertDialog alert = builder.create();
			alert.show();
			break;

		// mode is set before show() because SummaryDialog reads it in onCreate, which runs on the
		// first show. "summary" also makes previous and next step one row again.
		case R.id.summary:
			SummaryDialog summaryDialog = new SummaryDialog(getActivity());
			summaryDialog.setCancelable(false);
			mode = "summary";
			summaryDialog.show();
			break;
		// Opens the grid of unanswered questions. It makes previous and next skip to rows with
		// status "0" or "-1" until summary is tapped or the grid turns out empty.
		case R.id.unanswered:
			SummaryDialog unansweredDialog = new SummaryDialog(getActivity());
			unansweredDialog.setCancelable(false);
			mode = "unanswered";
			unansweredDialog.show();
			break;
		case R.id.previous:
			
			if (!mode.equalsIgnoreCase("unanswered")) {
				b = cursor.moveToPrevious();
				if (!b) {
					break;
				} else
					showQuestion(cursor);
				break;
			}

			if (mode.equalsIgnoreCase("unanswered")) {
				b = true;
				// Scans backwards and shows the first row whose status is "0" or "-1". questionId
				// is overwritten at every row visited, so it must be restored when nothing is
				// found. Example: with statuses "2", "-1", "3", "1", "0" and row 4 shown, previous
				// skips rows 3 and 2 and shows row 1.
				while (cursor.moveToPrevious()) {
					questionId = cursor.getString(2);
					if(db.getAnswerStatus(candidateId, questionId).equalsIgnoreCase("0")||db.getAnswerStatus(candidateId, questionId).equalsIgnoreCase("-1")){
						b = false;
						showQuestion(cursor);
						break;
						}
				}
			
				
			}
			// When no unanswered question exists in that direction, the scan has run the cursor
			// off the end. It and the question id are restored to the question still on screen.
			if (b) {
				Toast.makeText(getActivity().getApplicationContext(),"No more unanswered questions. tap summary to proceed further or to finally submit the assessment",Toast.LENGTH_LONG).show();
				cursor.moveToPosition(currentPosition);
				questionId = cursor.getString(2);
			}
			break;
		case R.id.next:
			
			
			if (!mode.equalsIgnoreCase("unanswered")) {
				b = cursor.moveToNext();
				if (!b) {
					break;
				} else
					showQuestion(cursor);
				break;
			}

			if (mode.equalsIgnoreCase("unanswered")) {
				b = true;
				// The forward counterpart of the backward scan. In the same example, starting from
				// row 1, next skips rows 2 and 3 and shows row 4.
				while (cursor.moveToNext()) {
					questionId = cursor.getString(2);
					if(db.getAnswerStatus(candidateId, questionId).equalsIgnoreCase("0")||db.getAnswerStatus(candidateId, questionId).equalsIgnoreCase("-1")){
					b = false;
				showQuestion(cursor);
					break;
					}
				}
			
				
			}
			if (b) {
				Toast.makeText(getActivity().getApplicationContext(),"No more unanswered questions. tap summary to proceed further or to finally submit the assessment",Toast.LENGTH_LONG).show();
				cursor.moveToPosition(currentPosition);
				questionId = cursor.getString(2);
			}
			break;
		}

	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if(!cursor.isClosed()){
			cursor.close();
		}
	}

	/**
	 * A dialog that builds a grid of numbered question buttons from the fragment's cursor, four
	 * scanned questions per row, each coloured by its status. It reads and moves the fragment's
	 * cursor, mode and currentPosition directly. A new instance is made for each tap, so
	 * buttonIndex starts at 0 for every grid.
	 */
	class SummaryDialog extends Dialog {
		/**
		 * One slot per cursor row, indexed by row position; in unanswered mode the slots of
		 * answered rows stay null.
		 */
		Button[] buttons;
		/**
		 * The next slot to fill. It advances for every row scanned, shown or not, so each button's
		 * index and label match its cursor row.
		 */
		int buttonIndex = 0;
		String qsnId;
		Boolean includeQuestion;

		/**
		 * Returns a listener bound to one cursor row: tapping it shows that question and closes
		 * the dialog.
		 */
		View.OnClickListener buttonListener(final int position) {
			return new View.OnClickListener() {
				public void onClick(View v) {
					cursor.moveToPosition(position);
					showQuestion(cursor);
					dismiss();
				}
			};
		}

		public SummaryDialog(Context context) {
			super(context);
		}

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// requestWindowFeature must be called before setContentView.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.summaryactivity);
			TextView summary = (TextView) findViewById(R.id.textView1);
			TextView summaryInfo = (TextView) findViewById(R.id.textView2);
			
			View view = findViewById(R.id.view2);
			// In unanswered mode, mode may be reset to "summary" below when nothing unanswered is
			// left.
			switch (mode) {
			case "summary":
				summary.setText("SUMMARY");
				summaryInfo.setVisibility(View.VISIBLE);
				
				view.setVisibility(View.VISIBLE);
				LinearLayout summaryGrid = (LinearLayout) findViewById(R.id.linearQuestion);
				summaryGrid.removeAllViews();
				// Moved before the first row so the first moveToNext in the loop reads row 0. The
				// scan leaves the cursor on the last row, and the close action or a button later
				// repositions it.
				cursor.moveToPosition(-1);
				int a = 1;
				buttons = new Button[cursor.getCount()];
				// a counts rows scanned, starting from 1, and i counts the buttons in the current
				// row, so each row takes up to four questions. With 10 questions, the rows hold 4,
				// 4 and 2 buttons.
				while (a <= cursor.getCount()) {
					LinearLayout row = new LinearLayout(
							getContext());
					row.setOrientation(LinearLayout.HORIZONTAL);
					int i = 1;
					while (i < 5 && a <= cursor.getCount()) {
						a++;
						i++;
						cursor.moveToNext();
						qsnId = cursor.getString(2);
						// get the status of the question

						buttons[buttonIndex] = new Button(getContext());
						// Status "-1" gets the unseen look, any value other than "0" (an option
						// number) gets the answered look, and "0" gets the seen look.
						if (db.getAnswerStatus(candidateId, qsnId)
								.equalsIgnoreCase("-1")) {

							buttons[buttonIndex].setText(String
									.valueOf(buttonIndex + 1));
							buttons[buttonIndex]
									.setBackgroundDrawable(getResources()
											.getDrawable(
													R.drawable.button_unseen));
							// The array slot is taken before buttonIndex++ and the argument is
							// evaluated after it, so buttonIndex - 1 names that same slot. For
							// slot 3, the listener gets position 3, the row this button stands
							// for.
							buttons[buttonIndex++]
									.setOnClickListener(buttonListener(buttonIndex - 1));
							Log.d("-1", qsnId
									+ db.getAnswerStatus(candidateId, qsnId));
						}

						else if (!db.getAnswerStatus(candidateId, qsnId)
								.equalsIgnoreCase("0")) {
							buttons[buttonIndex].setText(String
									.valueOf(buttonIndex + 1));
							buttons[buttonIndex]
									.setBackgroundDrawable(getResources()
											.getDrawable(
													R.drawable.button_answered));
							buttons[buttonIndex++]
									.setOnClickListener(buttonListener(buttonIndex - 1));
						}

						else {
							// 0 for seen
							buttons[buttonIndex].setText(String
									.valueOf(buttonIndex + 1));

							buttons[buttonIndex]
									.setBackgroundDrawable(getResources()
											.getDrawable(
													R.drawable.button_seen));
							buttons[buttonIndex++]
									.setOnClickListener(buttonListener(buttonIndex - 1));
							Log.d("0", qsnId
									+ db.getAnswerStatus(candidateId, qsnId));
						}
						LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.WRAP_CONTENT,
								LinearLayout.LayoutParams.WRAP_CONTENT);
						params.setMargins(10, 0, 10, 0);
						// buttonIndex - 1 is the button just filled, since each branch above
						// advanced it by exactly one.
						buttons[buttonIndex - 1].setLayoutParams(params);
						row.addView(buttons[buttonIndex - 1]);
					}
					
					
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.WRAP_CONTENT,
							LinearLayout.LayoutParams.WRAP_CONTENT);
					params.setMargins(0, 10, 0, 0);
					row.setLayoutParams(params);
					
					summaryGrid.addView(row);
					
				}
				
				ImageButton close = (ImageButton) findViewById(R.id.close);

				// Closing puts the cursor back on the question last shown and redraws it, undoing
				// the moves made by the scan.
				close.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						cursor.moveToPosition(currentPosition);
						showQuestion(cursor);
						SummaryDialog.this.dismiss();
					}
				});

				break;

			// The same grid, but answered rows are left out. Each row still groups four scanned
			// questions, so a row can hold fewer buttons, or none at all.
			case "unanswered":
				summary.setText("UNANSWERED");
				summaryInfo.setVisibility(View.INVISIBLE);
				view.setVisibility(View.INVISIBLE);
				LinearLayout unansweredGrid = (LinearLayout) findViewById(R.id.linearQuestion);
				unansweredGrid.removeAllViews();
				cursor.moveToPosition(-1);
				int j = 1;
				
				buttons = new Button[cursor.getCount()];
				int shownCount = 0;
				while (j <= cursor.getCount()) {
					LinearLayout row = new LinearLayout(
							getContext());
					row.setOrientation(LinearLayout.HORIZONTAL);
					int k = 1;
					while (k < 5 && j <= cursor.getCount()) {
						j++;
						k++;
						// Reset for each question; only the answered branch clears it, which keeps
						// that question out of the row.
						includeQuestion = true;
						cursor.moveToNext();
						qsnId = cursor.getString(2);
						// get the status of the question
						buttons[buttonIndex] = new Button(getContext());
						if (db.getAnswerStatus(candidateId, qsnId)
								.equalsIgnoreCase("-1")) {
							buttons[buttonIndex].setText(String
									.valueOf(buttonIndex + 1));
							buttons[buttonIndex]
									.setBackgroundDrawable(getResources()
											.getDrawable(
													R.drawable.button_unseen));
							buttons[buttonIndex++]
									.setOnClickListener(buttonListener(buttonIndex - 1));
							shownCount++;
						}

						else if (!db.getAnswerStatus(candidateId, qsnId)
								.equalsIgnoreCase("0")) {
							// The slot is skipped but still counted, so later buttons keep their
							// question numbers. With three questions where question 2 is answered,
							// the grid shows buttons 1 and 3.
							includeQuestion = false;
							buttonIndex++;
						} else {
							buttons[buttonIndex].setText(String
									.valueOf(buttonIndex + 1));

							buttons[buttonIndex]
									.setBackgroundDrawable(getResources()
											.getDrawable(
													R.drawable.button_seen));
							buttons[buttonIndex++]
									.setOnClickListener(buttonListener(buttonIndex - 1));
							shownCount++;
						}
						if (includeQuestion) {
							LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
									LinearLayout.LayoutParams.WRAP_CONTENT,
									LinearLayout.LayoutParams.WRAP_CONTENT);
							params.setMargins(10, 0, 10, 0);
							buttons[buttonIndex - 1].setLayoutParams(params);
							row.addView(buttons[buttonIndex - 1]);
						}
					}
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.WRAP_CONTENT,
							LinearLayout.LayoutParams.WRAP_CONTENT);
					params.setMargins(0, 10, 0, 0);
					row.setLayoutParams(params);
					unansweredGrid.addView(row);
				}
					
				// shownCount counts questions with status "0" or "-1". When it is 0, a notice is shown
				// instead, and the mode drops back to "summary" so previous and next step normally
				// again.
				if (shownCount == 0) {
					// layout exists and just needs to be shown
					View v = LayoutInflater.from(getContext()).inflate(
							R.layout.no_unanswered, unansweredGrid, false);
					unansweredGrid.addView(v);
					mode = "summary";
				}
				ImageButton close1 = (ImageButton) findViewById(R.id.close);

				close1.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						cursor.moveToPosition(currentPosition);
						showQuestion(cursor);
						SummaryDialog.this.dismiss();
					}
				});

				break;

			}
		}

	}

}

/*
 * Lets an examiner enter marks for one practical question for each candidate in a group and, for
 * video questions, record a response video. onCreate reads the group, question-paper and question
 * ids from the intent, sets up a camera preview only when the first group entry's response type is
 * "Video", and builds a grid of mark fields through loadQuestion. Submit opens a confirmation; OK
 * copies the grid into marksValues, validateMarks checks each mark against its option's weightage,
 * and SubmitTask writes the marks through saveResponses off the UI thread and then finishes. Every
 * step re-queries getOptions, so row indexes in marksFields, optionIds, weightages and marksValues
 * rely on that query returning the same rows in the same order each time.
 */
package com.dalrolor.ciiskills;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import com.dalrolor.database.DatabaseHelper;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Array;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Practical2Phase2Activity extends AppCompatActivity
{
	private DatabaseHelper database;

	/**
	 * One shared cursor is reassigned by loadQuestion, showSaveConfirmation, validateMarks and
	 * saveResponses, and each closes it before returning.
	 */
	private Cursor cursor;

	/**
	 * Group codes from the intent; its length is the number of mark columns, and entry 0 alone
	 * decides the response type and the stored video name.
	 */
	private String[] groupNames;
	/**
	 * The text "null" in videoFileName means no video exists yet; the record button replaces it
	 * with a generated name.
	 */
	private String qpId, qsnId, videoFileName, submitTime, questionType;
	private TextView questionView;
	private RelativeLayout paramsContainer;
	/**
	 * Indexed [option row][candidate column], filled by loadQuestion.
	 */
	private EditText[][] marksFields;
	/**
	 * Both indexed by option row; a weightage is the maximum mark for that option, kept as text
	 * and parsed by validateMarks.
	 */
	private String[] optionIds, weightages;
	/**
	 * Snapshot of marksFields taken on OK, with blank fields stored as "0".
	 */
	private String[][] marksValues;

	// VIDEO CAPTURE
	private Camera camera;
	/**
	 * Its surface serves both as the camera preview and as the recorder's preview display.
	 */
	private CameraPreview cameraPreview;
	private FrameLayout cameraLayout;
	/**
	 * True between mediaRecorder.start and stop; onPause uses it to stop a running recording.
	 */
	private boolean recording = false;
	private ImageView recordButton, recordingIndicator;
	private MediaRecorder mediaRecorder;

	private ProgressDialog progressDialog;

	/**
	 * Back is ignored; in this class the activity finishes only after SubmitTask completes or when
	 * the recorder cannot be prepared.
	 */
	@Override
	public void onBackPressed()
	{
		
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_practical_phase2);

		database = DatabaseHelper.getInstance(getApplicationContext());

		groupNames = getIntent().getStringArrayExtra("group");
		qpId = getIntent().getStringExtra("qpid");
		qsnId = getIntent().getStringExtra("qsnid");
		// The type of the first group entry sets the layout for every candidate on this screen.
		questionType = database.getResponseType(groupNames[0]);

		// The time is taken when the screen opens, not on submit, and becomes the video record's
		// time in saveResponses.
		submitTime = new SimpleDateFormat("yyyy-MM-dd  HH:mm:ss").format(new Date());
		videoFileName = database.getVideoFileName(groupNames[0], qsnId);
		Log.e("filename----->>", videoFileName);

		cameraLayout = (FrameLayout) findViewById(R.id.cameraPreview);
		recordButton = (ImageView) findViewById(R.id.record);
		recordingIndicator = (ImageView) findViewById(R.id.recording);

		if (questionType.equalsIgnoreCase("Video"))
		{
			recordingIndicator.setVisibility(View.GONE);

			// This camera only feeds the preview; recording releases it and opens a new one inside
			// prepareRecorder.
			camera = openCamera();

			if (camera == null)
			{
				Toast.makeText(getApplicationContext(), "Failed to start Camera", Toast.LENGTH_LONG).show();
			}

			cameraPreview = new CameraPreview(getApplicationContext(), camera);
			cameraLayout.addView(cameraPreview);

			recordButton.setOnClickListener(recordClickListener);
		}
		else
		{
			cameraLayout.setVisibility(View.GONE);
			recordButton.setVisibility(View.GONE);
			recordingIndicator.setVisibility(View.GONE);
		}

		loadQuestion();

		((Button) findViewById(R.id.submit)).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{

				// For video questions, submit is blocked until a file name exists, either from the
				// database or from a recording started here.
				if (questionType.equalsIgnoreCase("Video") && videoFileName.equalsIgnoreCase("null"))
					Toast.makeText(getApplicationContext(), "Video is mandatory for this question", Toast.LENGTH_LONG).show();
				else
				{
					showSaveConfirmation();

				}

			}
		});

	}

	// SHOWING CONFIRMATION TO SAVE MARKS
	private void showSaveConfirmation()
	{
		// On OK, the current field text is captured and validated; on Cancel nothing changes, so
		// the examiner can keep editing.
		final AlertDialog.Builder builder = new AlertDialog.Builder(Practical2Phase2Activity.this);
		builder.setTitle("Saving marks for question id- " + qsnId + "!!!");
		builder.setMessage("Tap OK to save the marks alloted or CANCEL to re-enter.").setCancelable(false).setPositiveButton("Ok", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				cursor = database.getOptions(qsnId, qpId);
				// The row count comes from a fresh query, and the loop assumes it matches the
				// count loadQuestion used to build marksFields.
				marksValues = new String[cursor.getCount()][groupNames.length];

				int optionCounter = 0;
				while (cursor.moveToNext())
				{
					for (int i = 0; i < groupNames.length; i++)
					{
						// Text that is blank after trimming becomes "0"; other text is stored
						// untrimmed, so " 3 " stays " 3 ", which Float.parseFloat still reads as
						// 3.
						if (!marksFields[optionCounter][i].getText().toString().trim().equalsIgnoreCase(""))
						{
							marksValues[optionCounter][i] = marksFields[optionCounter][i].getText().toString();
						}
						else
							marksValues[optionCounter][i] = "0";
					}
					optionCounter++;
				}

				cursor.close();

				// On failure validateMarks shows its own dialog and nothing is saved; this dialog
				// closes either way, so the examiner fixes the field and taps submit again.
				if (validateMarks())
				{
					new SubmitTask().execute();
				}

				dialog.dismiss();
			}
		}).setNegativeButton("Cancel", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{

				dialog.dismiss();
			}
		});
		builder.create().show();
	}

	/**
	 * Runs the database writes off the UI thread behind a non-cancelable progress dialog, then
	 * closes the activity when they finish.
	 */
	class SubmitTask extends AsyncTask<Void, Void, Void>
	{

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			progressDialog = new ProgressDialog(Practical2Phase2Activity.this);
			progressDialog.setMessage("Submitting the responses");
			progressDialog.setCancelable(false);
			progressDialog.show();
		}

		@Override
		protected void onPostExecute(Void result)
		{
			super.onPostExecute(result);
			progressDialog.cancel();

			finish();
		}

		@Override
		protected Void doInBackground(Void... voids)
		{
			saveResponses();
			return null;
		}

	}

	// SAVE RESPONSES ALONG WITH VIDEO NAME AND SUBMIT TIME
	private void saveResponses()
	{
		cursor = database.getOptions(qsnId, qpId);
		int count = 0;
		while (cursor.moveToNext())
		{
			for (int i = 0; i < groupNames.length; i++)
			{
				database.saveMarks(groupNames[i], qsnId, optionIds[count], marksValues[count][i], videoFileName,
						database.getCandidateCode(groupNames[i]));
			}
			count++;
		}
		cursor.close();
		// A video record is added once per submit, with flag "N", the open time and an empty last
		// field, and only when a file name exists.
		if (!videoFileName.equalsIgnoreCase("null"))
		{
			database.saveVideoRecord(videoFileName, "N", submitTime, "");
		}
	}

	/**
	 * Stops at the first mark above its weightage: with weightage "5", a mark of "6" returns false
	 * and shows a dialog whose OK moves focus to that field, while "5" passes. Marks equal to the
	 * weightage are allowed.
	 */
	private Boolean validateMarks()
	{

		cursor = database.getOptions(qsnId, qpId);
		int optionCounter = 0;
		while (cursor.moveToNext())
		{
			for (int i = 0; i < groupNames.length; i++)
			{
				if ((Float.parseFloat(marksValues[optionCounter][i]) > Float.parseFloat(weightages[optionCounter])))
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(Practical2Phase2Activity.this);
					builder.setTitle("Marks Allotment for " + qsnId + "!!!");
					// The loop indexes are copied into finals so the dialog's listener can reach
					// the offending field later.
					final int row = optionCounter;
					final int column = i;
					builder.setMessage("The marks alloted can't exceed the maximum weightage.").setCancelable(false).setNegativeButton("Ok", new DialogInterface.OnClickListener()
					{

						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							marksFields[row][column].requestFocusFromTouch();
							dialog.dismiss();

						}
					});
					builder.create().show();
					cursor.close();
					return false;
				}
			}
			optionCounter++;
		}
		cursor.close();

		return true;
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// A recording still running is stopped as the record button stops it, so its file is
		// complete and the next tap starts afresh. The recorder is released before the camera
		// because releaseRecorder calls camera.lock(), which needs the camera still open.
		if (recording)
			recordClickListener.onClick(recordButton);
		releaseRecorder();
		releaseCamera();
	}

	// VIDEO RECORDING MANAGEMENT
	private Camera openCamera()
	{
		try
		{
			return Camera.open();
		}
		catch (Exception e)
		{
		}

		return null;
	}

	/**
	 * Opens its own camera, hands it to a new MediaRecorder, and prepares output into the session
	 * folder. It returns false when the camera can't be opened or prepare throws; in the second
	 * case the recorder is released, which relocks the camera.
	 */
	@SuppressLint("SdCardPath")
	private boolean prepareRecorder()
	{
		camera = openCamera();
		if (camera == null)
			return false;

		mediaRecorder = new MediaRecorder();

		// The camera must be unlocked before MediaRecorder.setCamera so the recorder process can
		// use it.
		camera.unlock();

		mediaRecorder.setCamera(camera);

		// MediaRecorder requires sources before the output format and the format before the
		// encoders, so this order must be kept.
		mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
		mediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
		mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
		mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
		mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);

		// The video goes into the session folder on external storage, where MediaUploadTask looks
		// for it.
		File folder = CameraActivity.sessionFolder(this);

		// Slashes would be read as folders, so "a/b.mp4" is stored as "a-b.mp4".
		String convertedName = videoFileName.replaceAll("/", "-");
		String path = new File(folder, convertedName).getPath();
		mediaRecorder.setOutputFile(path);
		// The recorder draws into the same surface the preview was shown on.
		mediaRecorder.setPreviewDisplay(cameraPreview.getHolder().getSurface());

		try
		{
			mediaRecorder.prepare();
		}
		catch (IllegalStateException e)
		{
			releaseRecorder();
			return false;
		}
		catch (IOException e)
		{
			releaseRecorder();
			return false;
		}

		return true;

	}

	/**
	 * Does nothing when no recorder exists. Otherwise it resets and releases the recorder, then
	 * locks the camera back to this app.
	 */
	private void releaseRecorder()
	{
		if (mediaRecorder != null)
		{
			mediaRecorder.reset();
			mediaRecorder.release();
			mediaRecorder = null;
			// A recorder only exists after prepareRecorder has opened a non-null camera, so camera
			// is set here.
			camera.lock();
		}
	}

	private void releaseCamera()
	{
		if (camera != null)
		{
			camera.release();
			camera = null;
		}
	}

	// SHOWING QUESTION IN A TEXT VIEW AND ITS CORRESPONDING OPTIONS ALONG WITH
	// WEIGHTAGES AND ALLOCATED MARKS
	public void loadQuestion()
	{
		questionView = (TextView) findViewById(R.id.question);

		cursor = database.getQuestion(qpId, qsnId);
		// Only the first row of the question query is shown.
		cursor.moveToNext();
		questionView.setText(Html.fromHtml(cursor.getString(cursor.getColumnIndex("question"))));
		questionView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);

		paramsContainer = (RelativeLayout) findViewById(R.id.paramsLayout);
		LayoutInflater inflater = LayoutInflater.from(Practical2Phase2Activity.this);

		cursor.close();

		cursor = database.getOptions(qsnId, qpId);
		optionIds = new String[cursor.getCount()];
		weightages = new String[cursor.getCount()];

		marksFields = new EditText[cursor.getCount()][groupNames.length];

		// count is the 1-based option number and the id of the row view; id is the running id of
		// mark fields across all rows.
		int count = 1, id = 100;

		while (cursor.moveToNext())
		{

			LayoutParams paramsLay;
			View view = inflater.inflate(R.layout.parameters, paramsContainer, false);
			// The first row anchors to the parent's left with a larger top margin; later rows
			// align with and sit below the row whose id is count - 1.
			if (count == 1)
			{

				paramsLay = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
				paramsLay.setMargins(10, 60, 0, 0);

				paramsLay.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				view.setLayoutParams(paramsLay);

				((TextView) view.findViewById(R.id.parameters)).setText(count + ")" + " "
						+ Html.fromHtml(cursor.getString(cursor.getColumnIndex("option"))));
				optionIds[count - 1] = cursor.getString(cursor.getColumnIndex("optionid"));

				((TextView) view.findViewById(R.id.maxMarks)).setText(cursor.getString(cursor.getColumnIndex("weightage")));
				weightages[count - 1] = cursor.getString(cursor.getColumnIndex("weightage"));
			}
			else
			{

				paramsLay = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
				paramsLay.setMargins(0, 40, 0, 0);
				paramsLay.addRule(RelativeLayout.ALIGN_LEFT, count - 1);
				paramsLay.addRule(RelativeLayout.ALIGN_RIGHT, count - 1);
				paramsLay.addRule(RelativeLayout.BELOW, count - 1);
				view.setLayoutParams(paramsLay);

				((TextView) view.findViewById(R.id.parameters)).setText(count + ")" + " "
						+ Html.fromHtml(cursor.getString(cursor.getColumnIndex("option"))));
				optionIds[count - 1] = cursor.getString(cursor.getColumnIndex("optionid"));

				((TextView) view.findViewById(R.id.maxMarks)).setText(cursor.getString(cursor.getColumnIndex("weightage")));
				weightages[count - 1] = cursor.getString(cursor.getColumnIndex("weightage"));
			}
			view.setId(count);
			paramsContainer.addView(view);

			for (int i = 0; i < groupNames.length; i++)
			{

				EditText marksEditText;
				view = inflater.inflate(R.layout.edittext, paramsContainer, false);
				// The candidate's name is looked up again for every option row and used as the
				// field hint.
				Cursor candidateCursor = database.getCandidate(groupNames[i]);
				candidateCursor.moveToNext();
				String candidateName = candidateCursor.getString(candidateCursor.getColumnIndex("candidatename"));
				candidateCursor.close();

				if (i == 0)
				{

					paramsLay = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					paramsLay.setMargins(50, 0, 10, 0);
					paramsLay.addRule(RelativeLayout.RIGHT_OF, count);

					paramsLay.addRule(RelativeLayout.ALIGN_TOP, count);
					marksFields[count - 1][i] = (EditText) view.findViewById(R.id.marksEditText);

					// Hints and headers show at most the first 10 characters, so a 14-character
					// name is cut to 10.
					int length = Math.min(candidateName.length(), 10);
					marksFields[count - 1][i].setHint(candidateName.substring(0, length));
					// A mark already saved for this candidate and option fills the field, unless
					// the stored value reads "null".
					if (!database.getMarks(groupNames[i], qsnId, optionIds[count - 1])
							.equalsIgnoreCase("null"))
						marksFields[count - 1][i]
								.setText(database.getMarks(groupNames[i], qsnId, optionIds[count - 1]));

					marksEditText = marksFields[count - 1][i];

					marksEditText.setVisibility(View.VISIBLE);

					view.setLayoutParams(paramsLay);

				}
				else
				{

					paramsLay = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					paramsLay.setMargins(20, 0, 10, 0);
					// Fields after the first in a row are chained right of the previous field id
					// and aligned to its top.
					paramsLay.addRule(RelativeLayout.RIGHT_OF, id - 1);

					paramsLay.addRule(RelativeLayout.ALIGN_TOP, id - 1);
					marksFields[count - 1][i] = (EditText) view.findViewById(R.id.marksEditText);

					int length = Math.min(candidateName.length(), 10);
					marksFields[count - 1][i].setHint(candidateName.substring(0, length));

					if (!database.getMarks(groupNames[i], qsnId, optionIds[count - 1])
							.equalsIgnoreCase("null"))
						marksFields[count - 1][i]
								.setText(database.getMarks(groupNames[i], qsnId, optionIds[count - 1]));

					marksEditText = marksFields[count - 1][i];
					marksEditText.setVisibility(View.VISIBLE);

					view.setLayoutParams(paramsLay);

				}

				view.setId(id);

				view.setVisibility(View.VISIBLE);

				paramsContainer.addView(view);

				// Only the first option row gets candidate-name headers, each placed above and
				// left-aligned with its field, so they head the columns.
				if (count == 1)
				{
					TextView tv = new TextView(getApplicationContext());
					tv.setTextColor(getResources().getColor(R.color.actionBarGreen));
					tv.setText(candidateName.substring(0, Math.min(candidateName.length(), 10)));
					tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
					paramsLay = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					paramsLay.setMargins(0, 0, 0, 5);
					paramsLay.addRule(RelativeLayout.ALIGN_LEFT, id);
					paramsLay.addRule(RelativeLayout.ABOVE, id);
					tv.setLayoutParams(paramsLay);
					tv.setVisibility(View.VISIBLE);
					paramsContainer.addView(tv);
				}
				id++;

			}
			count++;

		}
		cursor.close();
		paramsContainer.requestLayout();
	}

	// HANDLES VIDEO RECORDING
	View.OnClickListener recordClickListener = new View.OnClickListener()
	{

		@Override
		public void onClick(View v)
		{
			try
			{
				if (recording)
				{

					try
					{
						// stop can throw IllegalStateException, for example when nothing was
						// captured; the recorder is released in both paths.
						mediaRecorder.stop();
						releaseRecorder();
					}
					catch (IllegalStateException e)
					{
						e.printStackTrace();
						releaseRecorder();
					}

					recordingIndicator.setVisibility(View.INVISIBLE);
					recordingIndicator.clearAnimation();
					recordButton.setImageResource(R.drawable.record);

					recording = false;
					releaseCamera();
				}
				else
				{

					if (videoFileName.equalsIgnoreCase("null"))
					{

						// The preview camera is released first, because prepareRecorder opens the
						// camera again and that open would fail while it is still held.
						releaseCamera();
						videoFileName = qsnId + "-" + String.valueOf(System.currentTimeMillis()) + ".mp4";

						if (!prepareRecorder())
						{
							Toast.makeText(Practical2Phase2Activity.this, "Failed to prepare for MediaRecorder!!!",
									Toast.LENGTH_SHORT).show();
							// If the recorder can't be prepared, the activity closes without
							// saving marks.
							Practical2Phase2Activity.this.finish();
							return;
						}

						Log.e("Camera------>", "working");
						mediaRecorder.start();
						Log.e("Camera------>", "working after");
						recording = true;
						recordingIndicator.setVisibility(View.VISIBLE);
						recordButton.setImageResource(R.drawable.stop);

						Animation anim = AnimationUtils.loadAnimation(getApplicationContext(),
								R.anim.recording_blink);
						recordingIndicator.startAnimation(anim);
					}
					else
					{
						// Choosing Yes records again under the existing videoFileName, and
						// choosing No leaves everything as it was.
						AlertDialog.Builder builder = new AlertDialog.Builder(Practical2Phase2Activity.this);
						builder.setTitle("Response video has already been recorded");
						builder.setMessage("Click yes to record new video ").setCancelable(false);
						builder.setPositiveButton("Yes", new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int i)
							{
								releaseCamera();
								if (!prepareRecorder())
								{
									Toast.makeText(getApplicationContext(),
											"Failed to prepare MediaRecorder!!!",
											Toast.LENGTH_SHORT).show();
									finish();
									return;
								}
								mediaRecorder.start();
								recording = true;
								recordingIndicator.setVisibility(View.VISIBLE);
								recordButton.setImageResource(R.drawable.stop);

								Animation anim = AnimationUtils.loadAnimation(getApplicationContext(),
										R.anim.recording_blink);
								recordingIndicator.startAnimation(anim);
							}
						});
						builder.setNegativeButton("No", new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int i)
							{

							}
						});
						builder.create().show();
					}

				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

		}
	};

	// HANDLES IN-APP VIDEO CAPTURE-FRAME
	public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback
	{

		private SurfaceHolder holder;
		private Camera camera;

		@SuppressWarnings("deprecation")
		public CameraPreview(Context context, Camera camera)
		{
			super(context);
			this.camera = camera;
			holder = getHolder();
			holder.addCallback(this);
			holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

		}

		/**
		 * Stops the preview before pointing the camera at the changed surface; the stop error is
		 * ignored because the camera may not be previewing yet.
		 */
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
		{

			if (this.holder.getSurface() == null)
			{
				return;
			}

			try
			{
				camera.stopPreview();

			}
			catch (Exception e)
			{
			}

			try
			{
				camera.setPreviewDisplay(this.holder);
				camera.startPreview();

			}
			catch (Exception e)
			{

			}

		}

		/**
		 * Preview errors here are ignored, so a failed start leaves the surface blank without
		 * stopping the activity.
		 */
		public void surfaceCreated(SurfaceHolder holder)
		{
			// The Surface has been created, now tell the camera where to draw
			// the preview.
			try
			{
				camera.setPreviewDisplay(holder);
				camera.startPreview();
			}
			catch (Exception e)
			{

			}
		}

		public void surfaceDestroyed(SurfaceHolder holder)
		{
			// empty. Take care of releasing the Camera preview in your
			// activity.
		}

	}

}

/*
 * Uploads image files listed in the database as HTTP POSTs to an endpoint picked by the stored
 * mode setting, on a background task. startUpload builds the folder path from external storage, a
 * string resource and the database folder name, then runs UploadTask. UploadTask walks the images
 * cursor and calls uploadFile for each row whose status is "N". uploadFile marks rows uploaded and
 * clears the shared uploadSucceeded flag on any failure. Unless the context's class is named
 * OverallActivity, a progress dialog follows uploadedCount and IndividualActivity is told on
 * success.
 */
package com.dalrolor.upload;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.dalrolor.ciiskills.R;
import com.dalrolor.database.DatabaseHelper;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class ImageUploader {
	DatabaseHelper database;
	private Context context;
	Cursor imageCursor, settingsCursor;
	ProgressDialog progressDialog;
	/**
	 * Counts rows whose status is not "N" plus each "UPLOAD DONE" reply, so it can reach the
	 * cursor count used as the dialog maximum; it is reset only in onPreExecute when the dialog is
	 * used.
	 */
	private int uploadedCount;
	Handler handler;
	Activity activity;
	/**
	 * Set true at the start of each run and cleared by any failed upload; the result runnable
	 * reads it after the background loop ends.
	 */
	Boolean uploadSucceeded = false;

	public ImageUploader(Context context, Activity activity) {
		this.context = context;
		database = DatabaseHelper.getInstance(context);
		// Built on the constructing thread, which needs a Looper; uploadFile posts its toasts
		// through it so they do not run on the background thread.
		handler = new Handler();
		this.activity = activity;
	}

	public void startUpload() {
		UploadTask uploadTask = new UploadTask(Environment
				.getExternalStorageDirectory().getPath()
				+ context.getResources().getString(R.string.sdcardpath)
				+ database.getFolderName() + "/");
		uploadTask.execute();
	}

	public void uploadFile(String filepath, String fileName) {
		System.gc();
		HttpURLConnection conn = null;
		DataOutputStream dos = null;
		DataInputStream dis = null;
		int bytesRead, bytesAvailable, bufferSize;
		byte[] buffer;
		// Chunks are capped at 512000 bytes.
		int maxBufferSize = 500 * 1024;
		String urlLink = null;
		File file = new File(filepath);
		if (file.exists()) {
			settingsCursor = database.getSettingsCursor();
			settingsCursor.moveToNext();
			// the configured mode selects the upload endpoint
			int modeFlag = settingsCursor.getInt(settingsCursor
					.getColumnIndex("mode"));
			// A mode other than 0, 1 or 2 leaves urlLink null, so new URL throws
			// MalformedURLException, which the IOException handler below catches.
			switch (modeFlag) {
			case 0:
				urlLink = context.getResources().getString(
						R.string.demoUpload_URL);
				break;
			case 1:
				urlLink = context.getResources().getString(
						R.string.uapqaUpload_URL);
				break;
			case 2:
				urlLink = context.getResources().getString(
						R.string.liveUpload_URL);
				break;
			}
			settingsCursor.close();
			FileInputStream fin = null;
			try {
				fin = new FileInputStream(new File(filepath));
				URL urlConnect = new URL(urlLink);
				conn = (HttpURLConnection) urlConnect.openConnection();
				conn.setDoInput(true);
				conn.setDoOutput(true);
				conn.setUseCaches(false);

				// Kept as a double, so the fileSize header reads like "1200000.0".
				double file_size = file.length();

				conn.setRequestMethod("POST");
				conn.setRequestProperty("fileName", file.getName());
				conn.setRequestProperty("fileSize", "" + file_size);
				conn.setRequestProperty("Content-Type", "image/jpg");
				dos = new DataOutputStream(conn.getOutputStream());
				// Each pass reads up to min(available, 500 KB); a 1200000-byte file goes out as
				// 512000, 512000 and 176000 bytes, then available is 0, the zero-length read
				// returns 0 and the loop ends.
				bytesAvailable = fin.available();
				bufferSize = Math.min(bytesAvailable, maxBufferSize);
				buffer = new byte[bufferSize];
				bytesRead = fin.read(buffer, 0, bufferSize);
				while (bytesRead > 0) {
					dos.write(buffer, 0, bufferSize);
					bytesAvailable = fin.available();
					bufferSize = Math.min(bytesAvailable, maxBufferSize);

					bytesRead = fin.read(buffer, 0, bufferSize);
				}
				fin.close();

				dos.flush();
				dos.close();
				dis = new DataInputStream(conn.getInputStream());

				String line;
				boolean fileUploaded = false;
				// Only a line equal to "UPLOAD DONE" (ignoring case) marks the file uploaded. Any
				// other line after it fails the file again, and a failed file fails the run.
				while ((line = dis.readLine()) != null) {
					Log.e("Server Response", "Server Response " + line);
					if (line.equalsIgnoreCase("UPLOAD DONE")) {
						fileUploaded = true;
						// upload successfull.. make entry in db
						database.markUploaded(fileName);
						uploadedCount++;
					} else {
						fileUploaded = false;
					}
				}
				// An empty response also leaves fileUploaded false and fails the run.
				if (!fileUploaded)
					uploadSucceeded = false;

				/* close the stream */
				dis.close();
			} catch (IOException ioex) {
				uploadSucceeded = false;
				Log.e("Debug", "error: " + ioex.getMessage(), ioex);
				handler.post(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(context, "Unable to upload images",
								Toast.LENGTH_LONG).show();
					}
				});
			}
			System.gc();
		} else {
			// A missing file only shows a toast; it leaves uploadSucceeded unchanged, so the run
			// can still report success.
			handler.post(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(context, "Image missing from storage",
							Toast.LENGTH_SHORT).show();
				}
			});
		}
	}

	class UploadTask extends AsyncTask<Void, Integer, String> {

		String folderPath;

		public UploadTask(String folderPath) {
			this.folderPath = folderPath;
		}

		@Override
		protected String doInBackground(Void... params) {

			uploadSucceeded = true;

			imageCursor = database.getImagesCursor();
			// Rows already past "N" count as uploaded at once, so the progress bar covers every
			// row.
			while (imageCursor.moveToNext()) {
				if (imageCursor.getString(
						imageCursor.getColumnIndex("status"))
						.equalsIgnoreCase("N")) {
					String fileName = folderPath
							+ imageCursor.getString(imageCursor
									.getColumnIndex("filename"));
					uploadFile(fileName, imageCursor.getString(imageCursor
							.getColumnIndex("filename")));
					// The dialog exists only when the context is not OverallActivity, so progress
					// is published only then.
					if (!context.getClass().getSimpleName()
							.equalsIgnoreCase("OverallActivity"))
						publishProgress(uploadedCount);

				} else {
					publishProgress(++uploadedCount);
				}
			}
			imageCursor.close();
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (!context.getClass().getSimpleName()
					.equalsIgnoreCase("OverallActivity"))
				progressDialog.dismiss();
			handler.post(new Runnable() {

				@Override
				public void run() {
					if (uploadSucceeded) {
						// Any context not named OverallActivity is cast to IndividualActivity
						// here, so that is the only other caller this code accepts.
						if (!context.getClass().getSimpleName()
								.equalsIgnoreCase("OverallActivity"))
						((IndividualActivity) context).onImagesUploaded();
						Toast.makeText(context, "Response images uploaded",
								Toast.LENGTH_LONG).show();
					} else {
						Toast.makeText(context, "Upload failed, try again!!!",
								Toast.LENGTH_LONG).show();
					}
				}
			});

		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (!context.getClass().getSimpleName()
					.equalsIgnoreCase("OverallActivity")) {
				progressDialog = new ProgressDialog(activity);
				progressDialog.setMessage("Uploading images...");
				progressDialog.setCancelable(false);
				progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				progressDialog.setProgress(0);
				// The maximum is the full row count, including rows already uploaded, which
				// matches how doInBackground advances uploadedCount.
				imageCursor = database.getImagesCursor();
				progressDialog.setMax(imageCursor.getCount());
				progressDialog.show();
				uploadedCount = 0;
				imageCursor.close();
			}
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			if (!context.getClass().getSimpleName()
					.equalsIgnoreCase("OverallActivity"))
				progressDialog.setProgress(values[0]);
		}

	}
}

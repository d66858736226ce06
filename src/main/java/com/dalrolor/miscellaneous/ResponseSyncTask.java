/*
 * Sends the stored response XML to a server on port 8080 in the background, reads back its reply,
 * and then starts MediaUploadTask against the same address. onPreExecute shows a progress dialog.
 * sendResponses records serverIP and returns the reply text. handleResult dismisses the dialog,
 * shows a failure alert unless the reply is SUCCESS, and chains the media upload.
 */
package com.dalrolor.miscellaneous;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.support.v7.app.AlertDialog;
import android.util.Log;

import com.dalrolor.database.DatabaseHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.UnknownHostException;

public class ResponseSyncTask extends AsyncTask {

	private Socket socket;
	private PrintWriter sendtoserver;
	private InputStream resultStream;
	private DatabaseHelper dbh;
	private ProgressDialog pd;
	private Activity activity;
	private String serverIP;
	private static String logTag="ClientAsync-->";

	public ResponseSyncTask(Activity activity) {
		this.activity = activity;
		dbh = DatabaseHelper.getInstance(activity.getApplicationContext());
	}

	/**
	 * Returns the server's reply with its line breaks removed, or null when any step throws, for
	 * example on an unknown host.
	 */
	protected String sendResponses(String... ip) {
		String reply = null;
		try {
			serverIP=ip[0];
			socket = new Socket(ip[0], 8080);
			resultStream = socket.getInputStream();
			BufferedReader in = new BufferedReader(new InputStreamReader(resultStream));
			sendtoserver = new PrintWriter(socket.getOutputStream(), true);
			String xmlData = dbh.getResponseXml();
			sendtoserver.write(xmlData);
			sendtoserver.close();
			StringBuilder sb = new StringBuilder();
			String line;
			// Reading stops only when the server closes its side of the connection.
			while ((line = in.readLine()) != null) {
				sb.append(line);
			}
			reply = sb.toString();
			resultStream.close();
		}catch (NumberFormatException e) {
			Log.e(logTag+"1",Log.getStackTraceString(e));
			e.printStackTrace();
		} catch (UnknownHostException e) {
				Log.e(logTag+"2",Log.getStackTraceString(e));
			e.printStackTrace();
		} catch (IOException e) {
			Log.e(logTag+"3",Log.getStackTraceString(e));
			e.printStackTrace();
		} catch(NullPointerException e){
			Log.e(logTag+"4",Log.getStackTraceString(e));
			e.printStackTrace();
		}
		catch(Exception e){
			Log.e(logTag+"5",Log.getStackTraceString(e));
		}
		return reply;
	}

	/**
	 * Runs on the UI thread after sendResponses. Any reply other than SUCCESS, compared ignoring
	 * case, shows an alert. The media upload is started after the try block, so it runs whether
	 * this check succeeds or throws.
	 */
	protected void handleResult(String result) {
		try {
			pd.dismiss();
			if (!result.equalsIgnoreCase("SUCCESS")) {
				AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
				dialogBuilder.setMessage("Response synchronization failed!!! try again...").setCancelable(true)
						.setPositiveButton("OK", new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
				AlertDialog alert = dialogBuilder.create();
				alert.show();
				alert.setCancelable(true);
			}
		}catch(Exception e){
			Log.e(logTag+"6",Log.getStackTraceString(e));
		}
		// sendResponses sets serverIP before it tries to connect, so the field holds the address
		// even when the send failed.
		new MediaUploadTask(activity).execute(new String[]{serverIP});
	}

	@Override
	protected Object doInBackground(Object[] params) {
		return sendResponses((String[])params);
	}
	@Override
	protected void onPostExecute(Object result) {
		handleResult((String)result);
	}
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		pd = new ProgressDialog(activity);
		pd.setCancelable(false);
		pd.setMessage("Sending responses to local server.");
		pd.show();
	}
}

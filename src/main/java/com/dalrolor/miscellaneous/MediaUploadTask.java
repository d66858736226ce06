/*
 * Uploads the current question's pending videos and images to a server on port 8081 in the
 * background, behind a horizontal progress dialog. runSync first collects video names from the
 * stored response XML that exist on disk and still need syncing. It then adds database image rows
 * whose local_sync_status is N, and hands the list to uploadFiles. uploadFiles streams each file
 * as serialized byte arrays and marks it synced. progress, completed and total are shared between
 * the worker thread and the progress callbacks. onPreExecute creates pDialog and resets the
 * counters; finishSync calls dbh.completeSync and dismisses pDialog.
 */
package com.dalrolor.miscellaneous;

import android.app.Activity;
import android.app.ProgressDialog;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import com.dalrolor.database.DatabaseHelper;
import com.dalrolor.xml.XmlParser;
import com.dalrolor.ciiskills.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class MediaUploadTask extends AsyncTask {

	private Activity activity;
	private DatabaseHelper dbh;
	private ProgressDialog pDialog;
	/**
	 * Static, so every instance of this task shares one socket and one stream.
	 */
	private static Socket socket;
	private static ObjectOutputStream os;
	private static String logTag="ClientMediaAsyncTask";
	private int progress;
	private int completed;
	private int total;

	public MediaUploadTask(Activity activity) {
		this.activity = activity;
		dbh = DatabaseHelper.getInstance(activity.getApplicationContext());
	}

	/**
	 * Keeps a video name only if the file is in the question folder and its status is N, or, for a
	 * video already synced, its thumbnail's status is N. Names missing from the folder are marked
	 * NOTAVAILABLE. Any exception stops the scan, and the names found so far are returned.
	 */
	private ArrayList<String> findPendingVideos(){
		ArrayList<String> videosToUpload=new ArrayList<String>();
		try{
			String data=dbh.getResponseXml();
			XmlParser xmlParser=new XmlParser();
			Document doc=xmlParser.parse(data);
			NodeList mediaNodeList=doc.getElementsByTagName("video");
			File parentFolder=new File(Environment.getExternalStorageDirectory().getPath()+activity.getResources().getString(R.string.sdcardpath)+dbh.getQuestionId()+"/");
			String[] mediaList=parentFolder.list();
			for(int i=0;i<mediaNodeList.getLength();i++){
				Element element=(Element)mediaNodeList.item(i);
				String filename=element.getAttribute("filename");
				String status=dbh.getVideoSyncStatus(filename);
				if(Arrays.asList(mediaList).contains(filename)){
					if(status.equalsIgnoreCase("N")){
						videosToUpload.add(filename);
					}else{
						String thumbnailSyncStatus=dbh.getThumbnailSyncStatus(filename);
						if(thumbnailSyncStatus.equalsIgnoreCase("N"))
							videosToUpload.add(filename);
					}
				}else
					dbh.updateVideoStatus(filename,"NOTAVAILABLE");
			}
		}catch(NullPointerException e){
			Log.e(logTag,Log.getStackTraceString(e));
		}
		catch(Exception e){
			Log.e(logTag,Log.getStackTraceString(e));e.printStackTrace();
		}
		return videosToUpload;
	}

	private void uploadFiles(ArrayList<String> mediaToUpload,String serverIP){
		try {
			socket = new Socket(serverIP, 8081);
			os=new ObjectOutputStream(socket.getOutputStream());
			// the file count is sent first, then name and content of each file
			byte[] bytearray=String.valueOf(mediaToUpload.size()).getBytes();
			os.writeObject(bytearray);
			os.flush();
			for(int i=0;i<mediaToUpload.size();i++){
				File file=new File(Environment.getExternalStorageDirectory()+activity.getResources().getString(R.string.sdcardpath)+ dbh.getQuestionId() + "/" + mediaToUpload.get(i));
				byte[] fileBytes = new byte[(int)file.length()];
				try {
					BufferedInputStream bis = new BufferedInputStream(new FileInputStream(file));
					bis.read(fileBytes, 0, fileBytes.length);
					bis.close();
					byte[] b =file.getName().getBytes();
					os.writeObject(b);
					os.flush();
					os.writeObject(fileBytes);
					os.flush();
					// This is an integer percentage of total: with total 4, the third file gives
					// 300/4 = 75.
					progress=(++completed*100)/total;
					publishProgress(new Integer[]{progress});
				} catch (FileNotFoundException e) {
					e.printStackTrace();
					continue;
				} catch (IOException e) {
					e.printStackTrace();
					continue;
				}
				// Names containing ".mp4" are marked as video synced and all others as image
				// synced. Only a file that the send above took is marked.
				if(mediaToUpload.get(i).contains(".mp4"))
					dbh.setVideoSynced(mediaToUpload.get(i));
				else
					dbh.setImageSynced(mediaToUpload.get(i));
			}
			os.close();
		} catch (IOException e) {
			Log.e(logTag + "10", Log.getStackTraceString(e));
		} catch(Exception e){
			Log.e(logTag + "11", Log.getStackTraceString(e));
		}
	}
	
	
	/**
	 * param[0] is the server address. Pending image names are added after the videos. total counts
	 * every image row plus the videos, and it is set before any upload starts so the percentage
	 * has its divisor.
	 */
	protected String runSync(String... param) {
		ArrayList<String> mediaToUpload=findPendingVideos();
		
		Cursor c=dbh.getImages();
		total=c.getCount()+mediaToUpload.size();
		while(c.moveToNext()){
			String syncStatus=c.getString(c.getColumnIndex("local_sync_status"));
			if(syncStatus.equalsIgnoreCase("N")){
				mediaToUpload.add(c.getString(c.getColumnIndex("filename")));
			}
		}
		c.close();
		uploadFiles(mediaToUpload, param[0]);

		return null;
	}
	
	/**
	 * Runs whatever the upload outcome, because uploadFiles logs and swallows its own errors.
	 */
	protected void finishSync(String result) {
		super.onPostExecute(result);
		dbh.completeSync();
		pDialog.dismiss();
	}
	
	protected void updateProgressBar(Integer... progress){
		super.onProgressUpdate(progress);
		pDialog.setProgress(progress[0]);
	}

	/**
	 * The raw AsyncTask callbacks cast their arrays and forward to the typed helpers. execute must
	 * therefore be given Strings, as ResponseSyncTask does with the server address.
	 */
	@Override
	protected Object doInBackground(Object[] params) {
		return runSync((String[])params);
	}
	@Override
	protected void onPostExecute(Object result) {
		finishSync((String)result);
	}
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		pDialog = new ProgressDialog(activity);
		pDialog.setMessage("Uploading images...");
		pDialog.setCancelable(false);
		pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		pDialog.setProgress(0);
		pDialog.setMax(100);
		pDialog.show();
		// The counters are reset here on the UI thread, before doInBackground starts counting.
		completed=0;
		progress=0;
	}
	@Override
	protected void onProgressUpdate(Object[] values) {
		updateProgressBar((Integer[])values);
	}
	
}

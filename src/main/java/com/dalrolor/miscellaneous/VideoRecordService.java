/*
 * Runs a floating camera overlay that shows a preview, can be dragged, expands to full screen on a
 * tap, and records MP4 video into the current question's folder. onCreate opens the camera, builds
 * the overlay, and wires the record toggle, the minimize button and touch handling. The record
 * toggle starts or stops a MediaRecorder built by prepareRecorder and runs an on-screen timer. On
 * stop it writes a JPEG thumbnail on a background thread and stores a row for it. fileName names
 * the next recording; onStart sets it from the intent extra, and clients holding the LocalBinder
 * can set it through setFileName. Each start or stop broadcasts the recording state and the name.
 * onDestroy stops the timer and releases the recorder, the camera and the overlay.
 */
package com.dalrolor.miscellaneous;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Binder;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalrolor.database.DatabaseHelper;
import com.dalrolor.ciiskills.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

public class VideoRecordService extends Service{

	private DatabaseHelper dbh;
	private CameraPreview cameraPreview;
	private View view;
	private WindowManager mWindowManager;
	private WindowManager.LayoutParams params;
	private LayoutInflater inflater;
	private FrameLayout preview;
	private int deltaX;
	private int deltaY;
	private int previewWidth;
	private int previewHeight;
	private Boolean recording;
	private ImageButton minimizeButton;
	private ImageView recordIconView;
	private RelativeLayout recordLayout;
	private ImageView recordingIndicator;
	/**
	 * Holds 0 while the overlay is the small preview and 1 while it fills the screen. A tap
	 * expands the overlay only from 0.
	 */
	private int viewState;
	/**
	 * Set to false on each touch down and to true once a drag moves the window, so lifting the
	 * finger after a drag does not count as a tap.
	 */
	private Boolean moved;
	private MediaRecorder mediaRecorder;
	private Camera camera;
	String videoPath;
	private String fileName;
	private final Handler uiHandler = new Handler();
	/**
	 * startTime is an uptimeMillis reading taken at record start, and elapsed is recomputed from
	 * it on each timer tick.
	 */
	long elapsed = 0;long startTime;TextView timerView;Handler timerHandler = new Handler();

	@Override
	public void onCreate(){
		super.onCreate();
		viewState = 0;
		mWindowManager=(WindowManager)getSystemService(WINDOW_SERVICE);
		inflater=(LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
		dbh=DatabaseHelper.getInstance(this);
		recording = false;
		// The preview size is 120 by 72 dp converted to pixels, for example 240 by 144 px at a
		// density of 2.0.
		previewWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,120,getResources().getDisplayMetrics());
		previewHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,72,getResources().getDisplayMetrics());
		view=inflater.inflate(R.layout.record_service_layout,null);
		preview=(FrameLayout)view.findViewById(R.id.preview);
		minimizeButton=(ImageButton)view.findViewById(R.id.minimize);
		minimizeButton.setVisibility(View.GONE);
		recordIconView=(ImageView)view.findViewById(R.id.recordIcon);
		recordingIndicator=(ImageView)view.findViewById(R.id.recording);
		recordingIndicator.setVisibility(View.GONE);
		timerView=(TextView)view.findViewById(R.id.timerText);
		recordLayout=(RelativeLayout)view.findViewById(R.id.record);
		recordLayout.setVisibility(View.GONE);
		recordLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The same layout serves as both the start and the stop button; recording chooses
				// which action runs.
				if(recording){
					try {
						// stop recording and release recorder

						mediaRecorder.stop();  // stop the recording
						stopTimer();
						releaseRecorder(); // release the MediaRecorder object
						recording = false;
						recordIconView.setImageResource(R.drawable.ic_record);
						uiHandler.post(statusRunnable);
						recordingIndicator.setVisibility(View.INVISIBLE);
						recordingIndicator.clearAnimation();

						// The thumbnail is made off the UI thread. It is written next to the video
						// with ".mp4" replaced by ".jpg", so clip.mp4 gives clip.jpg, and its name
						// is stored as a media row.
						Thread thumbnailThread = new Thread(new Runnable() {
		                    @Override
		                    public void run() {
		                        Bitmap bitmap = null;
		                        // If no thumbnail can be made, the bitmap is null; the exception
		                        // that follows is logged, and no file or row is written.
		                        bitmap = ThumbnailUtils.createVideoThumbnail(videoPath,MediaStore.Video.Thumbnails.MICRO_KIND);
		                        String thumbnailPath=videoPath.replace(".mp4", ".jpg");
		                        File thumbnailFile = new File(thumbnailPath);

		                        try (OutputStream fOut = new FileOutputStream(thumbnailFile)) {
		                            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fOut);
		                            fOut.flush();
		                            fOut.close();
		                            String filename= fileName.replace(".mp4", ".jpg");
		                            dbh.insertMedia(filename,"","","");
		                            final Intent thumbnailIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		        					thumbnailIntent.setData(Uri.fromFile(new File(thumbnailPath)));
		        					sendBroadcast(thumbnailIntent);
		                        } catch (Exception e) {
		                            Log.e("thumbnail--->", Log.getStackTraceString(e));
		                        }
		                    }
		                });
						thumbnailThread.start();
						// Asks the media scanner to index the new video file.
						final Intent videoIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
						videoIntent.setData(Uri.fromFile(new File(videoPath)));
						VideoRecordService.this.sendBroadcast(videoIntent);

					} catch (RuntimeException e) {
						// Reached when stop throws, which MediaRecorder does if no valid data was
						// recorded. The unusable file is deleted and the UI returns to the idle
						// state, as in the normal stop path.
						stopTimer();
						File dFile = new File(videoPath);
						dFile.delete();
						releaseRecorder();
						recording = false;
						recordIconView.setImageResource(R.drawable.ic_record);
						uiHandler.post(statusRunnable);
						recordingIndicator.setVisibility(View.INVISIBLE);
						recordingIndicator.clearAnimation();
					}
				}else{

					// prepareRecorder builds videoPath from the current fileName, so the name must
					// be set before recording starts. Without a camera there is nothing to record.
					if (camera != null && prepareRecorder()) {
						try {
							// prepareRecorder has already unlocked the camera and set the output
							// file. If start fails, the recorder is released and recording stays
							// false.
							mediaRecorder.start();
							startTimer();
							recording = true;
							uiHandler.post(statusRunnable);
							recordIconView.setImageResource(R.drawable.ic_stop);
							recordingIndicator.setVisibility(View.VISIBLE);
							Animation bAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.recording_blink);
							recordingIndicator.startAnimation(bAnimation);
						} catch (Exception e) {
							String cause = Log.getStackTraceString(e);
							Log.e("exception4--->", cause);
							releaseRecorder();
							Toast.makeText(getApplicationContext(), "Failed to start recording", Toast.LENGTH_LONG).show();
						}
					}
				}
			}
		});
		minimizeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Restores the small preview size and hides the controls. Setting viewState back
				// to 0 lets a later tap expand the overlay again.
				params.width=previewWidth;
				params.height=previewHeight;
				minimizeButton.setVisibility(View.GONE);
				recordLayout.setVisibility(View.GONE);
				recordingIndicator.setVisibility(View.GONE);
				mWindowManager.updateViewLayout(view, params);
				viewState=0;
			}
		});

		// Returns the first back-facing camera, or null when the device has none. With no camera,
		// the record toggle never starts a recording.
		camera = Camera.open();
		if(camera == null){
			Toast.makeText(getApplicationContext(), "Failed to start Camera", Toast.LENGTH_LONG).show();
		}
		cameraPreview=new CameraPreview(getApplicationContext(), camera);
		preview.addView(cameraPreview);
		// TYPE_PHONE lets the view float over other apps, and FLAG_NOT_FOCUSABLE leaves key input
		// to the window below. The overlay starts 100 by 150 px from the top left corner.
		params=new WindowManager.LayoutParams(previewWidth,previewHeight,WindowManager.LayoutParams.TYPE_PHONE,WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,PixelFormat.TRANSLUCENT);
		params.screenOrientation=ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
		params.gravity=Gravity.TOP|Gravity.LEFT;
		params.x=100;
		params.y=150;
		mWindowManager.addView(view, params);

		view.setOnTouchListener(new View.OnTouchListener() {
			private int initialX;
			private int initialY;
			private float initialTouchX;
			private float initialTouchY;
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch(event.getAction()){
					case MotionEvent.ACTION_DOWN:
						// The window and finger start positions are saved so that each move is
						// measured from the touch down, not from the previous event.
						initialX=params.x;
						initialY=params.y;
						initialTouchX=event.getRawX();
						initialTouchY=event.getRawY();
						moved=false;
						return true;

					case MotionEvent.ACTION_UP:
						// a tap on the minimized preview expands it to full screen
						if(moved||viewState==1)
							return true;
						else{
							// Expanding is skipped after a drag or when the overlay is already
							// full screen. Otherwise the window fills the screen and the controls
							// appear; the blinking indicator appears only while recording.
							params.width=WindowManager.LayoutParams.MATCH_PARENT;
							params.height=WindowManager.LayoutParams.MATCH_PARENT;
							mWindowManager.updateViewLayout(view, params);
							minimizeButton.setVisibility(View.VISIBLE);
							recordLayout.setVisibility(View.VISIBLE);
							if(recording)
								recordingIndicator.setVisibility(View.VISIBLE);
							viewState=1;
						}
						return true;

					case MotionEvent.ACTION_MOVE:
						// Movement under one pixel on both axes is ignored, so a slightly shaky
						// tap still counts as a tap. Example: a window at (100,150) and a finger
						// moving by (30,-10) places the window at (130,140).
						deltaY=(int)(event.getRawY()-initialTouchY);
						deltaX=(int)(event.getRawX() - initialTouchX);
						if(Math.abs(deltaX)<1&&Math.abs(deltaY)<1){
							return true;
						}
						params.x=initialX+(int)(event.getRawX()-initialTouchX);
						params.y=initialY+(int)(event.getRawY()-initialTouchY);
						mWindowManager.updateViewLayout(view, params);
						moved=true;
						return true;
				}
				return false;
			}
		});
	}

	/**
	 * Formats a duration by treating it as an instant in GMT, so 3725000 ms gives 01:02:05.
	 * Durations of 24 hours or more wrap back to 00.
	 */
	public static String formatElapsed(long elapsedMillis) {
		SimpleDateFormat form = new SimpleDateFormat("HH:mm:ss");
		form.setTimeZone(TimeZone.getTimeZone("GMT"));
		return form.format(elapsedMillis);
	}

	/**
	 * Posted through uiHandler after every start or stop, so the status broadcast carries the
	 * updated recording flag.
	 */
	private Runnable statusRunnable = new Runnable() {
		@Override
		public void run() {
			broadcastStatus();
		}
	};

	private void broadcastStatus() {
		// The extras are status, set to "true" or "false", and the current file name.
		Intent status = new Intent("dalrolor.com.miscellaneous.VideoRecordService");
		status.putExtra("status", recording.toString());
		Log.e("ccccc", "DisplayLoggingInfo: "+fileName);
		status.putExtra("filename", fileName);
		this.sendBroadcast(status);
	}
	
	@SuppressLint("SdCardPath")
	private boolean prepareRecorder() {

		// The setters run in the order MediaRecorder requires: camera, sources, output format,
		// encoders, output file and preview, then prepare. Setting an encoder before the output
		// format would throw.
		mediaRecorder = new MediaRecorder();

		// Unlocking hands the camera to MediaRecorder so that it can record from it.
		camera.unlock();
		mediaRecorder.setCamera(camera);
		mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
		mediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
		mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
		mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
		mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
		// Reads the question id at each start, so the folder follows the current session.
		String folderName=dbh.getQuestionId();

		// The folder is the external storage root, then R.string.sdcardpath, then the session folder
		// and "/".
		String dir = Environment.getExternalStorageDirectory().getPath()+ getResources().getString(R.string.sdcardpath) + folderName + "/";
		videoPath= dir+fileName;
		mediaRecorder.setOutputFile(videoPath);

		mediaRecorder.setPreviewDisplay(cameraPreview.getHolder().getSurface());

		// If prepare fails, the recorder is released and false is returned. Any other exception is
		// logged, and true is returned.
		try {
			mediaRecorder.prepare();
		} catch (IllegalStateException e) {
			releaseRecorder();
			Log.e("exception1--->", Log.getStackTraceString(e));
			return false;
		} catch (IOException e) {
			releaseRecorder();
			Log.e("exception2--->", Log.getStackTraceString(e));
			return false;
		}catch(Exception e){
			Log.e("exception3--->", Log.getStackTraceString(e));
			return true;
		}
		return true;
	}

	private void releaseRecorder() {
		// mediaRecorder is nulled after release, so a second call, for example from onDestroy
		// after a stop, does nothing.
		if (mediaRecorder != null) {
			mediaRecorder.reset();   // clear recorder configuration
			mediaRecorder.release(); // release the recorder object
			mediaRecorder = null;
		}
	}

	public void releaseCamera(){
		camera.release();
	}

	public void setFileName(String fileName){
		this.fileName=fileName;
	}

	public void startTimer(){
		// The first tick runs at once, and each later tick comes about 1000 ms after the previous
		// one.
		startTime=SystemClock.uptimeMillis();
		timerHandler.postDelayed(timerRunnable, 0);
	}
	public void stopTimer(){
		// Stopping leaves the last time on screen; resetTimerText is what returns it to zero.
		timerHandler.removeCallbacks(timerRunnable);
	}
	public void resetTimerText(){
		timerView.setText("00:00:00");
	}

	private Runnable timerRunnable = new Runnable() {

		public void run() {
			// Elapsed time is measured from startTime on every tick instead of adding 1000, so
			// handler delays do not build up drift.
			elapsed = SystemClock.uptimeMillis() - startTime;
			timerView.setText(formatElapsed(elapsed));
			timerHandler.postDelayed(this, 1000);
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		// Clients in the same process can turn the binder into this service through LocalBinder
		// and call its public methods.
		return binder;
	}

	public class LocalBinder extends Binder {
		public VideoRecordService getService() {
			return VideoRecordService.this;
		}
	}

	private final IBinder binder = new LocalBinder();

	@Override
	public void onDestroy(){
		super.onDestroy();
		// The timer is stopped and the recorder released before the camera, so the recorder no
		// longer holds the camera when it is freed.
		stopTimer();
		releaseRecorder();
		if(camera!=null)
			camera.release();
		if(view!=null)
			mWindowManager.removeView(view);
	}

	@Override
	public void onStart(Intent intent,int startId){
		super.onStart(intent,startId);
		// Each start command overwrites fileName, including any value set earlier through
		// setFileName.
		fileName=intent.getStringExtra("filename");
	}

}

/*
 * Runs a timed theory assessment for one candidate. onCreate reads the session length and section
 * list from DatabaseHelper, shows the first section's TheoryFragment, and starts a countdown label
 * plus a Timer that ends the test with a dialog. While the preview surface exists, the front
 * camera previews on a SurfaceView so that tryCapture can take a mid-test photo. SaveImageTask
 * then stamps that photo with a timestamp bitmap, writes it with EXIF data and records it in the
 * database. When CameraActivity returns result 1, the answers, sections and weightages of every
 * question go to TheoryXmlWriter, the sections are cleared and the activity finishes. capturePhoto
 * and SaveImageTask share camera, cameraParameters, overlayBitmap and readyToCapture.
 */
package com.dalrolor.ciiskills;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.Size;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDialog;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalrolor.annexure.TheoryXmlWriter;
import com.dalrolor.database.DatabaseHelper;
import com.dalrolor.miscellaneous.BatteryLevelReceiver;
import com.dalrolor.miscellaneous.LocationTracker;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

public class TheoryActivity extends AppCompatActivity {

    /**
     * One Bundle instance is rewritten and passed to setArguments for every section fragment
     * created, both in onCreate and in SectionDialog.
     */
    private Bundle sectionArgs;
    /**
     * Set on the UI thread in capturePhoto and read by SaveImageTask on its background thread, so
     * it must be built before takePicture is called.
     */
    private Bitmap overlayBitmap;

    /**
     * Same index as sectionIds; a slot stays null until that section is first shown.
     */
    private TheoryFragment[] sectionFragments;
    private FragmentManager fragmentManager;

    private RelativeLayout dropdownLayout;
    private TextView durationView;
    private TextView timerView;
    private TextView sectionView;

    private int selectedSection;
    /**
     * 1 after startCamera succeeds, -1 after it fails, 0 after stopCamera; startCamera checks for
     * 1 to close an open camera first.
     */
    private int cameraState;
    /**
     * Parallel arrays in the row order of database.getSections; position i in the dialog list maps
     * to index i here.
     */
    private String[] sectionIds;
    private String[] sectionNames;

    private Camera camera;
    private Parameters cameraParameters;
    /**
     * Lets only one picture be in flight: capturePhoto clears it, and SaveImageTask sets it again
     * once the file and database rows are written.
     */
    private boolean readyToCapture;

    /**
     * Compares width only, so among equal widths the first listed size wins, e.g. 4000x3000 is
     * kept over a later 4000x2250. sizes.get(0) throws if the list is empty.
     */
    private Camera.Size findLargestPictureSize(Parameters p) {
        List<Size> sizes = p.getSupportedPictureSizes();
        Size largestSize = sizes.get(0);

        for (int pos = 0; pos < sizes.size(); pos++) {
            if (sizes.get(pos).width > largestSize.width) {
                largestSize = sizes.get(pos);
            }
        }

        return largestSize;
    }

    /**
     * Parsed from column 2 of the session row in onCreate; drives both the Timer delay and the
     * CountDownTimer length.
     */
    private Long durationMinutes;
    /**
     * Returns 1 when the front camera is open and previewing. Returns -1 when there is no front
     * camera or the preview display cannot be attached. If no front camera exists and no camera is
     * already held, camera stays null.
     */
    private int startCamera() {
        if (cameraState == 1) {
            stopCamera();
        }

        // findFrontCameraId scans all cameras again on each call; both calls return the same
        // index.
        if (findFrontCameraId() != -1) {
            camera = Camera.open(findFrontCameraId());
        }
        if (camera == null) {
            return -1;
        }

        cameraParameters = camera.getParameters();
        // Rotation 0 leaves the preview in the sensor's native orientation.
        camera.setDisplayOrientation(0);

        List<Size> previewSizes = cameraParameters.getSupportedPreviewSizes();
        Size previewSize = previewSizes.get(0);

        // Picks the largest preview by area, e.g. 1920x1080 (2,073,600 px) beats 1280x960
        // (1,228,800 px).
        for (int p = 1; p < previewSizes.size(); p++) {
            if ((previewSizes.get(p).width * previewSizes.get(p).height) > (previewSize.width * previewSize.height)) {
                previewSize = previewSizes.get(p);
            }
        }

        cameraParameters.setPreviewSize(previewSize.width, previewSize.height);
        cameraParameters.setPictureSize(findLargestPictureSize(cameraParameters).width, findLargestPictureSize(cameraParameters).height);

        // A rejected parameter set is only logged; the camera keeps its previous parameters and
        // the preview still starts.
        try {
            camera.setParameters(cameraParameters);
        } catch (RuntimeException  e) {
            e.printStackTrace();
            Log.e("error-->","cameraParameters");
        }

        camera.startPreview();

        try {
            // On failure the camera is released and nulled, so tryCapture will skip capture
            // afterwards.
            camera.setPreviewDisplay(previewHolder);
        } catch (IOException e) {
            Log.e("error1-->","cameraParameters");
            camera.release();
            camera = null;
            return -1;
        }

        cameraState = 1;
        return cameraState;
    }

    /**
     * Returns the index of the first front-facing camera, or -1; one CameraInfo object is refilled
     * for each index.
     */
    private int findFrontCameraId() {
        CameraInfo cameraInfo = new CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, cameraInfo);
            if (cameraInfo.facing == CameraInfo.CAMERA_FACING_FRONT) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Passed as the JPEG callback of takePicture; the compressed bytes go to SaveImageTask so that
     * decoding and file writing run off the UI thread.
     */
    Camera.PictureCallback pictureCallback = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            new SaveImageTask(data).execute();
        }
    };

    /**
     * Filled in onCreate and replaced in surfaceCreated; startCamera attaches the preview to
     * whatever holder is stored here.
     */
    private SurfaceHolder previewHolder = null;

    /**
     * photo is stretched to the display size. overlay is drawn unscaled at the top-left, since the
     * matrix is the identity.
     */
    public Bitmap overlayBitmaps(Bitmap photo, Bitmap overlay) {
        Matrix m = new Matrix();
        // With a 1080x1920 display, a 4000x3000 photo is stretched to 1080x1920 and its aspect
        // ratio is not kept, so the saved file has the display's pixel size.
        int w = getWindowManager().getDefaultDisplay().getWidth();
        int h = getWindowManager().getDefaultDisplay().getHeight();
        // ARGB_8888 takes 4 bytes per pixel, about 8 MB at 1080x1920, allocated on every capture.
        Bitmap bmOverlay = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmOverlay);
        canvas.drawBitmap(Bitmap.createScaledBitmap(photo, w, h, true), 0, 0, null);
        canvas.drawBitmap(overlay, m, null);
        return bmOverlay;
    }

    /**
     * 0.0 doubles as "no fix": the EXIF and database code skip coordinates when either value is
     * exactly 0.0.
     */
    private double latitude = 0.0;
    private double longitude = 0.0;

    private LocationTracker locationTracker;
    private String batchId;
    private String candidateId;
    /**
     * Name for the final photo taken by CameraActivity; built once in onCreate and stored by
     * onActivityResult.
     */
    private String imageFileName;
    /**
     * Set when the activity is created and later handed to TheoryXmlWriter as the submission time.
     */
    private String submitTime;
    private EditText timeStampView;
    /**
     * This map and the next two are keyed by question id and filled only in onActivityResult.
     */
    private HashMap<String, String> answers;
    private HashMap<String, String> weightages;
    private HashMap<String, String> sectionIdsByQuestion;
    private DatabaseHelper database;
    private SurfaceView previewView;
    private SurfaceHolder.Callback surfaceCallback;
    private Handler handler;
    private Timer timer;
    private Cursor cursor;
    private String sessionId;

    public void setSectionTitle(String title) {
        sectionView.setText(title);
    }

    private SectionDialog sectionDialog;
    private ArrayAdapter<String> sectionAdapter;
    /**
     * Lists the section names; choosing a different section hides the visible fragment, then shows
     * the chosen one, creating it on first use.
     */
    class SectionDialog extends AppCompatDialog {
        public SectionDialog(Activity activity) {
            super(activity);
        }

        private ListView sectionList;
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setTitle("Select a section");
            setContentView(R.layout.section_list);
            sectionList = (ListView)findViewById(R.id.sectionList);
            sectionList.setAdapter(sectionAdapter);
            // Scrolls the list to the section currently shown.
            sectionList.setSelection(selectedSection);
            sectionList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override public void onItemClick(AdapterView parent, View view, int position, long id) {
                    dismiss();
                    // Tapping the section already shown only closes the dialog.
                    if (selectedSection != position) {
                        view.setSelected(true);
                        selectedSection = position;
                        // The shared bundle is updated before a new fragment gets it.
                        sectionArgs.putString("section", sectionIds[position]);
                        sectionArgs.putString("candidateid", candidateId);
                        fragmentManager.beginTransaction().hide(findActiveFragment()).commit();
                        // A fragment is created only once per section; later switches show the
                        // same instance, so its state is kept.
                        if (sectionFragments[position] == null) {
                            sectionFragments[position] = new TheoryFragment();
                            sectionFragments[position].setArguments(sectionArgs);
                            fragmentManager.beginTransaction().add(R.id.container, sectionFragments[position]).show(sectionFragments[position]).commit();
                        } else {
                            fragmentManager.beginTransaction().show(sectionFragments[position]).commit();
                        }
                        setSectionTitle(sectionNames[position]);
                    }
                }
            });
        }
    }

    /**
     * Ties the camera's lifetime to the preview surface: it opens when the surface appears and
     * closes when it goes.
     */
    SurfaceHolder.Callback createSurfaceCallback() {
        return new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                previewHolder = holder;

                try {
                    // An exception thrown by startCamera, such as a failed Camera.open, is only
                    // logged and cameraState keeps its earlier value.
                    cameraState = startCamera();
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e("Camera Exception-->", Log.getStackTraceString(e));
                }

                Log.e("is camera open-->", cameraState+"");
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {}

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                // Removes itself so this holder no longer calls back into the activity.
                holder.removeCallback(this);
                stopCamera();
            }
        };
    }

    /**
     * Pairs with onResume: each resume registers a new receiver and each pause unregisters it.
     */
    protected void onPause() {
        super.onPause();
        unregisterReceiver(batteryReceiver);
    }

    BatteryLevelReceiver batteryReceiver;
    protected void onResume() {
        super.onResume();
        batteryReceiver = new BatteryLevelReceiver();
        registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Location updates started by LocationTracker in onCreate are stopped here.
        locationTracker.stopUsingLocation();
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_theory);

        // Keeps the screen on for the whole timed test.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        database = DatabaseHelper.getInstance(getApplicationContext());

        Intent intent = getIntent();
        // Both extras are required; getExtras() returning null here would throw before anything is
        // shown.
        candidateId = intent.getExtras().getString("candidate");
        batchId = intent.getExtras().getString("bid");

        submitTime = new SimpleDateFormat("yyyy-MM-dd  HH:mm:ss").format(new Date());
        imageFileName = "Image-theory-" + candidateId + "-" + batchId + "-" + String.valueOf(System.currentTimeMillis()) + ".jpg";
        // Slashes in the ids would act as path separators, e.g. batch "B/2" becomes "B-2" in the
        // file name.
        imageFileName = imageFileName.replaceAll("/", "-");

        locationTracker= new LocationTracker(this);

        // Location is read once; without a fix both coordinates stay 0.0 for the whole session.
        if (locationTracker.canGetLocation()) {
            locationTracker.getLocation();
            latitude = locationTracker.getLatitude();
            longitude = locationTracker.getLongitude();
        }

        previewView = (SurfaceView)findViewById(R.id.cameraPreview);
        if (previewHolder == null) {
            previewHolder = previewView.getHolder();
        }

        surfaceCallback = createSurfaceCallback();
        previewHolder.addCallback(surfaceCallback);

        timeStampView = (EditText)findViewById(R.id.timeStamp);

        durationView = (TextView)findViewById(R.id.Duration);
        timerView = (TextView)findViewById(R.id.timer);

        // getSessionId is looked up by candidate and the first session row is used; column 2 must
        // hold whole minutes or parseLong throws.
        cursor = database.getSession(database.getSessionId(candidateId));
        cursor.moveToNext();

        durationView.setText(cursor.getString(2) + " min");
        durationMinutes = Long.parseLong(cursor.getString(2));
        cursor.close();

        handler = new Handler();
        timer = new Timer();

        // Runs on the Timer's own thread, so the dialog is posted through a Handler created here
        // on the main thread.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    public void run() {
                        AlertDialog.Builder builder = new AlertDialog.Builder(TheoryActivity.this);
                        builder.setTitle("Time's up!!!");
                        builder.setMessage("The time allotted for finishing the assessment is up, tap 'OK' to capture your image and submit.");

                        // The dialog cannot be dismissed any other way; Ok is the only path on to
                        // CameraActivity.
                        builder.setCancelable(false).setNegativeButton("Ok", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                openCameraActivity();
                            }
                        });

                        builder.create().show();
                    }
                });
            }
        }, durationMinutes*TimeUnit.MINUTES.toMillis(1)-TimeUnit.SECONDS.toMillis(1));

        // Ticks every second only to update the label; the Timer above, not onFinish, ends the
        // test.
        new CountDownTimer(durationMinutes*TimeUnit.MINUTES.toMillis(1), TimeUnit.SECONDS.toMillis(1)) {
            public void onTick(long diff) {
                // For diff = 125,000 ms this gives 2 minutes and 125 - 120 = 5 seconds, shown as
                // "2 min:5 sec" with no zero padding.
                timerView.setText(String.format("%d min:%d sec",
                        TimeUnit.MILLISECONDS.toMinutes(diff),
                        TimeUnit.MILLISECONDS.toSeconds(diff) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(diff))));
            }

            public void onFinish() {}
        }.start();

        // The arrays are sized from the row count, and the loop below fills one slot per row.
        cursor = database.getSections(candidateId);
        sectionIds = new String[cursor.getCount()];
        sectionNames = new String[cursor.getCount()];
        sectionFragments = new TheoryFragment[sectionIds.length];

        for (int c = 0; cursor.moveToNext(); c++) {
            sectionIds[c] = cursor.getString(cursor.getColumnIndex("sectionid"));
            // Each section name costs one more database query.
            sectionNames[c] = database.getSectionName(sectionIds[c]);
        }

        cursor.close();

        sectionView = (TextView)findViewById(R.id.section);
        sectionAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, sectionNames);

        sectionArgs = new Bundle();
        fragmentManager = getSupportFragmentManager();

        sectionDialog = new SectionDialog(this);
        sectionDialog.setCancelable(true);

        dropdownLayout = (RelativeLayout)findViewById(R.id.dropdown_layout);
        dropdownLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sectionDialog.show();
            }
        });

        // Needs at least one section; with none, sectionIds[0] throws.
        sectionArgs.putString("section", sectionIds[0]);
        sectionArgs.putString("candidateid", candidateId);
        sectionFragments[0] = new TheoryFragment();
        sectionFragments[0].setArguments(sectionArgs);
        fragmentManager.beginTransaction().add(R.id.container, sectionFragments[0]).show(sectionFragments[0]).commit();
        setSectionTitle(sectionNames[0]);
        selectedSection = 0;
        answers = new HashMap<String, String>();
        sectionIdsByQuestion = new HashMap<String, String>();
        weightages = new HashMap<String, String>();
        // The first mid-test capture is allowed once setup is done.
        readyToCapture = true;
        sessionId = database.getSessionId(candidateId);

    }

    /**
     * Does nothing while no camera is open; any failure inside capturePhoto is logged and
     * swallowed.
     */
    public void tryCapture() {
        if (camera != null) {
            try {
                capturePhoto();
            } catch (Exception e) {
                Log.e("TheoryCamera-->", Log.getStackTraceString(e));
            }
        }
    }

    /**
     * Renders the timestamp EditText into a bitmap by measuring it at its natural size, laying it
     * out at (0,0) and copying its drawing cache.
     */
    public void capturePhoto() {
        if (readyToCapture) {
            String date_TXT = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss").format(new Date(System.currentTimeMillis()));
            timeStampView.setText(date_TXT);
            timeStampView.setDrawingCacheEnabled(true);

            timeStampView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            timeStampView.layout(0, 0, timeStampView.getMeasuredWidth(), timeStampView.getMeasuredHeight());
            timeStampView.buildDrawingCache(true);
            // The cache is copied because it is released when caching is switched off on the next
            // line.
            overlayBitmap = Bitmap.createBitmap(timeStampView.getDrawingCache());
            timeStampView.setDrawingCacheEnabled(false);

            // These settings apply only to the still picture, which comes back as JPEG at quality
            // 90.
            cameraParameters.set("jpeg-quality", 90);
            cameraParameters.setPictureFormat(PixelFormat.JPEG);
            camera.setParameters(cameraParameters);
            camera.takePicture(null, null, pictureCallback);
            // Cleared only after takePicture was called, so a call that throws earlier leaves
            // capture allowed.
            readyToCapture = false;
        }
    }

    /**
     * Saves one mid-test photo in the background: it resolves the output folder, composites the
     * timestamp, writes the JPEG, adds EXIF data and records the file.
     */
    class SaveImageTask extends AsyncTask<Void, Void, Void> {
        private byte[] data;

        private SaveImageTask(byte[] data) { this.data = data; }

        @Override
        protected Void doInBackground(Void[] params) {
            String folderName = database.getFolderName();

            // The stored folder name "null" means no folder exists yet. One is then named from all
            // batch ids, the date and the time, e.g. batches B1 and B2 give
            // "B1-B2-<dd-MM-yyyy>-<millis>".
            if (folderName.equalsIgnoreCase("null")) {
                String currentDate = new SimpleDateFormat("dd-MM-yyyy").format(new Date());
                Cursor c = database.getBatches();
                // Assumes the batch table has at least one row.
                c.moveToFirst();
                folderName = c.getString(c.getColumnIndex("bid"));

                while(c.moveToNext()) { folderName += "-" + c.getString(c.getColumnIndex("bid")); }

                folderName = folderName + "-" + currentDate + "-" + String.valueOf(System.currentTimeMillis());
                File parentDir = new File(Environment.getExternalStorageDirectory().getPath() + getResources().getString(R.string.sdcardpath) + folderName);

                if (!parentDir.exists()) {
                    parentDir.mkdirs();
                }

                c.close();
                // Saved so that later captures reuse the same folder.
                database.setFolderName(folderName);
            }

            // Built the same way as the folder path above, so it names the same directory.
            File parentDir = new File(Environment.getExternalStorageDirectory() + getResources().getString(R.string.sdcardpath) + folderName);

            // The "mid" prefix keeps these files apart from the final photo named by
            // imageFileName.
            String filename = "Image-theory-mid-" + candidateId + "-" + batchId + "-" + String.valueOf(System.currentTimeMillis()) + ".jpg";
            filename=filename.replaceAll("/","-");
            File file = new File(parentDir, filename);
            Bitmap image = BitmapFactory.decodeByteArray(data, 0, data.length);

            image = TheoryActivity.this.overlayBitmaps(image, overlayBitmap);
            OutputStream os = null;

            // A failed write is only logged; EXIF tagging and the database rows below still run.
            try {
                os = new FileOutputStream(file);
                image.compress(Bitmap.CompressFormat.JPEG, 90, os);
                os.flush();
                os.close();
                // The media scanner broadcast makes the new file visible to gallery apps.
                Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                mediaScanIntent.setData(Uri.fromFile(file));
                sendBroadcast(mediaScanIntent);
            } catch (Exception exception) {
                Log.e("CamerActivity", exception.toString());
                exception.printStackTrace();
            }

            try {
                ExifInterface exif = new ExifInterface(file.getAbsolutePath());
                if (latitude != 0.0 && longitude != 0.0) {
                    // Split decimal degrees into degrees, minutes and milliseconds of arc; the
                    // hemisphere goes into the reference tags below, so the parts are unsigned
                    int num1Lat = (int)Math.floor(Math.abs(latitude));
                    int num2Lat = (int)Math.floor((Math.abs(latitude) - num1Lat) * 60);
                    double num3Lat = (Math.abs(latitude) - ((double)num1Lat+((double)num2Lat/60)))*3600000;
                    int num1Lon = (int)Math.floor(Math.abs(longitude));
                    int num2Lon = (int)Math.floor((Math.abs(longitude) - num1Lon) * 60);
                    double num3Lon = (Math.abs(longitude) - ((double)num1Lon+((double)num2Lon/60)))*3600000;

                    // For latitude 12.9716: degrees 12, 0.9716*60 = 58.296 gives minutes 58, and
                    // (12.9716 - 12.96667)*3,600,000 ≈ 17760, written over 1000 as about 17.76
                    // seconds.
                    exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, num1Lat+"/1,"+num2Lat+"/1,"+num3Lat+"/1000");
                    exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, num1Lon+"/1,"+num2Lon+"/1,"+num3Lon+"/1000");

                    // Signs were dropped with abs(), so the hemisphere is stored here instead.
                    if (latitude < 0) { exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, "S"); } else { exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, "N"); }
                    if (longitude < 0) { exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, "W"); } else { exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, "E"); }
                }
                // EXIF date format uses colons in the date part.
                exif.setAttribute(ExifInterface.TAG_DATETIME, new SimpleDateFormat("yyyy:MM:dd HH:mm:ss").format(new Date()));
                // A failure to read or rewrite the EXIF data is silently ignored.
                exif.saveAttributes();
            } catch (IOException e) {}

            // After this the camera is closed and the surface callback is gone. startCamera runs
            // only from that callback, so later tryCapture calls do nothing.
            stopCamera();
            database.setMidImage(candidateId, filename);

            String date_TXT = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss").format(new Date(System.currentTimeMillis()));

            // When either coordinate is 0.0, the image row gets empty strings.
            if (latitude != 0.0 && longitude != 0.0) {
                database.insertImageDetails(filename, date_TXT, String.valueOf(latitude), String.valueOf(longitude));
            } else {
                database.insertImageDetails(filename, date_TXT, "", "");
            }

            // Capture is allowed again only after all of the work above is finished.
            readyToCapture = true;

            return null;
        }
    }

    /**
     * Also runs when no camera is open; it then only resets cameraState to 0. Removing the
     * callback stops surfaceCreated from reopening the camera.
     */
    public void stopCamera() {
        if (camera != null) {
            camera.stopPreview();
            camera.setPreviewCallback(null);
            camera.release();
            camera = null;
            previewView.getHolder().removeCallback(surfaceCallback);
        }
        cameraState = 0;
    }

    public void openCameraActivity() {
        // Cancelling first stops the time's-up dialog from firing again once the test is being
        // closed.
        timer.cancel();
        // Request code 1 is the one onActivityResult checks for.
        startActivityForResult(new Intent(getApplicationContext(), CameraActivity.class).putExtra("filename", imageFileName).putExtra("caller", "TheoryActivity"), 1);
    }

    /**
     * Returns the first non-null fragment that is visible, or null.
     */
    public Fragment findActiveFragment() {
        List<Fragment> fragments = fragmentManager.getFragments();
        if (fragments != null) {
            for (Fragment fragment : fragments) {
                if (fragment != null && fragment.isVisible()) {
                    return fragment;
                }
            }
        }

        return null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result code 1 is set by CameraActivity itself; it is not RESULT_OK, which is -1.
        if (requestCode == 1 && resultCode == 1) {
            // The candidate is marked finished before the answers are collected and written.
            database.setTheoryStatus(candidateId, "Y");
            database.finishTheory(candidateId);
            database.setTheoryImage(candidateId, imageFileName);

            Cursor c = database.getQuestions(sessionId);
            // Each question yields its answer, its section id and its weightage, read from a
            // separate row by getQuestion.
            while(c.moveToNext()) {
                answers.put(c.getString(c.getColumnIndex("qsnid")),
                        database.getAnswer(sessionId, c.getString(c.getColumnIndex("qsnid"))));
                Cursor questionRow = database.getQuestion(sessionId, c.getString(c.getColumnIndex("qsnid")));
                questionRow.moveToFirst();
                sectionIdsByQuestion.put(c.getString(c.getColumnIndex("qsnid")), questionRow.getString(questionRow.getColumnIndex("sectionid")));
                weightages.put(c.getString(c.getColumnIndex("qsnid")), questionRow.getString(questionRow.getColumnIndex("weightage")));
                questionRow.close();
            }
            c.close();

            // Sends the three question-keyed maps, together with the submitTime recorded in
            // onCreate.
            new TheoryXmlWriter(getApplicationContext(), answers, sectionIdsByQuestion, weightages).addAssessment(candidateId, submitTime);
            Toast.makeText(getApplicationContext(), "All of your responses have been submitted", Toast.LENGTH_LONG).show();

            // Sections are cleared only after the XML has been written from their data.
            for (int i = 0; i < sectionIds.length; i++) {
                database.clearSection(sectionIds[i]);
            }

            finish();
        }

        // Runs for every result, including ones that do not match above.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {

    }
}

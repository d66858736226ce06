/*
 * Exercises the overlay VideoRecordService, the launcher's location check, location use by
 * CameraActivity and the low-battery alert through Robolectric shadows. The recorder tests start
 * the service, take its last added window as the overlay and drive it with touch events built by
 * touch; recordButton does the same and taps the window open. BackCameraOnly and BusyRecorder
 * replace Camera.open and MediaRecorder.start only in the test that installs them. The battery
 * helper sends a sticky ACTION_BATTERY_CHANGED broadcast and reports the title of any showing
 * dialog.
 */
package com.dalrolor.ciiskills;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.location.LocationManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.os.BatteryManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import com.dalrolor.database.DatabaseHelper;
import com.dalrolor.miscellaneous.VideoRecordService;
import com.dalrolor.upload.IndividualActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The floating video recorder, the launcher's location settings check and the low-battery alert.
 */
@RunWith(RobolectricTestRunner.class)
public class RecorderLocationBatteryTest {

    @Test
    public void startedServiceFloatsDragsExpandsAndRecordsIntoTheSessionFolder() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File folder = CameraActivity.sessionFolder(app);
        // The shadowed MediaRecorder writes no video: the shadowed decoder is told what the file holds.
        String video = new File(folder, "Video-C-1.mp4").getPath();
        // The file reads as 64 by 48, 2000 ms long, with one frame at 1000000 microseconds, the
        // one-second mark.
        ShadowMediaMetadataRetriever.addMetadata(video, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "64");
        ShadowMediaMetadataRetriever.addMetadata(video, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "48");
        ShadowMediaMetadataRetriever.addMetadata(video, MediaMetadataRetriever.METADATA_KEY_DURATION, "2000");
        ShadowMediaMetadataRetriever.addFrame(video, 1000000L, Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888));
        List<String> statuses = new ArrayList<>();
        // Collects each status broadcast as its status and file name, for example true
        // Video-C-1.mp4.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                statuses.add(intent.getStringExtra("status") + " " + intent.getStringExtra("filename"));
            }
        }, new IntentFilter("dalrolor.com.miscellaneous.VideoRecordService"), Context.RECEIVER_NOT_EXPORTED);

        // The service records under the file name passed in this extra.
        Intent start = new Intent(app, VideoRecordService.class).putExtra("filename", "Video-C-1.mp4");
        ServiceController<VideoRecordService> service =
                Robolectric.buildService(VideoRecordService.class, start).create().startCommand(0, 1);
        // onBind hands back a LocalBinder that returns the same service instance.
        assertSame(service.get(), ((VideoRecordService.LocalBinder) service.get().onBind(start)).getService());
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews();
        // The overlay is the last view added to the window manager.
        View overlay = windows.get(windows.size() - 1);
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) overlay.getLayoutParams();
        View record = overlay.findViewById(R.id.record);

        // a drag up and left moves the small window and does not expand it
        touch(overlay, MotionEvent.ACTION_DOWN, 200, 200);
        touch(overlay, MotionEvent.ACTION_MOVE, 150, 170);
        touch(overlay, MotionEvent.ACTION_UP, 150, 170);
        // The touch moved 50 left and 30 up between press and release, and the window is expected
        // at x 50, y 120 with the record button still hidden.
        assertEquals(Arrays.asList(50, 120, View.GONE), Arrays.asList(params.x, params.y, record.getVisibility()));
        // A press and release at one point counts as a tap and expands the window to full width
        // with the record button shown.
        touch(overlay, MotionEvent.ACTION_DOWN, 10, 10);
        touch(overlay, MotionEvent.ACTION_UP, 10, 10);
        assertEquals(Arrays.asList(WindowManager.LayoutParams.MATCH_PARENT, View.VISIBLE),
                Arrays.asList(params.width, record.getVisibility()));

        // First click starts recording; idling lets posted work run before the second click stops
        // it.
        record.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        record.performClick();
        DatabaseHelper db = DatabaseHelper.getInstance(app);
        // Waits for a non-empty jpg of the same name in the session folder and exactly one images
        // row naming it.
        AppDriver.waitFor(() -> new File(folder, "Video-C-1.jpg").length() > 0 && DatabaseUtils.queryNumEntries(
                db.getReadableDatabase(), "images", "filename = ?", new String[]{"Video-C-1.jpg"}) == 1);
        // One broadcast at start with status true and one at stop with false.
        assertEquals(Arrays.asList("true Video-C-1.mp4", "false Video-C-1.mp4"), statuses);

        // destroyed while recording: the timer stops, the recorder and the camera are let go
        record.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The private recorder and camera are read before destroy so their release can be checked
        // after it.
        MediaRecorder recorder = ReflectionHelpers.getField(service.get(), "mediaRecorder");
        Camera camera = ReflectionHelpers.getField(service.get(), "camera");
        service.destroy();
        // Two seconds of idle would move a running timer; it must read all zeros.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(Arrays.asList(ShadowMediaRecorder.STATE_RELEASED, true, "00:00:00"), Arrays.asList(shadowOf(recorder).getState(),
                shadowOf(camera).isReleased(), ((TextView) overlay.findViewById(R.id.timerText)).getText().toString()));
    }

    /**
     * Dispatches a MotionEvent at view coordinates x, y with zero down time, event time and meta
     * state.
     */
    private static void touch(View view, int action, float x, float y) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    /** Opens the back-facing camera as the platform does: null when there is none. */
    @Implements(Camera.class)
    public static class BackCameraOnly extends ShadowCamera {
        /**
         * Checks camera ids in order and opens the first that faces back; with none it returns
         * null, which the test expects to end in the Failed to start Camera toast.
         */
        @Implementation
        protected static Camera open() {
            Camera.CameraInfo info = new Camera.CameraInfo();
            for (int id = 0; id < Camera.getNumberOfCameras(); id++) {
                Camera.getCameraInfo(id, info);
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    return ShadowCamera.open(id);
                }
            }
            return null;
        }
    }

    /** A recorder whose start fails, as when the camera is taken by another app. */
    @Implements(MediaRecorder.class)
    public static class BusyRecorder extends ShadowMediaRecorder {
        /**
         * The instance whose start ran most recently, kept so the test can check its state
         * afterwards.
         */
        static BusyRecorder last;

        @Implementation
        protected void start() {
            last = this;
            throw new IllegalStateException("start failed");
        }
    }

    /** Starts the recorder service and taps its small window open; its record button. */
    private static View recordButton() {
        Application app = RuntimeEnvironment.getApplication();
        // Each call starts a fresh service under another file name, then expands its window as the
        // first test does.
        Robolectric.buildService(VideoRecordService.class, new Intent(app, VideoRecordService.class)
                .putExtra("filename", "Video-C-2.mp4")).create().startCommand(0, 1);
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews();
        View overlay = windows.get(windows.size() - 1);
        touch(overlay, MotionEvent.ACTION_DOWN, 10, 10);
        touch(overlay, MotionEvent.ACTION_UP, 10, 10);
        return overlay.findViewById(R.id.record);
    }

    @Test
    @Config(shadows = {BackCameraOnly.class, BusyRecorder.class})
    public void recordIsRefusedWithoutABackCameraAndTheRecorderIsReleasedWhenItFailsToStart() {
        // Leaves a single camera, id 0, facing front, so BackCameraOnly finds no back camera.
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.clearCameraInfo();
        ShadowCamera.addCameraInfo(0, front);
        recordButton().performClick();
        assertEquals("Failed to start Camera", ShadowToast.getTextOfLatestToast());

        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo()); // now the one camera faces back
        // The camera opens now but start throws in BusyRecorder, and the test expects that
        // recorder released.
        recordButton().performClick();
        assertEquals("Failed to start recording", ShadowToast.getTextOfLatestToast());
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, BusyRecorder.last.getState());
    }

    @Test
    public void launcherOpensTheLocationSettingsOnlyWhenLocationIsOff() {
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // With GPS on, starting the launcher must open no settings screen.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        IndividualActivity launcher = AppDriver.startLauncher();
        // Idling runs work the launcher posts while starting, before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(launcher).getNextStartedActivityForResult());

        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        launcher = AppDriver.startLauncher();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult settings = shadowOf(launcher).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.intent.getAction());
        // The settings screen is started for a result with request code 1000.
        assertEquals(1000, settings.requestCode);
    }

    @Test
    public void aPhotoTakenWithItsPlaceLeavesNoLocationUpdatesRunning() {
        Application app = RuntimeEnvironment.getApplication();
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Location permissions are granted so the capture can ask for a location.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class,
                new Intent(app, CameraActivity.class).putExtra("filename", "Image-1.jpg")).setup().get();
        camera.findViewById(R.id.capture).performClick();
        // The capture finishes with result code 1.
        assertEquals(1, shadowOf(camera).getResultCode());
        // No GPS request remains registered after the capture.
        assertEquals(0, shadowOf(locations).getLocationRequests(LocationManager.GPS_PROVIDER).size());
    }

    /** Instrumenting the receiver's package makes its System.currentTimeMillis follow the Robolectric clock. */
    @Test
    @Config(instrumentedPackages = "com.dalrolor.miscellaneous")
    public void lowBatteryDialogWhenUnpluggedAtAnAlertLevelAndNotAgainWithinThreeMinutes() throws Exception {
        IndividualActivity launcher = AppDriver.startLauncher();
        AppDriver.importSchedule(launcher, AppDriver.resourceFile("sample-schedule.xml").getPath());
        ListView list = (ListView) launcher.findViewById(R.id.candidateList);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        IntermediateActivity intermediate = Robolectric.buildActivity(IntermediateActivity.class,
                shadowOf(launcher).getNextStartedActivity()).setup().get();
        // Android hands the receiver the activity that registered it, Robolectric that activity's
        // base context: give the base context the activity's theme, as the dialog needs it.
        intermediate.getBaseContext().setTheme(R.style.Theme_AppCompat_Light_DarkActionBar);

        ShadowSystemClock.advanceBy(Duration.ofMinutes(58)); // hh:58
        // 16 unplugged raises no alert, and 15 while plugged into USB raises none.
        assertNull(battery(16, 0));
        assertNull(battery(15, BatteryManager.BATTERY_PLUGGED_USB));
        // 15 unplugged raises the alert.
        assertEquals("Battery Level 15", battery(15, 0));
        // 10 comes at the same clock time as the 15 alert, inside three minutes, so no dialog
        // shows.
        assertNull(battery(10, 0));
        ShadowSystemClock.advanceBy(Duration.ofMinutes(3)); // three minutes later, across the hour
        // Three minutes on, 5 unplugged raises the alert again.
        assertEquals("Battery Level 5", battery(5, 0));
    }

    /** Sends a sticky battery broadcast; the title of the alert dialog it brings up, or null. */
    private static String battery(int level, int plugged) {
        // Cleared first so a dialog from an earlier call is not read as this call's.
        ShadowDialog.reset();
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_PLUGGED, plugged));
        // Idling delivers the broadcast to the receiver before the dialog is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // A dialog that exists but is not showing counts as no alert.
        return dialog == null || !dialog.isShowing() ? null : AppDriver.title(dialog);
    }
}

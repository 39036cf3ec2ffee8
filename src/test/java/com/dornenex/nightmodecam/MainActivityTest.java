/*
 * Robolectric tests of MainActivity, the camera screen. They drive it through its views, key and
 * touch events and lifecycle, and check it through the shadows of Camera, permissions, the content
 * resolver, dialogs and toasts. Each test starts from the device that setUp builds: three
 * permissions granted, a flash and two cameras. Private state is read by reflection on
 * MainActivity's own fields, and the filter chain is read from the GPUImageView at the root of the
 * layout. Time-based behaviour is advanced by idling the main looper for set durations.
 */
package com.dornenex.nightmodecam;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dornenex.nightmodecam.utils.FileManager;
import com.dornenex.nightmodecam.utils.GPUImageMonochromeFilter;
import com.dornenex.nightmodecam.utils.Typefaces;
import com.google.android.gms.ads.InterstitialAd;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.GPUImageExposureFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilterGroup;
import jp.co.cyberagent.android.gpuimage.GPUImageGammaFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageMovieWriter;
import jp.co.cyberagent.android.gpuimage.GPUImageSaturationFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The camera screen as Robolectric launches it, on a device with a back and a front camera. The
 * app's classes are instrumented so that their System.currentTimeMillis follows the test's clock.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.dornenex.nightmodecam")
public class MainActivityTest {
    private Application app;

    @Before
    public void setUp() {
        // The test Application, whose package manager, permissions and content resolver the tests
        // shape and inspect.
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        // Tests that need a device without flash turn this off again before starting the activity.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        // Starts the shadow's camera list empty, so only the cameras added here exist.
        ShadowCamera.clearCameraInfo();
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT);
    }

    static void addCamera(int id, int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        // Back at 90 and front at 270 are the mounting angles getCameraInfo reports for these ids.
        info.orientation = facing == Camera.CameraInfo.CAMERA_FACING_BACK ? 90 : 270;
        ShadowCamera.addCameraInfo(id, info);
    }

    private MainActivity start() {
        // setup runs create, start and resume; idling then runs whatever the activity posted to
        // the main looper during them.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static GPUImageView preview(MainActivity activity) {
        // The tests depend on the preview being the first child of layRoot.
        return (GPUImageView) ((ViewGroup) activity.findViewById(R.id.layRoot)).getChildAt(0);
    }

    private static List<GPUImageFilter> chain(MainActivity activity) {
        // The preview's filter is a GPUImageFilterGroup, and its list order is the order in which
        // the filters run.
        return ((GPUImageFilterGroup) preview(activity).getFilter()).getFilters();
    }

    private static Camera camera(MainActivity activity) {
        // The camera held by the preview's GPUImage, which changes whenever the camera is switched
        // or reopened.
        return preview(activity).getGPUImage().getCamera();
    }

    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the runtime class, so the named field must be declared in
        // MainActivity itself and not in a superclass.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    private static File folder() {
        // Must be the folder MainActivity saves into, since the tests list it to find new files.
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "NightModeCamera");
    }

    private static void click(MainActivity activity, int id) {
        // Idling after the click lets work posted by the handler finish before the asserts.
        activity.findViewById(id).performClick();
        idle();
    }

    @Test
    public void startOpensBackCameraWithNightChain() {
        MainActivity activity = start();

        // Id 0 is the back camera from setUp, so the screen starts on the back camera with its
        // preview running.
        assertTrue(shadowOf(camera(activity)).isPreviewing());
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        List<GPUImageFilter> filters = chain(activity);
        assertEquals(3, filters.size());
        // Exposure 0.0 and saturation 1.0 are what FilterAdjuster gives for the bars' start values
        // 0 and 50. The movie writer sits last in the chain.
        assertEquals(0.0f, ((GPUImageExposureFilter) filters.get(0)).getExposure(), 0.001f);
        assertEquals(1.0f, ((GPUImageSaturationFilter) filters.get(1)).getSaturation(), 0.001f);
        assertTrue(filters.get(2) instanceof GPUImageMovieWriter);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnSwitchCamera).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnCapture).getVisibility());
    }

    @Test
    public void withoutCameraPermissionPermissionsScreenAsksThenOpensCamera() {
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        // start() is not used: with the camera refused, the activity hands off to
        // PermissionsActivity and finishes, so there is no camera to idle for.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(PermissionsActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());

        PermissionsActivity permissions = Robolectric.buildActivity(PermissionsActivity.class, next).setup().get();
        // PermissionsActivity asks on creation, before any button tap.
        assertEquals(Manifest.permission.CAMERA, shadowOf(permissions).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // The request code is taken from the recorded request, so the result matches whatever code
        // the screen used.
        permissions.onRequestPermissionsResult(shadowOf(permissions).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(MainActivity.class.getName(),
                shadowOf(permissions).getNextStartedActivity().getComponent().getClassName());
        assertTrue(permissions.isFinishing());
    }

    @Test
    public void captureSavesJpegAddsItAndInsertsIntoMediaStore() throws Exception {
        MainActivity activity = start();
        int before = FileManager.getInstance().getFilesCount();

        click(activity, R.id.btnCapture);

        // The folder held nothing before this capture, so exactly one file is expected.
        File[] saved = folder().listFiles();
        assertEquals(1, saved.length);
        // Eight digits, an underscore and six digits form the time-stamped name that FileManager's
        // tie-break sorts on.
        assertTrue(saved[0].getName().matches("\\d{8}_\\d{6}\\.jpg"));
        try (FileInputStream in = new FileInputStream(saved[0])) {
            // 0xFF followed by 0xD8 is the JPEG start-of-image marker, so the saved bytes really
            // are a JPEG.
            assertEquals(0xFF, in.read());
            assertEquals(0xD8, in.read());
        }
        assertEquals(before + 1, FileManager.getInstance().getFilesCount());
        assertEquals(android.net.Uri.fromFile(saved[0]).toString(), FileManager.getInstance().getNewPhotoUri());
        // The capture is also registered in MediaStore, with the file's absolute path in the _data
        // column.
        ShadowContentResolver.InsertStatement insert = shadowOf(app.getContentResolver()).getInsertStatements().get(0);
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, insert.getUri());
        assertEquals(saved[0].getAbsolutePath(), insert.getContentValues().getAsString("_data"));

        // Either volume key takes a picture too, and neither changes the volume.
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
        idle();
        // Only volume down is pressed here; dispatchKeyEvent returned true, so the key was
        // consumed, and the count is before + 2 for the two captures.
        assertEquals(before + 2, FileManager.getInstance().getFilesCount());
    }

    @Test
    public void refusedStoragePermissionShowsInfoWhoseButtonOpensSettings() {
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity activity = start();

        click(activity, R.id.btnCapture);
        // 100 is the code of the storage request that the capture made.
        assertEquals(100, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(100, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});

        View layInfo = activity.findViewById(R.id.layInfo);
        assertEquals(View.VISIBLE, layInfo.getVisibility());
        assertEquals(activity.getString(R.string.capture_permission),
                ((TextView) activity.findViewById(R.id.txtInfo)).getText().toString());
        ((ViewGroup) layInfo).getChildAt(1).performClick();
        // The info panel's second child is its button. Tapping it starts the app's details
        // settings for this package and hides the panel.
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.dornenex.nightmodecam", settings.getData().toString());
        assertEquals(View.GONE, layInfo.getVisibility());
        // No capture happened, so the folder is empty or absent.
        assertEquals(0, folder().exists() ? folder().list().length : 0);
    }

    @Test
    public void recordWritesVideoWithTimerAndDisablesControls() throws Exception {
        MainActivity activity = start();
        // layChangeCameraType switches from picture to video mode, which makes btnRecord the
        // active button.
        click(activity, R.id.layChangeCameraType);

        click(activity, R.id.btnRecord);
        // The .mp4 file already exists as soon as recording starts.
        File[] saved = folder().listFiles();
        assertTrue(saved[0].getName().matches("\\d{8}_\\d{6}\\.mp4"));
        // While recording, green mode and the gallery are disabled and refresh is hidden.
        assertFalse(activity.findViewById(R.id.btnGreen).isEnabled());
        assertFalse(activity.findViewById(R.id.imgGallery).isEnabled());
        assertEquals(View.GONE, activity.findViewById(R.id.btnRefresh).getVisibility());

        // The timer ticks on its own thread each second and shows the count on the main thread.
        for (int i = 0; i < 150 && (long) field(activity, "duration") == 0; i++) {
            Thread.sleep(20);
        }
        // The text is posted to the main looper, so it appears only after idling.
        idle();
        TextView txtDuration = activity.findViewById(R.id.txtDuration);
        assertEquals("00:01", txtDuration.getText().toString());
        assertEquals(View.VISIBLE, txtDuration.getVisibility());

        click(activity, R.id.btnRecord);
        // Stopping makes the video FileManager's newest entry and re-enables the controls.
        assertEquals(android.net.Uri.fromFile(saved[0]).toString(), FileManager.getInstance().getNewPhotoUri());
        assertTrue(activity.findViewById(R.id.btnGreen).isEnabled());
        assertTrue(activity.findViewById(R.id.layChangeCameraType).isEnabled());
        assertEquals(View.GONE, txtDuration.getVisibility());
        // Index 0 works because this test took no picture, so the video's insert into the video
        // table is the first.
        ShadowContentResolver.InsertStatement insert = shadowOf(app.getContentResolver()).getInsertStatements().get(0);
        assertEquals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, insert.getUri());
    }

    @Test
    public void leavingWhileRecordingKeepsVideoAndFreesControls() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        idle();
        click(activity, R.id.layChangeCameraType);
        click(activity, R.id.btnRecord);
        File video = folder().listFiles()[0];

        // The pause and resume cycle ends the recording: the video becomes FileManager's newest
        // entry and the controls come back.
        controller.pause().resume();
        idle();
        assertEquals(android.net.Uri.fromFile(video).toString(), FileManager.getInstance().getNewPhotoUri());
        assertTrue(activity.findViewById(R.id.btnGreen).isEnabled());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnRefresh).getVisibility());
    }

    @Test
    public void barsSetExposureAndSaturation() {
        MainActivity activity = start();
        List<GPUImageFilter> filters = chain(activity);

        ((SeekBar) activity.findViewById(R.id.seekBarExposure)).setProgress(30);
        ((SeekBar) activity.findViewById(R.id.seekBarColor)).setProgress(75);

        // The filters list was read before the bars moved, so these are the same filter objects
        // updated in place: 30 gives 3.0 and 75 gives 1.5.
        assertEquals(3.0f, ((GPUImageExposureFilter) filters.get(0)).getExposure(), 0.001f);
        assertEquals(1.5f, ((GPUImageSaturationFilter) filters.get(1)).getSaturation(), 0.001f);
    }

    @Test
    public void greenModeSwapsChainAndBackReplayingBars() {
        MainActivity activity = start();
        ((SeekBar) activity.findViewById(R.id.seekBarExposure)).setProgress(40);
        ((SeekBar) activity.findViewById(R.id.seekBarColor)).setProgress(25);

        click(activity, R.id.btnGreen);
        // Green mode builds a new chain, so it is read again: a monochrome filter first, then
        // exposure, gamma and the movie writer, with no saturation filter.
        List<GPUImageFilter> green = chain(activity);
        assertTrue(green.get(0) instanceof GPUImageMonochromeFilter);
        // The exposure bar at 40 is replayed into the new chain as 4.0, and the colour bar is
        // hidden because this chain has no saturation.
        assertEquals(4.0f, ((GPUImageExposureFilter) green.get(1)).getExposure(), 0.001f);
        assertTrue(green.get(2) instanceof GPUImageGammaFilter);
        assertTrue(green.get(3) instanceof GPUImageMovieWriter);
        assertEquals(View.GONE, activity.findViewById(R.id.layColor).getVisibility());

        click(activity, R.id.btnGreen);
        List<GPUImageFilter> normal = chain(activity);
        // Back in normal mode both bars are replayed into the rebuilt chain: 40 gives 4.0 and 25
        // gives 0.5.
        assertEquals(4.0f, ((GPUImageExposureFilter) normal.get(0)).getExposure(), 0.001f);
        assertEquals(0.5f, ((GPUImageSaturationFilter) normal.get(1)).getSaturation(), 0.001f);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layColor).getVisibility());
    }

    @Test
    public void flashTurnsTorchOnAndOff() {
        MainActivity activity = start();
        TextView btnFlash = activity.findViewById(R.id.btnFlash);

        click(activity, R.id.btnFlash);
        // Both labels are four characters long, " ON " and " OFF".
        assertEquals(" ON ", btnFlash.getText().toString());
        assertEquals(Color.parseColor("#01df1b"), btnFlash.getCurrentTextColor());
        // The flash is set to torch mode, so it stays lit rather than firing only at capture.
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera(activity).getParameters().getFlashMode());

        click(activity, R.id.btnFlash);
        assertEquals(" OFF", btnFlash.getText().toString());
        assertEquals(Color.WHITE, btnFlash.getCurrentTextColor());
        // Off sets the flash mode back. The typeface check after this compares identities, which
        // holds only because Typefaces returns its cached instance for the same path.
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera(activity).getParameters().getFlashMode());
        // The flash button's label is drawn in the font its layout names.
        assertTrue(btnFlash.getTypeface() == Typefaces.get(activity, "DejaVuSansMono.ttf"));
    }

    @Test
    public void withoutFlashToastSaysSo() {
        // The feature is off before the activity starts, so the activity sees a device without
        // flash from creation on.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, false);
        MainActivity activity = start();

        click(activity, R.id.btnFlash);
        assertEquals("Sorry, your device doesn't support flash light!", ShadowToast.getTextOfLatestToast());
        // The toast takes the place of the toggle, and the label keeps its initial state.
        assertEquals(" OFF", ((TextView) activity.findViewById(R.id.btnFlash)).getText().toString());
    }

    @Test
    public void switchCameraGoesToFrontAndBack() {
        MainActivity activity = start();
        Camera back = camera(activity);

        // Switching releases the back camera and opens id 1, the front one, with its preview
        // running.
        click(activity, R.id.btnSwitchCamera);
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertTrue(shadowOf(back).isReleased());
        assertTrue(shadowOf(camera(activity)).isPreviewing());

        click(activity, R.id.btnSwitchCamera);
        // A second switch returns to id 0.
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
    }

    @Test
    public void switchCameraHiddenWithOneCamera() {
        // Leaves only the back camera, so there is nothing to switch to and the button is hidden.
        ShadowCamera.clearCameraInfo();
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);

        assertEquals(View.GONE, start().findViewById(R.id.btnSwitchCamera).getVisibility());
    }

    @Test
    public void refreshReopensCameraAndResetsBars() {
        MainActivity activity = start();
        Camera before = camera(activity);
        SeekBar exposure = activity.findViewById(R.id.seekBarExposure);
        SeekBar color = activity.findViewById(R.id.seekBarColor);
        exposure.setProgress(80);
        color.setProgress(10);

        // Refresh releases the camera, opens a new one and puts the bars back to 0 and 50, which
        // the chain shows as 0.0 and 1.0.
        click(activity, R.id.btnRefresh);
        assertTrue(shadowOf(before).isReleased());
        assertNotSame(before, camera(activity));
        assertEquals(0, exposure.getProgress());
        assertEquals(50, color.getProgress());
        List<GPUImageFilter> filters = chain(activity);
        assertEquals(0.0f, ((GPUImageExposureFilter) filters.get(0)).getExposure(), 0.001f);
        assertEquals(1.0f, ((GPUImageSaturationFilter) filters.get(1)).getSaturation(), 0.001f);
    }

    @Test
    public void tapFocusesAndTwoFingersStepZoomWithinRange() {
        MainActivity activity = start();
        GPUImageView preview = preview(activity);
        Camera camera = camera(activity);
        Camera.Parameters params = camera.getParameters();
        // Zoom support and a maximum of 2 are set as raw parameter strings, which getZoom and the
        // activity read back.
        params.set("zoom-supported", "true");
        params.set("max-zoom", "2");
        camera.setParameters(params);

        long now = SystemClock.uptimeMillis();
        // Down and up only 2 px apart count as a tap, not a drag.
        preview.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 120, 0));
        preview.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 102, 121, 0));
        View imgFocus = activity.findViewById(R.id.imgFocus);
        assertEquals(View.VISIBLE, imgFocus.getVisibility());
        assertTrue(shadowOf(camera).hasRequestedAutoFocus());
        // Reporting success swaps in the focus_succeed drawable; the marker hides again within one
        // second of looper time.
        shadowOf(camera).invokeAutoFocusCallback(true, camera);
        assertEquals(R.drawable.focus_succeed,
                shadowOf(((android.widget.ImageView) imgFocus).getDrawable()).getCreatedFromResId());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, imgFocus.getVisibility());

        // Each move past the 5 px band is one step, and the zoom stays within 0..max.
        for (int spacing = 50; spacing <= 250; spacing += 50) {
            // The spacing grows by 50 px per event, past the 5 px band each time, so there are
            // more steps than the maximum of 2 and the zoom stops there.
            preview.dispatchTouchEvent(twoFingers(spacing));
        }
        assertEquals(2, camera.getParameters().getZoom());
        // Five narrowing moves from 200 to 0 likewise stop at 0 rather than going below it.
        for (int spacing = 200; spacing >= 0; spacing -= 50) {
            preview.dispatchTouchEvent(twoFingers(spacing));
        }
        assertEquals(0, camera.getParameters().getZoom());
    }

    private static MotionEvent twoFingers(float spacing) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            // Both pointers share y, so the distance between them equals spacing.
            coords[i].x = 100 + i * spacing;
            coords[i].y = 200;
        }
        long now = SystemClock.uptimeMillis();
        // Two pointers in one ACTION_MOVE, with precision 1 and zero meta state, buttons, device,
        // edge flags, source and flags.
        return MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void modeSwitchSwapsCaptureAndRecordAndFocusMode() {
        MainActivity activity = start();
        Camera camera = camera(activity);
        Camera.Parameters params = camera.getParameters();
        // Both continuous modes are offered, so each capture mode can pick its own.
        shadowOf(params).setSupportedFocusModes(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE,
                Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO, Camera.Parameters.FOCUS_MODE_AUTO);
        camera.setParameters(params);

        click(activity, R.id.layChangeCameraType);
        // The selected bgPV marks video mode.
        assertTrue(activity.findViewById(R.id.bgPV).isSelected());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnRecord).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.btnCapture).getVisibility());
        assertEquals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO, camera.getParameters().getFocusMode());

        click(activity, R.id.layChangeCameraType);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnCapture).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.btnRecord).getVisibility());
        assertEquals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE, camera.getParameters().getFocusMode());
    }

    @Test
    public void orientationMapsToSavedAngle() throws Exception {
        MainActivity activity = start();
        OrientationEventListener listener = (OrientationEventListener) field(activity, "myOrientationEventListener");
        // Each pair is a sensor angle and the screenDegree stored for it. In these cases 180
        // stores 0, like the angles near 0.
        int[][] cases = {{10, 0}, {100, 90}, {180, 0}, {300, 270}, {330, 0}};
        for (int[] c : cases) {
            listener.onOrientationChanged(c[0]);
            assertEquals("orientation " + c[0], c[1], field(activity, "screenDegree"));
        }
        // An unknown orientation also stores 0.
        listener.onOrientationChanged(OrientationEventListener.ORIENTATION_UNKNOWN);
        assertEquals(0, field(activity, "screenDegree"));
    }

    @Test
    public void interstitialShowsOnGalleryOnlyAfter35sThenReloads() throws Exception {
        MainActivity activity = start();
        InterstitialAd ad = (InterstitialAd) field(activity, "mInterstitialAd");
        // The ad is loaded once the activity has started; isLoaded turning false below is how the
        // test detects that it was shown.
        assertTrue(ad.isLoaded());

        click(activity, R.id.imgGallery);
        assertEquals(GalleryActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Less than 35 s of looper time have passed since start, so the gallery opens without the
        // ad.
        assertTrue("too early: not shown", ad.isLoaded());

        // After 36 s the next gallery tap shows the ad, and idling lets it close and a new one
        // load.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(36));
        activity.findViewById(R.id.imgGallery).performClick();
        assertFalse("shown", ad.isLoaded());
        idle();
        assertTrue("reloaded after closing", ad.isLoaded());

        // The gallery's back asks for one too, but 60 s have not passed since the last.
        LocalBroadcastManager.getInstance(activity).sendBroadcastSync(new Intent(NVApplication.SHOW_AD));
        // Only moments after the last show, a SHOW_AD broadcast is ignored because 60 s must pass
        // between shows; after 61 s more, it shows.
        assertTrue(ad.isLoaded());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        LocalBroadcastManager.getInstance(activity).sendBroadcastSync(new Intent(NVApplication.SHOW_AD));
        assertFalse(ad.isLoaded());
    }

    @Test
    public void failedAdLoadIsRetriedAfter10s() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the first load fails.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        MainActivity activity = start();
        InterstitialAd ad = (InterstitialAd) field(activity, "mInterstitialAd");
        assertFalse(ad.isLoaded());

        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // The retry is due 10 s after the failure: nothing has loaded at 9 s, and the ad is loaded
        // by 11 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        assertFalse(ad.isLoaded());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(ad.isLoaded());
    }

    @Test
    public void rateDialogOnFifthResumeOpensStorePage() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // setup counted as the first resume, so these are resumes 2 to 4, below AppRater's
        // threshold of 5.
        for (int i = 2; i <= 4; i++) {
            controller.pause().resume();
        }
        Dialog before = ShadowDialog.getLatestDialog();
        assertTrue(before == null || !before.isShowing());

        // The fifth resume reaches the threshold, so AppRater shows its dialog.
        controller.pause().resume();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent store = shadowOf(controller.get()).getNextStartedActivity();
        // The positive button opens the store page for the app's own package.
        assertEquals("market://details?id=com.dornenex.nightmodecam", store.getData().toString());

        // Rate stops the asking.
        for (int i = 0; i < 5; i++) {
            // Five more resumes, which would reach the threshold again without the stop flag.
            controller.pause().resume();
        }
        // No activity started and no new dialog shown, so the latest dialog is still the one
        // clicked.
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
        assertTrue(ShadowDialog.getLatestDialog() == dialog);
    }
}

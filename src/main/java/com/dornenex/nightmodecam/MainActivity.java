/*
 * Runs a camera screen that shows the live preview through a GPU filter chain and saves filtered
 * photos and videos into a Pictures subfolder, adding each one to the MediaStore. The inner
 * CameraLoader owns the Camera object. onResume builds a new GPUImageView first, then opens the
 * camera and hands it to that view, then applies a filter group; onPause undoes these steps. Each
 * filter change rebuilds the group along with its movie writer. record() always drives the writer
 * in the current group, and while recording it disables the controls that would replace that
 * writer. Touch gives tap-to-focus and pinch zoom, and the volume keys take pictures. An
 * orientation listener feeds screenDegree into saved media, and interstitial ads are shown at most
 * once per minute, and never during recording.
 */
package com.dornenex.nightmodecam;

import android.Manifest;
import android.animation.Animator;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.dornenex.nightmodecam.utils.CameraHelper;
import com.dornenex.nightmodecam.utils.FileManager;
import com.dornenex.nightmodecam.utils.GPUImageFilterTools;
import com.dornenex.nightmodecam.utils.GPUImageMonochromeFilter;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import jp.co.cyberagent.android.gpuimage.GPUImageExposureFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilterGroup;
import jp.co.cyberagent.android.gpuimage.GPUImageGammaFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageMovieWriter;
import jp.co.cyberagent.android.gpuimage.GPUImageSaturationFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageView;

/**
 * Serves as the click listener for every button and the change listener for both seek bars, so
 * onClick and onProgressChanged tell sources apart by view id.
 */
public class MainActivity extends AppCompatActivity implements SeekBar.OnSeekBarChangeListener, View.OnClickListener {
    /**
     * Type codes passed to getOutputMediaFile to pick the .jpg or .mp4 extension; any other value
     * makes it return null.
     */
    public static final int MEDIA_TYPE_IMAGE = 1;
    public static final int MEDIA_TYPE_VIDEO = 2;


    private ImageView btnCapture, btnSwitchCamera, btnRecord, btnGreen, btnRefresh;
    private TextView btnFlash;

    private GPUImageView mGPUImageView;
    private View layChangeCameraType;
    private ImageView imgPV;
    private ImageView imgGallery;
    /**
     * Replaced every time setFilter or setGreenFilter builds a new group, so it always refers to
     * the writer inside the filter currently shown.
     */
    private GPUImageMovieWriter mMovieWriter;
    /**
     * Created once in onCreate and reused across pause and resume; only the Camera inside it is
     * opened and released.
     */
    private CameraLoader mCamera;
    private GPUImageFilter mFilter;
    private SeekBar seekBarExposure, seekBarColor;
    /**
     * Map seek bar progress onto the exposure and saturation filters of the current group; both
     * stay null until the first filter group is built.
     */
    private GPUImageFilterTools.FilterAdjuster mFilterAdjuster, mFilterAdjusterColor;
    private boolean mIsRecording = false;
    private boolean isFlashOn;
    private ImageView bgPV;
    private CameraHelper mCameraHelper;
    private boolean hasFlash;
    private int screenWidth, screenHeight;
    private RelativeLayout layRoot;
    private View layColor;
    private ImageView imgFocus;
    /**
     * Device rotation in degrees (0, 90 or 270), written by the orientation listener and passed to
     * the movie writer and to saveToPictures.
     */
    private int screenDegree = 0;
    private boolean canFocus = true;
    private TextView txtDuration;
    /**
     * A single background Timer thread for the recording clock, cancelled in onDestroy; startTimer
     * only swaps the TimerTask on it.
     */
    private Timer timer;
    private TimerTask tTask;
    /**
     * Seconds recorded so far; it is incremented on the Timer thread and read on the UI thread,
     * and stopTimer resets it to 0.
     */
    private long duration = 0;
    private View viewAnim;
    private GPUImageExposureFilter exposureFilter;
    private GPUImageSaturationFilter saturationFilter;
    /**
     * Posts focusRunnable to hide the focus marker after a delay; autoFocus removes pending posts
     * so an older timeout cannot hide a newer marker.
     */
    private Handler focusHandler = new Handler();
    private Runnable focusRunnable = new Runnable() {
        @Override
        public void run() {
            imgFocus.setVisibility(View.GONE);
        }
    };


    /**
     * Registered in onCreate and unregistered in onDestroy; each broadcast only requests an ad,
     * and showInterstitial decides whether one is actually shown.
     */
    BroadcastReceiver showAdReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            showInterstitial();
        }
    };

    // Last finger spacing used for pinch zoom
    float mDist = 0;

    /**
     * Stores the display's pixel size, which record() later passes to the movie writer as the
     * output frame width and height.
     */
    public void initScreenSize() {

        DisplayMetrics metrics = new DisplayMetrics();

        Display display = getWindowManager().getDefaultDisplay();
        display.getMetrics(metrics);
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;

    }

    /**
     * Scales by the horizontal dpi over the 160 baseline; with xdpi 320, 32 dp gives Math.round(32
     * * 2.0) = 64 px.
     */
    public int dpToPx(int dp) {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        return Math.round(dp * (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
    }

    /**
     * Stops the shared Timer thread; the receiver removal is wrapped so that a failure there does
     * not break the teardown.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        timer.cancel();

        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(showAdReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_main);

        // Backdates the last ad time by 25 s so that, with AdInterval at 60 s, the first
        // interstitial can appear 35 s after creation instead of 60 s.
        lastAdShown = System.currentTimeMillis() - 25000;

        initScreenSize();

        layInfo = findViewById(R.id.layInfo);
        txtInfo = findViewById(R.id.txtInfo);
        txtDuration = findViewById(R.id.txtDuration);
        viewAnim = findViewById(R.id.viewAnim);
        layRoot = findViewById(R.id.layRoot);
        layColor = findViewById(R.id.layColor);
        imgFocus = findViewById(R.id.imgFocus);
        btnFlash = findViewById(R.id.btnFlash);
        btnCapture = findViewById(R.id.btnCapture);
        btnRecord = findViewById(R.id.btnRecord);
        btnGreen = findViewById(R.id.btnGreen);
        layChangeCameraType = findViewById(R.id.layChangeCameraType);
        bgPV = findViewById(R.id.bgPV);
        imgPV = findViewById(R.id.imgPV);
        imgGallery = findViewById(R.id.imgGallery);
        btnRefresh = findViewById(R.id.btnRefresh);
        imgAnim = findViewById(R.id.imgAnim);


        btnRefresh.setOnClickListener(this);
        btnFlash.setOnClickListener(this);
        btnCapture.setOnClickListener(this);
        btnRecord.setOnClickListener(this);
        btnGreen.setOnClickListener(this);
        layChangeCameraType.setOnClickListener(this);
        imgGallery.setOnClickListener(this);


        seekBarExposure = findViewById(R.id.seekBarExposure);
        seekBarExposure.setOnSeekBarChangeListener(this);

        seekBarColor = findViewById(R.id.seekBarColor);
        seekBarColor.setOnSeekBarChangeListener(this);

        mCameraHelper = new CameraHelper(this);
        mCamera = new CameraLoader();
        btnSwitchCamera = findViewById(R.id.btnSwitchCamera);
        btnSwitchCamera.setOnClickListener(this);

        // Switching needs both a front and a back camera; with only one, the button is hidden and
        // switchCamera is never reached.
        if (!mCameraHelper.hasFrontCamera() || !mCameraHelper.hasBackCamera()) {
            btnSwitchCamera.setVisibility(View.GONE);
        }

        // Keeps screenDegree in step with how the device is held, so saved photos and videos are
        // rotated to match; it is enabled in onResume and disabled in onPause.
        myOrientationEventListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL) {
            @Override
            public void onOrientationChanged(int orientation) {

                if (orientation != ORIENTATION_UNKNOWN) {
                    // Buckets the 0 to 359 sensor angle into quarters centred on each axis, e.g.
                    // 350 or 20 gives 0, 100 gives 90, and 300 gives 270.
                    if (orientation >= 315 || orientation < 45) {
                        screenDegree = 0;

                    } else {

                        if (orientation >= 45 && orientation < 135) {
                            screenDegree = 90;

                        } else if (orientation >= 135 && orientation < 225) {
                            // The upside-down quarter (e.g. 180) also yields 0, so only 0, 90 and
                            // 270 ever reach screenDegree.
                            screenDegree = 0;

                        } else if (orientation >= 225 && orientation < 315) {
                            screenDegree = 270;

                        }
                    }
                }

            }
        };

        // Positions the colour panel once its width is known; the listener removes itself first so
        // later layout passes do not move it again.
        layColor.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    layColor.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    layColor.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }

                View topBar = findViewById(R.id.topBar);
                // Worked example: a 200 px wide panel with 32 dp = 64 px gives x = 100 - 64 = 36,
                // and a 120 px top bar gives y = 120 + 100 = 220.
                int x = layColor.getWidth() / 2 - dpToPx(32);
                int y = topBar.getHeight() + layColor.getWidth() / 2;
                layColor.setX(x);
                layColor.setY(y);
            }
        });


        // Read once here; the flash button checks it before touching the camera parameters and
        // shows a toast when it is false.
        hasFlash = getApplicationContext().getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);

        // Below API 18 the photo/video toggle is hidden, so it can never become selected and video
        // mode is never entered.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            layChangeCameraType.setVisibility(View.GONE);
        }

        // No filter exists yet, so any listener call these trigger finds null adjusters and does
        // nothing; the values act only as starting positions.
        seekBarColor.setProgress(50);
        seekBarExposure.setProgress(0);

        timer = new Timer();

        initAdMob();


        // Broadcasts for this action arrive through showAdReceiver for as long as the activity
        // exists.
        LocalBroadcastManager.getInstance(this).registerReceiver(showAdReceiver,
                new IntentFilter(NVApplication.SHOW_AD));
    }

    /**
     * Builds a new preview view on every resume; onPause removes it again so the layout never
     * holds more than one.
     */
    void initGpuImageView() {
        mGPUImageView = new GPUImageView(this);
        // Index 0 puts the preview below every other child of layRoot, so the controls stay drawn
        // on top of it.
        layRoot.addView(mGPUImageView, 0, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));


        mGPUImageView.setOnTouchListener(new View.OnTouchListener() {


            private float startX;
            private float startY;
            private int CLICK_ACTION_THRESHOLD = 200;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean retVal = true;

                // Returning false without a camera leaves the touch unconsumed, so neither focus
                // nor zoom is attempted.
                if (mCamera == null || mCamera.mCameraInstance == null) {
                    retVal = false;
                } else {
                    // Tap-to-focus looks only at one-finger gestures; the start point is saved on
                    // DOWN and compared with the point on UP.
                    if (event.getPointerCount() == 1 && canFocus) {

                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                startX = event.getX();
                                startY = event.getY();
                                break;
                            case MotionEvent.ACTION_UP:
                                float endX = event.getX();
                                float endY = event.getY();
                                if (isAClick(startX, endX, startY, endY)) {
                                    autoFocus(event);
                                }

                                break;
                        }
                    }

                    // Runs for every UP, including multi-finger ones, so canFocus is true again
                    // before the next gesture.
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_UP:
                            canFocus = true;
                            break;
                    }

                    try {
                        Camera.Parameters p = mCamera.mCameraInstance.getParameters();
                        int action = event.getAction();
                        // Zoom needs two or more pointers because getFingerSpacing reads pointers 0
                        // and 1.
                        if (event.getPointerCount() > 1 && action == MotionEvent.ACTION_MOVE && p.isZoomSupported()) {
                            handleZoom(event, p);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                return retVal;
            }

            // A press counts as a tap when neither axis moved more than 200 px; e.g. moves of 150
            // px across and 30 px down still count as a tap.
            private boolean isAClick(float startX, float endX, float startY, float endY) {
                float differenceX = Math.abs(startX - endX);
                float differenceY = Math.abs(startY - endY);
                if (!(differenceX > CLICK_ACTION_THRESHOLD) && !(differenceY > CLICK_ACTION_THRESHOLD)) {
                    return true;
                }
                return false;
            }

            // Compares the current spacing with mDist, which persists across gestures, and moves
            // the zoom one step per change larger than 5 px, clamped to 0..maxZoom.
            private void handleZoom(MotionEvent event, Camera.Parameters params) {
                int maxZoom = params.getMaxZoom();
                int zoom = params.getZoom();
                float newDist = getFingerSpacing(event);
                // Worked example: mDist 100 and newDist 107 gives 107 > 105, so zoom goes from 10
                // to 11 and mDist becomes 107; newDist 103 changes nothing.
                if (newDist > mDist + 5f) {
                    //zoom in
                    if (zoom < maxZoom)
                        zoom++;
                    mDist = newDist;
                    params.setZoom(zoom);
                } else if (newDist < mDist - 5f) {
                    //zoom out
                    if (zoom > 0)
                        zoom--;
                    mDist = newDist;
                    params.setZoom(zoom);
                }

                // Runs even when neither branch changed the zoom, writing back the same
                // parameters; failures are only logged.
                try {
                    mCamera.mCameraInstance.setParameters(params);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            private float getFingerSpacing(MotionEvent event) {
                float x = event.getX(0) - event.getX(1);
                float y = event.getY(0) - event.getY(1);
                return (float) Math.sqrt(x * x + y * y);
            }
        });
    }

    /**
     * Shows a marker centred on the tap, forces a single auto-focus pass, then lets the callback
     * restore the continuous mode for the current capture type.
     */
    void autoFocus(MotionEvent motionEvent) {
        if (mCamera != null && mCamera.mCameraInstance != null) {
            // Drops any pending hide from an earlier tap so it cannot make this new marker
            // disappear early.
            focusHandler.removeCallbacks(focusRunnable);

            // Subtracting half the marker size centres it on the finger; e.g. a tap at x 500 with
            // a 100 px marker puts its left edge at 450.
            imgFocus.setX(motionEvent.getX() - imgFocus.getWidth() / 2);
            imgFocus.setY(motionEvent.getY() - imgFocus.getHeight() / 2);
            imgFocus.setImageResource(R.drawable.focus);
            imgFocus.setVisibility(View.VISIBLE);

            try {
                Camera cam = mCamera.mCameraInstance;

                cam.cancelAutoFocus();
                Camera.Parameters params = cam.getParameters();
                // A one-shot autoFocus call needs FOCUS_MODE_AUTO, so the continuous modes set by
                // CameraLoader are swapped out here.
                if (!params.getFocusMode().contentEquals(
                        Camera.Parameters.FOCUS_MODE_AUTO)) {
                    params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                }
                cam.cancelAutoFocus();
                cam.setParameters(params);
                cam.startPreview();
                cam.autoFocus(new Camera.AutoFocusCallback() {
                    @Override
                    public void onAutoFocus(boolean focused, Camera camera) {
                        // Calling changeToVideo or changeToPhoto puts back the matching continuous
                        // focus mode and clears focus areas once this single pass ends.
                        if (layChangeCameraType.isSelected()) {
                            changeToVideo();
                        } else {
                            changeToPhoto();
                        }
                        imgFocus.setImageResource(focused ? R.drawable.focus_succeed : R.drawable.focus_failed);

                        // The success or failure marker stays visible for one second before
                        // focusRunnable hides it.
                        focusHandler.postDelayed(focusRunnable, 1000);
                    }
                });



            } catch (Exception e) {
                e.printStackTrace();
                // Any failure in the sequence above shows the failure marker at once and hides it
                // after the same one-second delay.
                imgFocus.setImageResource(R.drawable.focus_failed);
                focusHandler.postDelayed(focusRunnable, 1000);

            }
        }
    }

    /**
     * Builds the colour mode chain: exposure, then saturation, then a new movie writer, and
     * installs it on the preview view.
     */
    private void setFilter(boolean isFromRefresh) {
        layColor.setVisibility(View.VISIBLE);
        List<GPUImageFilter> filters = new LinkedList<>();


        filters.add(exposureFilter = new GPUImageExposureFilter(0.0f));
        filters.add(saturationFilter = new GPUImageSaturationFilter(1.0f));
        // The writer is part of the chain, so replacing the group replaces the writer too;
        // record() disables the filter and mode controls to prevent that mid-recording.
        filters.add(mMovieWriter = new GPUImageMovieWriter());



        // Adjusters are bound to the new filter instances; ones bound to the previous group's
        // filters would no longer affect the preview.
        mFilterAdjusterColor = new GPUImageFilterTools.FilterAdjuster(saturationFilter);
        mFilterAdjuster = new GPUImageFilterTools.FilterAdjuster(exposureFilter);

        mFilter = new GPUImageFilterGroup(filters);

        mGPUImageView.setFilter(mFilter);

        // When true, the current bar positions are pushed straight into the new filters; otherwise
        // the bars are reset to 50 and 0.
        if (isFromRefresh) {
            onProgressChanged(seekBarColor, seekBarColor.getProgress(), false);
            onProgressChanged(seekBarExposure, seekBarExposure.getProgress(), false);
        } else {
            seekBarColor.setProgress(50);
            seekBarExposure.setProgress(0);
        }
    }

    /**
     * Builds the green mode chain (monochrome, exposure, gamma, movie writer) and hides the colour
     * panel, since this chain has no saturation filter.
     */
    private void setGreenFilter(boolean isFromRefresh) {
        layColor.setVisibility(View.GONE);

        List<GPUImageFilter> filters = new LinkedList<>();

        filters.add(new GPUImageMonochromeFilter(1, new float[]{0.0f, 1.0f, 0.0f, 1f}));
        filters.add(exposureFilter = new GPUImageExposureFilter(0.0f));
        filters.add(new GPUImageGammaFilter(1));

        filters.add(mMovieWriter = new GPUImageMovieWriter());

        // Only the exposure adjuster is rebound here; mFilterAdjusterColor keeps whatever
        // setFilter last assigned to it.
        mFilterAdjuster = new GPUImageFilterTools.FilterAdjuster(exposureFilter);
        mFilter = new GPUImageFilterGroup(filters);

        mGPUImageView.setFilter(mFilter);

        if (isFromRefresh) {
            onProgressChanged(seekBarColor, seekBarColor.getProgress(), false);
            onProgressChanged(seekBarExposure, seekBarExposure.getProgress(), false);
        } else {
            seekBarColor.setProgress(50);
            seekBarExposure.setProgress(0);
        }
    }

    /**
     * Tears down in an order that needs the camera to be open at first: flash off and any
     * recording stopped before CameraLoader releases the device.
     */
    @Override
    protected void onPause() {
        super.onPause();

        // turnOffFlash does nothing once the camera is null, so it has to run before
        // mCamera.onPause.
        turnOffFlash();

        // record() toggles, so calling it while recording takes the stop branch and finalises the
        // current file.
        if (mIsRecording) {
            record();
        }

        stopTimer();

        mCamera.onPause();

        if (mGPUImageView != null) {
            mGPUImageView.onPause();
        }


        // Paired with initGpuImageView in onResume, which always adds a fresh view.
        layRoot.removeView(mGPUImageView);
        myOrientationEventListener.disable();
    }

    /**
     * Without the camera permission the activity hands off to PermissionsActivity and finishes,
     * skipping every setup step below.
     */
    @Override
    protected void onResume() {
        super.onResume();

        int result = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        if (result == PackageManager.PERMISSION_DENIED) {
            Intent intent = new Intent(this, PermissionsActivity.class);
            startActivity(intent);
            finish();
        } else {
            AppRater.checkAndShowRateDialog(this);
            imgFocus.setVisibility(View.GONE);
            // The view must exist before mCamera.onResume, because setUpCamera hands the camera to
            // mGPUImageView's GPUImage.
            initGpuImageView();
            mCamera.onResume();

            // Restores whichever filter mode was active before the pause, keeping the current seek
            // bar positions.
            if (btnGreen.isSelected()) {
                setGreenFilter(true);
            } else {
                setFilter(true);
            }

            if (myOrientationEventListener.canDetectOrientation()) {
                myOrientationEventListener.enable();
            }

            // Refreshes the gallery thumbnail without the flash animation.
            displayImage(false);

            FileManager.getInstance().initPhotosPaths();
        }


    }

    private ImageView imgAnim;

    /**
     * Loads the newest saved item into the gallery thumbnail when FileManager reports one; when
     * anim is true it also flashes a white overlay as capture feedback.
     */
    private void displayImage(boolean anim) {
        String newPhoto = FileManager.getInstance().getNewPhotoUri();
        if (newPhoto != null) {
            ImageLoader.getInstance().displayImage(newPhoto, imgGallery);
        }

        if (anim) {
            // Fades viewAnim to full opacity over 200 ms, then snaps it back to invisible when the
            // animation ends.
            viewAnim.animate().alpha(1).setDuration(200).setInterpolator(new AccelerateInterpolator()).setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {

                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    viewAnim.setAlpha(0);
                }

                @Override
                public void onAnimationCancel(Animator animator) {

                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            }).start();


        }
    }

    /**
     * Turns both volume keys into shutter buttons; every other key goes through the normal
     * dispatch.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean handled = false;
        int action = event.getAction();
        int keyCode = event.getKeyCode();
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                if (action == KeyEvent.ACTION_DOWN) {
                    capture();
                }
                // Both DOWN and UP are reported as handled, so the volume does not change, while
                // only DOWN takes a picture.
                handled = true;
                break;


            case KeyEvent.KEYCODE_VOLUME_DOWN:
                if (action == KeyEvent.ACTION_DOWN) {
                    capture();
                }
                handled = true;
                break;
            default:
                handled = super.dispatchKeyEvent(event);
        }
        return handled;
    }

    /**
     * Takes the picture only when storage permission is already granted; otherwise the request's
     * result handler retries it.
     */
    private void capture() {
        if (checkPermissionsForCapture()) {
            takePicture();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnCapture:
                capture();
                break;
            case R.id.btnRefresh:
                // Reopens the same camera and resets both bars and the current filter mode to
                // their defaults.
                mCamera.refreshCamera();
                seekBarColor.setProgress(50);
                seekBarExposure.setProgress(0);

                if (btnGreen.isSelected()) {
                    setGreenFilter(false);
                } else {
                    setFilter(false);
                }
                break;
            case R.id.btnSwitchCamera:
                mCamera.switchCamera();
                break;
            case R.id.layChangeCameraType:
                // The selected state of this layout is the only record of whether video mode is
                // on; autoFocus reads it too.
                layChangeCameraType.setSelected(!layChangeCameraType.isSelected());
                if (layChangeCameraType.isSelected()) {
                    changeToVideo();
                } else {
                    changeToPhoto();
                }
                break;
            case R.id.btnRecord:
                record();
                break;
            case R.id.imgGallery:
                Intent intent = new Intent(this, GalleryActivity.class);
                startActivity(intent);

                showInterstitial();
                break;
            case R.id.btnGreen:
                // The selected state of the green button decides which chain onResume rebuilds;
                // switching keeps the current slider positions.
                btnGreen.setSelected(!btnGreen.isSelected());
                if (btnGreen.isSelected()) {
                    setGreenFilter(true);
                } else {
                    setFilter(true);
                }
                break;
            case R.id.btnFlash:
                if (!hasFlash) {
                    Toast.makeText(NVApplication.getContext(), "Sorry, your device doesn't support flash light!", Toast.LENGTH_SHORT).show();
                    return;
                }

                if (isFlashOn) {
                    turnOffFlash();
                } else {
                    turnOnFlash();
                }

                break;


        }
    }

    /**
     * Does nothing if the flash is already on or no camera is open; isFlashOn changes only after
     * setParameters succeeds, so a failure leaves the state off.
     */
    private void turnOnFlash() {
        if (!isFlashOn) {
            if (mCamera.mCameraInstance == null) {
                return;
            }

            try {

                Camera.Parameters p = mCamera.mCameraInstance.getParameters();
                // Torch mode keeps the LED lit continuously for preview and recording, rather than
                // firing only at capture time.
                p.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                mCamera.mCameraInstance.setParameters(p);
                isFlashOn = true;
                toggleButtonImage();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Mirror of turnOnFlash; with no open camera it returns and leaves isFlashOn unchanged.
     */
    private void turnOffFlash() {
        try {
            if (isFlashOn) {
                if (mCamera.mCameraInstance == null) {
                    return;
                }

                // turn off flash

                Camera.Parameters p = mCamera.mCameraInstance.getParameters();
                p.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                mCamera.mCameraInstance.setParameters(p);
                isFlashOn = false;
                toggleButtonImage();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void toggleButtonImage() {
        if (isFlashOn) {
            btnFlash.setText(" ON ");
            btnFlash.setTextColor(Color.parseColor("#01df1b"));
        } else {
            btnFlash.setText(" OFF");
            btnFlash.setTextColor(Color.WHITE);
        }
    }

    /**
     * Shows the duration label and starts a one-second tick; any earlier task is cancelled first
     * so only one ever counts.
     */
    void startTimer() {
        txtDuration.setVisibility(View.VISIBLE);

        if (tTask != null) {
            tTask.cancel();
        }

        tTask = new TimerTask() {
            @Override
            public void run() {
                // This runs on the Timer thread, so the label changes are posted to the UI thread
                // below.
                duration++;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        // Worked example: duration 3725 gives hours 1, minutes 2 and seconds 5,
                        // shown as "01:02:05"; duration 75 gives "01:15".
                        long hours = duration / 3600;
                        long minutes = (duration - hours * 3600) / 60;
                        long seconds = duration - (hours * 3600 + minutes * 60);

                        String textMinutes;
                        String textSeconds;

                        if (minutes < 10) {
                            textMinutes = String.format(Locale.US, "0%d", minutes);
                        } else {
                            textMinutes = String.valueOf(minutes);
                        }

                        if (seconds < 10) {
                            textSeconds = String.format(Locale.US, "0%d", seconds);
                        } else {
                            textSeconds = String.valueOf(seconds);
                        }

                        if (hours == 0) {
                            txtDuration.setText(textMinutes + ":" + textSeconds);
                        } else {
                            txtDuration.setText("0" + hours + ":" + textMinutes + ":" + textSeconds);
                        }

                        // Toggling every tick makes the recording indicator blink with a
                        // one-second period.
                        if (imgAnim.getVisibility() != View.VISIBLE) {
                            imgAnim.setVisibility(View.VISIBLE);
                        } else {
                            imgAnim.setVisibility(View.GONE);
                        }
                    }
                });

            }
        };


        // The first tick fires after one second, so the label first reads 00:01 one second after
        // recording starts.
        timer.schedule(tTask, 1000, 1000);
    }

    /**
     * Does nothing unless a task is running; otherwise it hides the label and indicator and resets
     * the count.
     */
    void stopTimer() {
        if (tTask != null) {
            duration = 0;
            txtDuration.setVisibility(View.GONE);
            imgAnim.setVisibility(View.GONE);
            tTask.cancel();
            tTask = null;
        }
    }

    /**
     * The file currently being recorded; set when recording starts and used again when it stops to
     * register the video.
     */
    File recordFile;

    /**
     * A toggle: when not recording it starts writing a new .mp4, and when recording it stops and
     * registers the file. Both paths require storage and audio permission.
     */
    private void record() {
        if (checkPermissionsForRecord()) {
            if (mIsRecording) {
                mIsRecording = false;
                mMovieWriter.stopRecording();

                FileManager.getInstance().addVideo(recordFile);

                // Refreshes the thumbnail again one second later, giving the saved video time to
                // appear; the immediate call just below also plays the flash.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        displayImage(false);
                    }
                }, 1000);
                displayImage(true);

                stopTimer();

                btnRefresh.setVisibility(View.VISIBLE);
                imgGallery.setEnabled(true);
                btnGreen.setEnabled(true);
                layChangeCameraType.setEnabled(true);
                btnSwitchCamera.setEnabled(true);

                // Inserts a MediaStore row pointing at the file path so other apps can see the
                // video; insertion errors are only logged.
                try {
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.Video.Media.TITLE, getString(R.string.app_name));
                    values.put(MediaStore.Video.Media.DESCRIPTION, getString(R.string.app_name));
                    values.put(MediaStore.Video.Media.DATE_TAKEN, System.currentTimeMillis());

                    // The bucket id is the hash of the lower-cased full path and the bucket name
                    // is the lower-cased file name.
                    values.put(MediaStore.Video.Media.BUCKET_ID, recordFile.toString().toLowerCase(Locale.US).hashCode());
                    values.put(MediaStore.Video.Media.BUCKET_DISPLAY_NAME, recordFile.getName().toLowerCase(Locale.US));
                    values.put("_data", recordFile.getAbsolutePath());


                    ContentResolver cr = getContentResolver();
                    cr.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else {
                // The flag is set first and cleared again if no output file could be made, e.g.
                // when the folder cannot be created.
                mIsRecording = true;
                recordFile = getOutputMediaFile(MEDIA_TYPE_VIDEO);
                if (recordFile == null) {
                    mIsRecording = false;
                    return;
                }
                // Frames are written at the display's pixel size and tagged with the rotation
                // measured at the moment recording starts.
                mMovieWriter.startRecording(recordFile.getAbsolutePath(), screenWidth, screenHeight, screenDegree);

                // Locks the controls that would rebuild the filter group or switch cameras while
                // the current movie writer is in use.
                btnRefresh.setVisibility(View.GONE);
                imgGallery.setEnabled(false);
                btnGreen.setEnabled(false);
                layChangeCameraType.setEnabled(false);
                btnSwitchCamera.setEnabled(false);


                startTimer();
            }
        }
    }

    /**
     * Saves the filtered preview frame under a timestamp name such as 20240101_120000.jpg, rotated
     * by screenDegree; the listener then registers it.
     */
    private void takePicture() {
        String fileName = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + ".jpg";

        // The listener adds the file to FileManager, refreshes the thumbnail with the flash, and
        // inserts a MediaStore row built the same way as for videos.
        mGPUImageView.saveToPictures(getString(R.string.folder_name), fileName, screenDegree, new GPUImageView.OnPictureSavedListener() {

            @Override
            public void onPictureSaved(File file) {
                FileManager.getInstance().addPhoto(file);
                displayImage(true);

                try {
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.Images.Media.TITLE, getString(R.string.app_name));
                    values.put(MediaStore.Images.Media.DESCRIPTION, getString(R.string.app_name));
                    values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());

                    values.put(MediaStore.Images.Media.BUCKET_ID, file.toString().toLowerCase(Locale.US).hashCode());
                    values.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, file.getName().toLowerCase(Locale.US));
                    values.put("_data", file.getAbsolutePath());


                    ContentResolver cr = getContentResolver();
                    cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
    }

    /**
     * Swaps the shutter for the record button, sets continuous video focus, and slides the
     * indicator to the right end of its track.
     */
    private void changeToVideo() {
        btnCapture.setVisibility(View.INVISIBLE);
        btnRecord.setVisibility(View.VISIBLE);
        mCamera.changeToVideo();
        // Target x is the track width minus the knob width; e.g. a 160 px track and an 80 px knob
        // give x = 80.
        imgPV.animate().x(bgPV.getWidth() - imgPV.getWidth()).setDuration(300).start();
    }

    private void changeToPhoto() {
        btnCapture.setVisibility(View.VISIBLE);
        btnRecord.setVisibility(View.INVISIBLE);
        mCamera.changeToPhoto();
        imgPV.animate().x(0).setDuration(300).start();
    }

    private OrientationEventListener myOrientationEventListener;

    /**
     * Holds the open Camera and its id; every path that opens a new camera releases the old one
     * first.
     */
    private class CameraLoader {

        /**
         * Index into the device's camera list; it survives pause and resume, so the same camera is
         * reopened.
         */
        private int mCurrentCameraId = 0;
        private Camera mCameraInstance;

        public void onResume() {
            setUpCamera(mCurrentCameraId);
        }


        public void onPause() {
            releaseCamera();
        }

        /**
         * Cycles through the cameras by index; with 2 cameras the id goes 0 to 1, then 2 % 2 = 0.
         */
        public void switchCamera() {

            releaseCamera();

            mCurrentCameraId++;
            mCurrentCameraId = mCurrentCameraId % mCameraHelper.getNumberOfCameras();
            setUpCamera(mCurrentCameraId);
        }

        public void refreshCamera() {
            releaseCamera();

            setUpCamera(mCurrentCameraId);
        }

        /**
         * Opens the camera, prefers continuous picture focus, and connects it to the preview with
         * rotation and mirroring that depend on the camera's facing.
         */
        private void setUpCamera(final int id) {
            mCameraInstance = getCameraInstance(id);
            if (mCameraInstance != null) {
                try {
                    Camera.Parameters parameters = mCameraInstance.getParameters();
                    List<String> focusModes = parameters.getSupportedFocusModes();
                    // Modes the device does not list are left unchanged, and a failure to apply
                    // them is only logged so the preview is still connected.
                    if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                        parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                    }
                    mCameraInstance.setParameters(parameters);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                int orientation = mCameraHelper.getCameraDisplayOrientation(MainActivity.this, mCurrentCameraId);
                CameraHelper.CameraInfo2 cameraInfo = new CameraHelper.CameraInfo2();
                mCameraHelper.getCameraInfo(mCurrentCameraId, cameraInfo);

                // Front camera frames are mirrored horizontally so the preview behaves like a
                // mirror.
                boolean flipHorizontal = cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
                mGPUImageView.getGPUImage().setUpCamera(mCameraInstance, orientation, flipHorizontal, false);
            }
        }

        /**
         * Returns null when opening fails; callers check for null before using the result.
         */
        private Camera getCameraInstance(final int id) {
            Camera c = null;
            try {
                c = mCameraHelper.openCamera(id);

            } catch (Exception e) {
                e.printStackTrace();
            }
            return c;
        }

        /**
         * The preview callback is cleared before release, and the field is nulled so the null
         * checks elsewhere see that the camera is gone.
         */
        public void releaseCamera() {
            if (mCameraInstance != null) {
                mCameraInstance.setPreviewCallback(null);
                mCameraInstance.release();
                mCameraInstance = null;
            }
        }

        /**
         * Opens the camera if none is held, then applies continuous video focus and clears focus
         * areas when the device supports them.
         */
        void changeToVideo() {
            if (mCameraInstance == null) {
                mCameraInstance = getCameraInstance(mCurrentCameraId);
            }

            if (mCameraInstance != null) {
                try {
                    Camera.Parameters parameters = mCameraInstance.getParameters();
                    List<String> focusModes = parameters.getSupportedFocusModes();
                    if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                        parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
                    }

                    // Focus areas are touched only when the device reports at least one, and
                    // passing null resets them to the driver default.
                    if (parameters.getMaxNumFocusAreas() > 0) {
                        parameters.setFocusAreas(null);
                    }

                    mCameraInstance.setParameters(parameters);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }

        /**
         * Same steps as changeToVideo, but with continuous picture focus.
         */
        void changeToPhoto() {

            if (mCameraInstance == null) {
                mCameraInstance = getCameraInstance(mCurrentCameraId);
            }


            if (mCameraInstance != null) {
                try {
                    Camera.Parameters parameters = mCameraInstance.getParameters();
                    List<String> focusModes = parameters.getSupportedFocusModes();
                    if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                        parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                    }

                    if (parameters.getMaxNumFocusAreas() > 0) {
                        parameters.setFocusAreas(null);
                    }

                    mCameraInstance.setParameters(parameters);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Builds a timestamped path in the app's folder under the public Pictures directory, creating
     * the folder when needed; it returns null if that fails or the type is unknown.
     */
    private File getOutputMediaFile(int type) {
        File mediaFile = null;
        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), getString(R.string.folder_name));

        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdirs()) {
                Log.d("MyCameraApp", "failed to create directory");
                return null;
            }
        }

        // The name has one-second resolution, e.g. 20240101_120000.mp4.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());

        if (type == MEDIA_TYPE_IMAGE) {
            mediaFile = new File(mediaStorageDir.getPath() + File.separator + timeStamp + ".jpg");
        } else if (type == MEDIA_TYPE_VIDEO) {
            mediaFile = new File(mediaStorageDir.getPath() + File.separator + timeStamp + ".mp4");
        }
        return mediaFile;

    }

    /**
     * The exposure bar drives mFilterAdjuster, and any other bar drives the saturation adjuster.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (seekBar.getId() == R.id.seekBarExposure) {
            // The adjusters are null until the first filter group exists, such as when onCreate
            // sets the initial bar positions.
            if (mFilterAdjuster != null) {
                mFilterAdjuster.adjust(progress);
            }
        } else {
            if (mFilterAdjusterColor != null) {
                mFilterAdjusterColor.adjust(progress);
            }
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    /**
     * Minimum gap of 60 s between shown interstitials, measured from lastAdShown.
     */
    private static final long AdInterval = 60 * 1000;
    private long lastAdShown;
    private InterstitialAd mInterstitialAd;

    /**
     * Creates the interstitial, loads the next one after each close, retries failed loads after 10
     * s, and starts the first load.
     */
    private void initAdMob() {
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(getString(R.string.ad_unit_id));

        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                // Load the next interstitial.


                loadAds();
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();

            }

            @Override
            public void onAdFailedToLoad(int i) {
                // Retries ten seconds after a failure; loadAds skips the call if a load is already
                // running or an ad is waiting.
                super.onAdFailedToLoad(i);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        loadAds();
                    }
                }, 10000);
            }
        });


        loadAds();

    }

    /**
     * Shows a loaded ad only when not recording, an activity is visible, and over 60 s have
     * passed; e.g. an ad at 0 s blocks another until after 60 s. Otherwise it starts loading one.
     */
    private void showInterstitial() {
        if (!mIsRecording && NVApplication.isAnyActivityVisible()) {
            if (mInterstitialAd != null && mInterstitialAd.isLoaded() && System.currentTimeMillis() - lastAdShown > AdInterval) {
                lastAdShown = System.currentTimeMillis();
                mInterstitialAd.show();
            } else {
                if (NVApplication.isAnyActivityVisible()) {
                    loadAds();
                }
            }
        }
    }

    /**
     * Starts a request only when none is running and no ad is waiting, so repeated calls do not
     * stack requests.
     */
    private void loadAds() {
        if (mInterstitialAd != null && !mInterstitialAd.isLoading() && !mInterstitialAd.isLoaded()) {
            AdRequest adRequest = new AdRequest.Builder().build();
            mInterstitialAd.loadAd(adRequest);
        }
    }

    /**
     * Request code 100 sends the result to the capture branch of onRequestPermissionsResult.
     */
    private boolean checkPermissionsForCapture() {
        int result = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (result != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 100);
            return false;
        }


        return true;
    }

    /**
     * Needs both storage and audio; if either is missing both are requested with code 200, which
     * leads to the record branch.
     */
    private boolean checkPermissionsForRecord() {

        int result = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int result2 = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO);


        if (result != PackageManager.PERMISSION_GRANTED ||
                result2 != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO},
                    200);
            return false;
        } else {
            return true;
        }
    }

    /**
     * Any denial makes ok false; an empty result array, as when the request is cancelled, leaves
     * it true and the action is retried.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        boolean ok = true;

        for (int status : grantResults) {
            if (status != PackageManager.PERMISSION_GRANTED) {
                ok = false;
            }
        }


        switch (requestCode) {

            case 100:

                if (ok) {
                    // The retry is delayed one second and skipped if the preview view is gone;
                    // capture() checks the permission again before it saves.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (mGPUImageView != null) {
                                capture();
                            }
                        }
                    }, 1000);

                } else {
                    // On denial a panel explains why the permission is needed; btnTurnOn_Click can
                    // then open the app's settings page.
                    txtInfo.setText(getString(R.string.capture_permission));
                    layInfo.setVisibility(View.VISIBLE);
                }
                break;
            case 200:

                if (ok) {

                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (mGPUImageView != null) {
                                record();
                            }
                        }
                    }, 1000);

                } else {
                    txtInfo.setText(getString(R.string.record_permission));
                    layInfo.setVisibility(View.VISIBLE);
                }
                break;
        }
    }

    private View layInfo;
    private TextView txtInfo;

    /**
     * Hides the info panel and opens this app's system settings page, where the denied permissions
     * can be granted by hand.
     */
    public void btnTurnOn_Click(View view) {
        layInfo.setVisibility(View.GONE);
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", getPackageName(), null);
        intent.setData(uri);
        startActivity(intent);
    }

    /**
     * Back first closes the permission info panel if it is showing; only when it is hidden does
     * the normal back handling run.
     */
    @Override
    public void onBackPressed() {
        if (layInfo.getVisibility() == View.VISIBLE) {
            layInfo.setVisibility(View.GONE);
        } else {
            super.onBackPressed();
        }

    }
}

/*
 * Checks two helpers from the utils package under Robolectric. The first is FilterAdjuster, which
 * turns a 0 to 100 bar position into a GPUImage filter value. The second is
 * CameraHelper.getCameraDisplayOrientation, tried for a back and a front camera as the default
 * display rotates. The camera test registers its cameras with ShadowCamera before building the
 * activity, and it changes rotation between assertions, so each assertion depends on the rotation
 * set just before it.
 */
package com.dornenex.nightmodecam.utils;

import android.app.Activity;
import android.hardware.Camera;
import android.view.Surface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDisplay;

import jp.co.cyberagent.android.gpuimage.GPUImageExposureFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageSaturationFilter;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void adjusterMapsBarEndsOntoFilterRanges() {
        // Exposure is checked only at the two ends, so any mapping of 0..100 onto 0..10 would
        // pass.
        GPUImageExposureFilter exposure = new GPUImageExposureFilter(0.0f);
        GPUImageFilterTools.FilterAdjuster exposureAdjuster = new GPUImageFilterTools.FilterAdjuster(exposure);
        exposureAdjuster.adjust(0);
        assertEquals(0.0f, exposure.getExposure(), 0.001f);
        exposureAdjuster.adjust(100);
        assertEquals(10.0f, exposure.getExposure(), 0.001f);

        GPUImageSaturationFilter saturation = new GPUImageSaturationFilter(1.0f);
        GPUImageFilterTools.FilterAdjuster saturationAdjuster = new GPUImageFilterTools.FilterAdjuster(saturation);
        // Saturation is also checked at 50, which pins the middle: 0, 50 and 100 give 0, 1 and 2,
        // in line with a straight map of position / 50.
        saturationAdjuster.adjust(0);
        assertEquals(0.0f, saturation.getSaturation(), 0.001f);
        saturationAdjuster.adjust(50);
        assertEquals(1.0f, saturation.getSaturation(), 0.001f);
        saturationAdjuster.adjust(100);
        assertEquals(2.0f, saturation.getSaturation(), 0.001f);
    }

    @Test
    public void previewRotationFollowsDisplayAndMirrorsFrontCamera() {
        // Cleared first so that ids 0 and 1 are exactly the two cameras added here.
        ShadowCamera.clearCameraInfo();
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 270;
        ShadowCamera.addCameraInfo(1, front);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CameraHelper helper = new CameraHelper(activity);

        // At rotation 0 the back camera keeps its own 90, and the front value agrees with the
        // mirrored form 360 − (270 + 0) mod 360 = 90.
        assertEquals(90, helper.getCameraDisplayOrientation(activity, 0));
        assertEquals(90, helper.getCameraDisplayOrientation(activity, 1));
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        // At ROTATION_90 the expected values agree with (90 − 90) mod 360 = 0 for the back camera
        // and (360 − (270 + 90) mod 360) mod 360 = 0 for the front one.
        assertEquals(0, helper.getCameraDisplayOrientation(activity, 0));
        assertEquals(0, helper.getCameraDisplayOrientation(activity, 1));
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_270);
        // At ROTATION_270: back (90 − 270 + 360) mod 360 = 180; front 360 − (270 + 270) mod 360 =
        // 360 − 180 = 180.
        assertEquals(180, helper.getCameraDisplayOrientation(activity, 0));
        assertEquals(180, helper.getCameraDisplayOrientation(activity, 1));
    }
}

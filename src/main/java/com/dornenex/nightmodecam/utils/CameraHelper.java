/*
 * Wraps the static API of android.hardware.Camera: it counts and opens cameras by id, tests
 * whether any camera faces a given way, and copies a camera's facing and mounting angle into
 * CameraInfo2. getCameraDisplayOrientation combines that mounting angle with the display's current
 * rotation to give the angle for the preview.
 */
package com.dornenex.nightmodecam.utils;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.view.Surface;

/**
 * Finds, opens and describes the device cameras.
 */
public class CameraHelper {

    public CameraHelper(final Context context) {
    }

    public int getNumberOfCameras() {
        return Camera.getNumberOfCameras();
    }

    public Camera openCamera(final int id) {
        // Camera.open throws a RuntimeException when the camera is in use or cannot be connected,
        // and this passes it on to the caller.
        return Camera.open(id);
    }

    public boolean hasFrontCamera() {
        return hasCamera(Camera.CameraInfo.CAMERA_FACING_FRONT);
    }

    public boolean hasBackCamera() {
        return hasCamera(Camera.CameraInfo.CAMERA_FACING_BACK);
    }

    private boolean hasCamera(final int facing) {
        CameraInfo2 info = new CameraInfo2();
        // Camera ids run from 0 to the count minus 1. One info object serves every id, since
        // getCameraInfo overwrites both of its fields.
        for (int id = 0; id < getNumberOfCameras(); id++) {
            getCameraInfo(id, info);
            if (info.facing == facing) {
                return true;
            }
        }
        return false;
    }

    public void getCameraInfo(final int cameraId, final CameraInfo2 cameraInfo) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        cameraInfo.facing = info.facing;
        cameraInfo.orientation = info.orientation;
    }

    /**
     * The preview rotation for the current display rotation and the camera's mounting angle. The
     * front camera's image is mirrored, so its angle is turned the other way. For example, a back
     * camera mounted at 90 with the display at 0 gives 90, a front camera at 270 gives 90 too.
     */
    public int getCameraDisplayOrientation(final Activity activity, final int cameraId) {
        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        // ROTATION_0 and any other value keep 0.
        int degrees = 0;
        switch (rotation) {
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }

        CameraInfo2 info = new CameraInfo2();
        getCameraInfo(cameraId, info);
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // Another case: display at 90 and front camera at 270 gives (360 - 360 % 360) % 360 =
            // 0. The outer % 360 turns 360 into 0 whenever the sum is a multiple of 360.
            return (360 - (info.orientation + degrees) % 360) % 360;
        } else {
            // Adding 360 keeps the result non-negative. For example, a back camera at 90 with the
            // display at 180 gives (90 - 180 + 360) % 360 = 270.
            return (info.orientation - degrees + 360) % 360;
        }
    }

    /**
     * Holder that getCameraInfo fills, so callers need not handle Camera.CameraInfo. facing holds
     * Camera.CameraInfo's constants and orientation holds degrees.
     */
    public static class CameraInfo2 {
        public int facing;
        public int orientation;
    }
}

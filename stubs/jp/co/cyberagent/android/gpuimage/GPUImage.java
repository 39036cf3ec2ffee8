/*
 * Stand-in for the GPUImage renderer's camera binding. No GL: it keeps the camera and starts its
 * preview.
 */
package jp.co.cyberagent.android.gpuimage;

import android.hardware.Camera;

public class GPUImage {
    private Camera mCamera;

    /**
     * Ignores degrees and both flips, which the library uses to orient the preview.
     */
    public void setUpCamera(final Camera camera, final int degrees, final boolean flipHorizontal,
                            final boolean flipVertical) {
        mCamera = camera;
        camera.startPreview();
    }

    public Camera getCamera() {
        return mCamera;
    }
}

/*
 * Stand-in for the GPUImage renderer's saturation filter: keeps its saturation.
 */
package jp.co.cyberagent.android.gpuimage;

public class GPUImageSaturationFilter extends GPUImageFilter {
    private float mSaturation;

    public GPUImageSaturationFilter(final float saturation) {
        mSaturation = saturation;
    }

    /**
     * Only stored; the library also passes it to its shader.
     */
    public void setSaturation(final float saturation) {
        mSaturation = saturation;
    }

    public float getSaturation() {
        return mSaturation;
    }
}

/*
 * Stand-in for the GPUImage renderer's exposure filter: keeps its exposure.
 */
package jp.co.cyberagent.android.gpuimage;

public class GPUImageExposureFilter extends GPUImageFilter {
    private float mExposure;

    public GPUImageExposureFilter(final float exposure) {
        mExposure = exposure;
    }

    /**
     * Only stored; the library also passes it to its shader.
     */
    public void setExposure(final float exposure) {
        mExposure = exposure;
    }

    public float getExposure() {
        return mExposure;
    }
}

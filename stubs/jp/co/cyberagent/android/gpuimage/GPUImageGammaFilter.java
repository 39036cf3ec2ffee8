/*
 * Stand-in for the GPUImage renderer's gamma filter: keeps its gamma.
 */
package jp.co.cyberagent.android.gpuimage;

public class GPUImageGammaFilter extends GPUImageFilter {
    private final float mGamma;

    public GPUImageGammaFilter(final float gamma) {
        // Only stored; the library passes gamma to its shader.
        mGamma = gamma;
    }
}

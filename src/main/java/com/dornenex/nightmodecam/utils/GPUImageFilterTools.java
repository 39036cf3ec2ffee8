/*
 * Maps a seek bar's position onto the single parameter of a GPUImage exposure or saturation
 * filter. It interpolates linearly between a fixed minimum and maximum for each filter type.
 */
package com.dornenex.nightmodecam.utils;

import jp.co.cyberagent.android.gpuimage.GPUImageExposureFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageSaturationFilter;

/**
 * Only a container for the nested adjuster.
 */
public class GPUImageFilterTools {

    /**
     * Turns a bar's 0..100 into the value of the filter it drives. Filters other than exposure
     * and saturation are left alone.
     */
    public static class FilterAdjuster {
        private final GPUImageFilter mFilter;

        public FilterAdjuster(final GPUImageFilter filter) {
            mFilter = filter;
        }

        public void adjust(final int percentage) {
            if (mFilter instanceof GPUImageExposureFilter) {
                // 0 gives 0.0, the value the chain is built with, rising evenly to 10.0.
                ((GPUImageExposureFilter) mFilter).setExposure(range(percentage, 0.0f, 10.0f));
            } else if (mFilter instanceof GPUImageSaturationFilter) {
                // 50, where the bar starts, gives 1.0, the value the chain is built with.
                ((GPUImageSaturationFilter) mFilter).setSaturation(range(percentage, 0.0f, 2.0f));
            }
        }

        /**
         * Linear. At 30 for exposure, 10.0 × 30 / 100 + 0.0 = 3.0; at 75 for saturation, 2.0 × 75
         * / 100 + 0.0 = 1.5. Percentages outside 0 to 100 are not clamped and extrapolate.
         */
        private float range(final int percentage, final float start, final float end) {
            return (end - start) * percentage / 100.0f + start;
        }
    }
}

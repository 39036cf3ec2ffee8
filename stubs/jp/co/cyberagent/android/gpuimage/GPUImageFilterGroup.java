/*
 * Stand-in for the GPUImage renderer's filter group: keeps its filters in order.
 */
package jp.co.cyberagent.android.gpuimage;

import java.util.List;

public class GPUImageFilterGroup extends GPUImageFilter {
    private final List<GPUImageFilter> mFilters;

    public GPUImageFilterGroup(final List<GPUImageFilter> filters) {
        // A null list stays null here; the library substitutes an empty list.
        mFilters = filters;
    }

    public List<GPUImageFilter> getFilters() {
        return mFilters;
    }
}

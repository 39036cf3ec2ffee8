/*
 * RecyclerView decoration that sets each child's offsets from its adapter position alone. The
 * column is the position modulo spanCount, and a position below spanCount marks the first row. The
 * column arithmetic holds for items that each span one column.
 */
package com.dornenex.nightmodecam.utils;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Spaces a grid so that every column keeps the same width: spacing px between columns and rows,
 * and around the outer edges only with includeEdge.
 */
public class GridSpacingItemDecoration extends RecyclerView.ItemDecoration {
    private final int spanCount;
    private final int spacing;
    private final boolean includeEdge;

    public GridSpacingItemDecoration(int spanCount, int spacing, boolean includeEdge) {
        this.spanCount = spanCount;
        this.spacing = spacing;
        this.includeEdge = includeEdge;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        int column = position % spanCount;

        // Each column gives up the same total of left + right, so the cells stay equal. For
        // example, 3 columns and 10 px without edges give 0|7, 3|4, 6|0 px.
        if (includeEdge) {
            // With edges, 3 columns and 10 px give left|right of 10|3, 7|6 and 4|10. The gaps
            // between cells are 3 + 7 = 10 and 6 + 4 = 10, with 10 at both outer edges.
            outRect.left = spacing - column * spacing / spanCount;
            outRect.right = (column + 1) * spacing / spanCount;
            // Only the first row gets a top offset here, while every row gets a bottom one, so
            // rows stay spacing apart and the grid is framed by spacing above and below.
            if (position < spanCount) {
                outRect.top = spacing;
            }
            outRect.bottom = spacing;
        } else {
            outRect.left = column * spacing / spanCount;
            outRect.right = spacing - (column + 1) * spacing / spanCount;
            // Without edges the space goes above every row but the first, so nothing sits at the
            // top or bottom of the grid.
            if (position >= spanCount) {
                outRect.top = spacing;
            }
        }
    }
}

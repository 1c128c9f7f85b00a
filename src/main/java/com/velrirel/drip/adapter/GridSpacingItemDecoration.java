/*
 * Computes per-item offsets for an evenly spaced grid. The adapter position minus the header count
 * gives the cell index, and its column is that index mod spanCount. Left and right offsets are
 * split so the two sides of each inner gap add up to the full spacing.
 */
package com.velrirel.drip.adapter;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Even gaps between the cells of a grid of spanCount columns. With includeEdge the outer edges get
 * the gap too. The first headerNum items are headers and get no gaps.
 */
public class GridSpacingItemDecoration extends RecyclerView.ItemDecoration {

    private final int mSpanCount;
    private final int mSpacing;
    private final boolean mIncludeEdge;
    private final int mHeaderNum;

    public GridSpacingItemDecoration(int spanCount, int spacing, boolean includeEdge, int headerNum) {
        this.mSpanCount = spanCount;
        this.mSpacing = spacing;
        this.mIncludeEdge = includeEdge;
        this.mHeaderNum = headerNum;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Header positions come out negative and get no offset at all.
        int position = parent.getChildAdapterPosition(view) - mHeaderNum;
        if (position < 0) {
            outRect.set(0, 0, 0, 0);
            return;
        }
        int column = position % mSpanCount;
        if (mIncludeEdge) {
            // With spacing 12 and 3 columns, columns 0, 1 and 2 get left/right of 12/4, 8/8 and
            // 4/12. Every gap, outer edges included, is then 12 wide.
            outRect.left = mSpacing - column * mSpacing / mSpanCount;
            outRect.right = (column + 1) * mSpacing / mSpanCount;
            if (position < mSpanCount) {
                outRect.top = mSpacing;
            }
            outRect.bottom = mSpacing;
        } else {
            // Without edges, spacing 12 over 3 columns gives 0/8, 4/4 and 8/0. The outer edges
            // stay flush and inner gaps are 8+4=12.
            outRect.left = column * mSpacing / mSpanCount;
            outRect.right = mSpacing - (column + 1) * mSpacing / mSpanCount;
            // The first row gets no top offset, so spacing appears only between rows.
            if (position >= mSpanCount) {
                outRect.top = mSpacing;
            }
        }
    }
}

package com.velrirel.drip.adapter;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearSnapHelper;
import android.support.v7.widget.OrientationHelper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SnapHelper;
import android.view.View;

/**
 * Snaps a horizontal list of cards so that the nearest card lines up with the list's start.
 */
public class StartSnapHelper extends LinearSnapHelper {

    /** A card bound again still holds the helper of its last bind: that one lets go first. */
    @Override
    public void attachToRecyclerView(@Nullable RecyclerView recyclerView) {
        if (recyclerView != null && recyclerView.getOnFlingListener() instanceof SnapHelper) {
            ((SnapHelper) recyclerView.getOnFlingListener()).attachToRecyclerView(null);
        }
        super.attachToRecyclerView(recyclerView);
    }

    @Override
    public int[] calculateDistanceToFinalSnap(@NonNull RecyclerView.LayoutManager layoutManager,
                                              @NonNull View targetView) {
        int[] distance = new int[2];
        if (layoutManager.canScrollHorizontally()) {
            OrientationHelper helper = OrientationHelper.createHorizontalHelper(layoutManager);
            distance[0] = helper.getDecoratedStart(targetView) - helper.getStartAfterPadding();
        }
        return distance;
    }
}

/*
 * Keeps a view clear of Snackbars in a CoordinatorLayout by moving it upward. CoordinatorLayout
 * uses layoutDependsOn to find which siblings matter, then calls onDependentViewChanged whenever a
 * Snackbar layout moves. That call works out the needed offset from every overlapping Snackbar and
 * either animates the view to it or sets it directly.
 */
package com.jalrafen.audiobible.widget;

import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;
import androidx.interpolator.view.animation.FastOutSlowInInterpolator;

import com.google.android.material.snackbar.Snackbar;

import java.util.List;

/**
 * The {@link CoordinatorLayout.Behavior} for a view to detect a Snackbar there and move the view up and down
 * when snackbar is shown.
 * @param <V> A view to be dynamically transitioned upwards/downwards when snackbar is shown/hidden.
 */
public class SnackbarAwareBehavior<V extends View> extends CoordinatorLayout.Behavior<V> {

    private static final boolean SNACKBAR_BEHAVIOR_ENABLED = true;
    /**
     * Last translation applied to the child; it starts at 0 and lets unchanged targets skip all
     * work.
     */
    private float mTranslationY;

    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, View child, View dependency) {
        return SNACKBAR_BEHAVIOR_ENABLED && dependency instanceof Snackbar.SnackbarLayout;
    }

    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, View child, View dependency) {
        if (dependency instanceof Snackbar.SnackbarLayout) {
            this.updateViewTranslationForSnackbar(parent, child, dependency);
        }
        return false;
    }

    private void updateViewTranslationForSnackbar(CoordinatorLayout parent, final View child, View dependency) {
        final float targetTransY = getViewTranslationYForSnackbar(parent, child);
        if (targetTransY != mTranslationY) {
            ViewCompat.animate(child).cancel();
            // A difference equal to the Snackbar's full height means it appeared or went away in
            // one step, so only that case animates (current 0, target -144, height 144). Smaller
            // steps, such as while the Snackbar slides, are set directly so the view tracks it.
            if (Math.abs(targetTransY - mTranslationY) == (float) dependency.getHeight()) {

                ViewCompat.animate(child)
                        .translationY(targetTransY)
                        .setInterpolator(new FastOutSlowInInterpolator())
                        .setListener(null);

            } else {
                child.setTranslationY(targetTransY);
            }

            mTranslationY = targetTransY;
        }
    }

    private float getViewTranslationYForSnackbar(CoordinatorLayout parent, View view) {

        float minOffset = 0.0F;
        List<View> childrenList = parent.getDependencies(view);
        int childrenCount = childrenList.size();

        for(int i = 0; i < childrenCount; ++i) {
            View childView = childrenList.get(i);

            // only snackbars overlapping the view shift it
            if (childView instanceof Snackbar.SnackbarLayout && parent.doViewsOverlap(view, childView)) {
                // Snackbar of height 144 at translation 0 gives -144, half slid in at 72 gives
                // -72; Math.min keeps the largest upward shift, and starting from 0 means no
                // overlap returns 0.
                minOffset = Math.min(minOffset, childView.getTranslationY() - (float) childView.getHeight());
            }
        }

        return minOffset;
    }
}

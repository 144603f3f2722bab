package com.torbetec.android.basis.peak.util;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewGroup;

public class AnimatorUtil {

    /**
     * Animates the view's height from its current height to 0 (collapse) or from 0 to its current
     * height. The caller sets the duration and starts it. After the end the original layout height
     * is put back on the next frame, so a recycled view shows at full size again.
     */
    public static Animator createHeightAnimator(final View view, boolean collapse) {
        final ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        final int originalLayoutHeight = layoutParams.height;
        final int height = view.getHeight();

        ValueAnimator animator = collapse ? ValueAnimator.ofInt(height, 0) : ValueAnimator.ofInt(0, height);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                layoutParams.height = (Integer) animation.getAnimatedValue();
                view.setLayoutParams(layoutParams);
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                view.post(new Runnable() {
                    @Override
                    public void run() {
                        layoutParams.height = originalLayoutHeight;
                        view.setLayoutParams(layoutParams);
                    }
                });
            }
        });
        return animator;
    }
}

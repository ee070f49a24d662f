/*
 * Animates the scale of a TextView across a scene change. It records scaleX at the start and end,
 * and when the two differ it returns an animator that sets both scaleX and scaleY to each
 * interpolated value. Views that are not TextViews record nothing and get no animator.
 */
package com.google.android.material.internal;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.transition.Transition;
import androidx.transition.TransitionValues;

import java.util.Map;

public class e extends Transition {

    // Records the text view's horizontal scale
    private void captureValues(TransitionValues transitionValues) {
        View view = transitionValues.view;
        if ((view instanceof TextView)) {
            TextView textView = (TextView) view;
            // This key must match the one createAnimator reads.
            transitionValues.values.put("android:textscale:scale", Float.valueOf(textView.getScaleX()));
        }
    }

    @Override
    public void captureStartValues(TransitionValues transitionValues) {
        captureValues(transitionValues);
    }

    @Override
    public void captureEndValues(TransitionValues transitionValues) {
        captureValues(transitionValues);
    }

    @Override
    public Animator createAnimator(ViewGroup sceneRoot, TransitionValues startValues, TransitionValues endValues) {
        if ((startValues != null) && (endValues != null))
            if (((startValues.view instanceof TextView)) && ((endValues.view instanceof TextView))) {
                TextView textView = (TextView) endValues.view;
                Map map1 = startValues.values;
                Map map2 = endValues.values;
                // A missing recorded value counts as 1.0, so a start of 0.8 with no end value
                // animates from 0.8 to 1.0.
                float endScale = 1.0F;
                float startScale = 1.0F;
                if (map1.get("android:textscale:scale") != null)
                    startScale = (Float) map1.get("android:textscale:scale");
                if (map2.get("android:textscale:scale") != null)
                    endScale = (Float) map2.get("android:textscale:scale");
                // Equal scales give no animator, so the transition leaves this view alone.
                if (startScale == endScale)
                    return null;
                ValueAnimator valueAnimator = ValueAnimator.ofFloat(new float[]{startScale, endScale});
                valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        float f = ((Float) animation.getAnimatedValue()).floatValue();
                        // Only scaleX was captured, but both axes get the same value, so the text
                        // scales evenly.
                        textView.setScaleX(f);
                        textView.setScaleY(f);
                    }
                });
                return valueAnimator;
            }
        return null;
    }
}

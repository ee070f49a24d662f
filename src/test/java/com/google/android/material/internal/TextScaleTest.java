package com.google.android.material.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.animation.ValueAnimator;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.transition.TransitionValues;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The text-scale transition (e) animates a TextView's scale from the recorded start value to the end value. */
@RunWith(RobolectricTestRunner.class)
public class TextScaleTest {
    private final e transition = new e();

    private TransitionValues captured(View view, float scale, boolean start) {
        view.setScaleX(scale);
        TransitionValues values = new TransitionValues(view);
        if (start) {
            transition.captureStartValues(values);
        } else {
            transition.captureEndValues(values);
        }
        return values;
    }

    @Test
    public void animatesBothScalesFromTheStartToTheEndValue() {
        TextView text = new TextView(RuntimeEnvironment.getApplication());
        TransitionValues start = captured(text, 1.5f, true);
        TransitionValues end = captured(text, 0.5f, false);
        assertEquals(1.5f, start.values.get("android:textscale:scale"));

        ValueAnimator animator = (ValueAnimator) transition.createAnimator(new FrameLayout(text.getContext()), start, end);
        animator.setCurrentFraction(0f);
        assertEquals(1.5f, text.getScaleX(), 0f);
        assertEquals(1.5f, text.getScaleY(), 0f);
        animator.setCurrentFraction(1f);
        assertEquals(0.5f, text.getScaleX(), 0f);
        assertEquals(0.5f, text.getScaleY(), 0f);
    }

    @Test
    public void noAnimatorForEqualScalesOrAViewThatIsNotText() {
        TextView text = new TextView(RuntimeEnvironment.getApplication());
        FrameLayout root = new FrameLayout(text.getContext());
        assertNull(transition.createAnimator(root, captured(text, 2f, true), captured(text, 2f, false)));
        View plain = new View(text.getContext());
        assertNull(transition.createAnimator(root, captured(plain, 1f, true), captured(plain, 2f, false)));
    }
}

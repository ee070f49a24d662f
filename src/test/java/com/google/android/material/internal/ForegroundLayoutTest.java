package com.google.android.material.internal;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.ContextThemeWrapper;
import android.view.View;

import com.dortalor.spincasttv.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The foreground layout (c_2) draws its foreground over the whole view or inside the padding, placed by gravity. */
@RunWith(RobolectricTestRunner.class)
public class ForegroundLayoutTest {

    private static c_2 layout(String insidePadding) {
        Robolectric.AttributeSetBuilder attrs = Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.foreground, "@drawable/nav_watch")
                .addAttribute(android.R.attr.foregroundGravity, "bottom|right");
        if (insidePadding != null) {
            attrs.addAttribute(R.attr.foregroundInsidePadding, insidePadding);
        }
        c_2 layout = new c_2(new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme), attrs.build());
        layout.setPadding(10, 10, 10, 10);
        return layout;
    }

    private static Rect drawnAt(c_2 layout, int width, int height) {
        layout.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        layout.layout(0, 0, width, height);
        layout.draw(new Canvas(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)));
        return layout.getForeground().getBounds();
    }

    @Test
    public void foregroundCoversTheWholeViewByDefaultAndFollowsASizeChange() {
        c_2 layout = layout(null);
        assertEquals(new Rect(76, 36, 100, 60), drawnAt(layout, 100, 60));
        assertEquals(new Rect(176, 76, 200, 100), drawnAt(layout, 200, 100));
    }

    @Test
    public void foregroundStaysInsideThePaddingWhenNotInsidePadding() {
        assertEquals(new Rect(66, 26, 90, 50), drawnAt(layout("false"), 100, 60));
    }
}

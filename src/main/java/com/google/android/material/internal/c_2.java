package com.google.android.material.internal;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;

import androidx.appcompat.widget.LinearLayoutCompat;

import com.google.android.material.R;

/**
 * Draws one foreground drawable q over the view's content; its bounds are recomputed only inside
 * draw, and only while v is set.
 */
public class c_2 extends LinearLayoutCompat {
    // Foreground drawable
    private Drawable q;
    // Area the foreground is placed in
    private final Rect r_2 = new Rect();
    // Resulting foreground bounds
    private final Rect s = new Rect();
    // Foreground gravity
    private int t = 119;
    // Whether the foreground also covers the padding
    protected boolean u = true;
    // Whether the foreground bounds need to be recomputed
    boolean v = false;

    public c_2(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public c_2(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Gravity read from attributes skips setForegroundGravity, so no START or TOP default is
        // added to it here.
        TypedArray attributes = ThemeEnforcement.obtainStyledAttributes(context, attrs, R.styleable.ForegroundLinearLayout, defStyleAttr, 0);
        this.t = attributes.getInt(R.styleable.ForegroundLinearLayout_android_foregroundGravity, this.t);
        Drawable foreground = attributes.getDrawable(R.styleable.ForegroundLinearLayout_android_foreground);
        if (foreground != null)
            setForeground(foreground);
        // u is read after setForeground, which is harmless because bounds are only worked out at
        // the next draw.
        this.u = attributes.getBoolean(R.styleable.ForegroundLinearLayout_foregroundInsidePadding, true);
        attributes.recycle();
    }

    @Override
    public void draw(Canvas canvas) {
        // The foreground is drawn after super.draw so it sits on top of the content.
        super.draw(canvas);

        Drawable foreground = this.q;
        if (foreground != null) {
            if (this.v) {
                this.v = false;
                Rect rect = this.r_2;
                Rect selfBounds = this.s;
                int w = getRight() - getLeft();
                int h = getBottom() - getTop();
                // With u set the foreground spans the whole view and ignores padding. Otherwise it
                // is inset, e.g. 100x50 with padding 10 on all sides gives (10,10,90,40).
                if (this.u) {
                    rect.set(0, 0, w, h);
                } else {
                    rect.set(getPaddingLeft(), getPaddingTop(), w - getPaddingRight(), h - getPaddingBottom());
                }
                // Gravity.apply uses the drawable's intrinsic size, but the default 119
                // (Gravity.FILL) stretches it to the whole rect anyway.
                Gravity.apply(this.t, foreground.getIntrinsicWidth(), foreground.getIntrinsicHeight(), rect, selfBounds);
                foreground.setBounds(selfBounds);
            }
            foreground.draw(canvas);
        }
    }

    @Override
    @TargetApi(21)
    public void drawableHotspotChanged(float x, float y) {
        super.drawableHotspotChanged(x, y);
        Drawable foreground = this.q;
        if (foreground != null)
            foreground.setHotspot(x, y);
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        Drawable foreground = this.q;
        if ((foreground != null) && (foreground.isStateful()))
            this.q.setState(getDrawableState());
    }

    @Override
    public Drawable getForeground() {
        return this.q;
    }

    @Override
    public int getForegroundGravity() {
        return this.t;
    }

    @Override
    public void jumpDrawablesToCurrentState() {
        super.jumpDrawablesToCurrentState();
        Drawable foreground = this.q;
        if (foreground != null)
            foreground.jumpToCurrentState();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // An unchanged layout keeps a pending request, because v is only ever set here and never
        // cleared.
        boolean needsBounds = changed | this.v;
        this.v = needsBounds;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Any size change invalidates the cached foreground bounds.
        this.v = true;
    }

    @Override
    public void setForeground(Drawable drawable) {
        Drawable foreground = this.q;
        if (foreground != drawable) {
            if (foreground != null) {
                foreground.setCallback(null);
                // The old drawable is detached so it can no longer invalidate this view or
                // schedule work on it.
                unscheduleDrawable(this.q);
            }
            this.q = drawable;
            if (drawable != null) {
                // A foreground needs draw to run even when there is no background. With no
                // foreground the view may skip drawing again.
                setWillNotDraw(false);
                drawable.setCallback(this);
                if (drawable.isStateful())
                    drawable.setState(getDrawableState());
                if (this.t == 119) {
                    Rect padding = new Rect();
                    drawable.getPadding(padding);
                }
            } else {
                setWillNotDraw(true);
            }
            requestLayout();
            invalidate();
        }
    }

    @Override
    public void setForegroundGravity(int gravity) {
        if (this.t != gravity) {
            // Missing horizontal gravity becomes START and missing vertical gravity becomes TOP,
            // e.g. CENTER_VERTICAL becomes CENTER_VERTICAL|START.
            if ((gravity & 0x800007) == 0)
                gravity |= 8388611;
            if ((gravity & 0x70) == 0)
                gravity |= 48;
            this.t = gravity;
            if ((gravity == 119) && (this.q != null)) {
                Rect padding = new Rect();
                this.q.getPadding(padding);
            }
            requestLayout();
        }
    }

    @Override
    protected boolean verifyDrawable(Drawable drawable) {
        // Without this, invalidations coming from q would be ignored by the view.
        return (super.verifyDrawable(drawable)) || (drawable == this.q);
    }
}

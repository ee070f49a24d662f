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
 * Draws one foreground drawable over the view's content; its bounds are recomputed only inside
 * draw, and only while foregroundBoundsChanged is set.
 */
public class c_2 extends LinearLayoutCompat {
    // Foreground drawable
    private Drawable foreground;
    // Area the foreground is placed in
    private final Rect placementBounds = new Rect();
    // Resulting foreground bounds
    private final Rect foregroundBounds = new Rect();
    // Foreground gravity
    private int foregroundGravity = Gravity.FILL;
    // Whether the foreground also covers the padding
    protected boolean foregroundInsidePadding = true;
    // Whether the foreground bounds need to be recomputed
    boolean foregroundBoundsChanged = false;

    public c_2(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public c_2(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Gravity read from attributes skips setForegroundGravity, so no START or TOP default is
        // added to it here.
        TypedArray attributes = ThemeEnforcement.obtainStyledAttributes(context, attrs, R.styleable.ForegroundLinearLayout, defStyleAttr, 0);
        this.foregroundGravity = attributes.getInt(R.styleable.ForegroundLinearLayout_android_foregroundGravity, this.foregroundGravity);
        Drawable foreground = attributes.getDrawable(R.styleable.ForegroundLinearLayout_android_foreground);
        if (foreground != null)
            setForeground(foreground);
        // This is read after setForeground, which is harmless because bounds are only worked out at
        // the next draw.
        this.foregroundInsidePadding = attributes.getBoolean(R.styleable.ForegroundLinearLayout_foregroundInsidePadding, true);
        attributes.recycle();
    }

    @Override
    public void draw(Canvas canvas) {
        // The foreground is drawn after super.draw so it sits on top of the content.
        super.draw(canvas);

        if (foreground != null) {
            if (this.foregroundBoundsChanged) {
                this.foregroundBoundsChanged = false;
                Rect rect = this.placementBounds;
                Rect selfBounds = this.foregroundBounds;
                int w = getRight() - getLeft();
                int h = getBottom() - getTop();
                // With foregroundInsidePadding set the foreground spans the whole view and ignores
                // padding. Otherwise it is inset, e.g. 100x50 with padding 10 on all sides gives
                // (10,10,90,40).
                if (this.foregroundInsidePadding) {
                    rect.set(0, 0, w, h);
                } else {
                    rect.set(getPaddingLeft(), getPaddingTop(), w - getPaddingRight(), h - getPaddingBottom());
                }
                // Gravity.apply uses the drawable's intrinsic size, but the default
                // Gravity.FILL stretches it to the whole rect anyway.
                Gravity.apply(this.foregroundGravity, foreground.getIntrinsicWidth(), foreground.getIntrinsicHeight(), rect, selfBounds);
                foreground.setBounds(selfBounds);
            }
            foreground.draw(canvas);
        }
    }

    @Override
    @TargetApi(21)
    public void drawableHotspotChanged(float x, float y) {
        super.drawableHotspotChanged(x, y);
        if (this.foreground != null)
            this.foreground.setHotspot(x, y);
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        if ((this.foreground != null) && (this.foreground.isStateful()))
            this.foreground.setState(getDrawableState());
    }

    @Override
    public Drawable getForeground() {
        return this.foreground;
    }

    @Override
    public int getForegroundGravity() {
        return this.foregroundGravity;
    }

    @Override
    public void jumpDrawablesToCurrentState() {
        super.jumpDrawablesToCurrentState();
        if (this.foreground != null)
            this.foreground.jumpToCurrentState();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // An unchanged layout keeps a pending request, because foregroundBoundsChanged is only ever
        // set here and never cleared.
        this.foregroundBoundsChanged = changed | this.foregroundBoundsChanged;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Any size change invalidates the cached foreground bounds.
        this.foregroundBoundsChanged = true;
    }

    @Override
    public void setForeground(Drawable drawable) {
        if (this.foreground != drawable) {
            if (this.foreground != null) {
                this.foreground.setCallback(null);
                // The old drawable is detached so it can no longer invalidate this view or
                // schedule work on it.
                unscheduleDrawable(this.foreground);
            }
            this.foreground = drawable;
            if (drawable != null) {
                // A foreground needs draw to run even when there is no background. With no
                // foreground the view may skip drawing again.
                setWillNotDraw(false);
                drawable.setCallback(this);
                if (drawable.isStateful())
                    drawable.setState(getDrawableState());
                if (this.foregroundGravity == Gravity.FILL) {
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
        if (this.foregroundGravity != gravity) {
            // Missing horizontal gravity becomes START and missing vertical gravity becomes TOP,
            // e.g. CENTER_VERTICAL becomes CENTER_VERTICAL|START.
            if ((gravity & Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK) == 0)
                gravity |= Gravity.START;
            if ((gravity & Gravity.VERTICAL_GRAVITY_MASK) == 0)
                gravity |= Gravity.TOP;
            this.foregroundGravity = gravity;
            if ((gravity == Gravity.FILL) && (this.foreground != null)) {
                Rect padding = new Rect();
                this.foreground.getPadding(padding);
            }
            requestLayout();
        }
    }

    @Override
    protected boolean verifyDrawable(Drawable drawable) {
        // Without this, invalidations coming from the foreground would be ignored by the view.
        return (super.verifyDrawable(drawable)) || (drawable == this.foreground);
    }
}

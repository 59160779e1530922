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
 * Layout that draws one foreground drawable over its children, placed by a gravity inside either
 * the full view bounds or the padded area.
 */
public class d extends LinearLayoutCompat {

  private Drawable c;
  private final Rect d_4;
  private final Rect e_3;
  private int f_4;
  protected boolean a;
  boolean b;

  public d(Context context, AttributeSet attributeSet) {
    this(context, attributeSet, 0);
  }

  public d(Context context, AttributeSet attributeSet, int defStyleAttr) {
    super(context, attributeSet, defStyleAttr);
    this.d_4 = new Rect();
    this.e_3 = new Rect();
    this.f_4 = Gravity.FILL;
    this.a = true;
    this.b = false;
    // Gravity is read before the foreground is set, so setForeground already sees the configured
    // gravity rather than the FILL default.
    TypedArray attributeArray = ThemeEnforcement.obtainStyledAttributes(context, attributeSet, R.styleable.ForegroundLinearLayout, defStyleAttr, 0);
    this.f_4 = attributeArray.getInt(R.styleable.ForegroundLinearLayout_android_foregroundGravity, this.f_4);
    Drawable foregroundDrawable = attributeArray.getDrawable(R.styleable.ForegroundLinearLayout_android_foreground);
    if (foregroundDrawable != null) {
      setForeground(foregroundDrawable);
    }
    // Read after setForeground, which is fine because this flag is only used when bounds are
    // recomputed in draw.
    this.a = attributeArray.getBoolean(R.styleable.ForegroundLinearLayout_foregroundInsidePadding, true);
    attributeArray.recycle();
  }

  public void draw(Canvas canvas) {
    Drawable drawable;
    super.draw(canvas);
    // Bounds are recomputed only while b is set by a layout or size change; otherwise the bounds
    // from the last computation are reused.
    if (this.c != null && (drawable = this.c) != null) {
      if (this.b) {
        this.b = false;
        Rect rect = this.d_4;
        Rect rect2 = this.e_3;
        int measuredWidth = getRight() - getLeft();
        int measuredHeight = getBottom() - getTop();
        // With a true (the default), the foreground covers the whole view; with false it is inset
        // by the padding on each side.
        if (this.a) {
          rect.set(0, 0, measuredWidth, measuredHeight);
        } else {
          rect.set(getPaddingLeft(), getPaddingTop(), measuredWidth - getPaddingRight(), measuredHeight - getPaddingBottom());
        }
        int gravity = this.f_4;
        int intrinsicWidth = drawable.getIntrinsicWidth();
        int intrinsicHeight = drawable.getIntrinsicHeight();
        // Places a box of intrinsic size inside rect. For example, centre gravity with rect
        // 0,0,100,100 and a 20x20 drawable gives 40,40,60,60. With FILL the box stretches to rect.
        Gravity.apply(gravity, intrinsicWidth, intrinsicHeight, rect, rect2);
        drawable.setBounds(rect2);
      }
      drawable.draw(canvas);
    }
  }

  @TargetApi(21)
  public void drawableHotspotChanged(float x, float y) {
    super.drawableHotspotChanged(x, y);
    if (this.c != null) {
      this.c.setHotspot(x, y);
    }
  }

  protected void drawableStateChanged() {
    super.drawableStateChanged();
    if (this.c != null && this.c.isStateful()) {
      this.c.setState(getDrawableState());
    }
  }

  public Drawable getForeground() {
    return this.c;
  }

  public int getForegroundGravity() {
    return this.f_4;
  }

  public void jumpDrawablesToCurrentState() {
    super.jumpDrawablesToCurrentState();
    if (this.c != null) {
      this.c.jumpToCurrentState();
    }
  }

  protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    super.onLayout(changed, left, top, right, bottom);
    // An unchanged layout must not clear a pending true flag; only draw resets it.
    this.b = changed | this.b;
  }

  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    this.b = true;
  }

  public void setForeground(Drawable drawable) {
    Rect rect;
    // Setting the same drawable is a no-op. The old drawable is detached so it no longer
    // invalidates or schedules on this view.
    if (this.c != drawable) {
      if (this.c != null) {
        this.c.setCallback(null);
        unscheduleDrawable(this.c);
      }
      this.c = drawable;
      if (drawable != null) {
        // Without this, the view could skip draw() and the foreground would never appear.
        setWillNotDraw(false);
        drawable.setCallback(this);
        if (drawable.isStateful()) {
          drawable.setState(getDrawableState());
        }
        if (this.f_4 == Gravity.FILL) {
          rect = new Rect();
          drawable.getPadding(rect);
        }
      } else {
        setWillNotDraw(true);
      }
      requestLayout();
      invalidate();
    }
  }

  public void setForegroundGravity(int foregroundGravity) {
    Rect rect;
    if (this.f_4 != foregroundGravity) {
      // Fall back to start / top when no horizontal or vertical gravity is given
      if ((8388615 & foregroundGravity) == 0) {
        foregroundGravity |= Gravity.START;
      }
      if ((foregroundGravity & 112) == 0) {
        foregroundGravity |= 48;
      }
      // The stored gravity has the fallbacks applied, so it can differ from the argument passed
      // in.
      this.f_4 = foregroundGravity;
      if (this.f_4 == 119 && this.c != null) {
        rect = new Rect();
        this.c.getPadding(rect);
      }
      requestLayout();
    }
  }

  protected boolean verifyDrawable(Drawable drawable) {
    // Lets invalidations and scheduled animation frames from the foreground reach this view.
    return super.verifyDrawable(drawable) || drawable == this.c;
  }
}

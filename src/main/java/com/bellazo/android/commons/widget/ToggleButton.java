/*
 * Toggle button whose whole background switches between an "on" and an "off" drawable to follow
 * its checked state. The drawables come from the two styleable attributes or from the setters.
 * When no off drawable is given, a grayscale copy of a bitmap on drawable is made the first time
 * the drawable state changes.
 */
package com.bellazo.android.commons.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.bellazo.android.commons.R;
import com.bellazo.android.commons.utils.DrawingUtils;

public class ToggleButton extends android.widget.ToggleButton {

  private Drawable onDrawable;

  private Drawable offDrawable;

  public ToggleButton(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    initAttrs(attrs);
  }

  public ToggleButton(Context context, AttributeSet attrs) {
    super(context, attrs);
    initAttrs(attrs);
  }

  /**
   * This constructor reads no attributes, so the drawables must be set through the setters.
   */
  public ToggleButton(Context context) {
    super(context);
  }

  protected void initAttrs(AttributeSet attrs) {
    TypedArray a = getContext().obtainStyledAttributes(
        attrs,
        R.styleable.ToggleButton);
    int indexInt;
    for (int i = 0; i < a.getIndexCount(); ++i) {
      int index = a.getIndex(i);
      switch (index) {
      // "on" drawable
      case 0:
        indexInt = a.getResourceId(index, -1);
        if (indexInt > -1) {
          setOnBackgroundDrawable(getContext().getResources().getDrawable(indexInt));
        }
        break;
      // "off" drawable
      case 1:
        indexInt = a.getResourceId(index, -1);
        if (indexInt > -1) {
          setOffBackgroundDrawable(getContext().getResources().getDrawable(indexInt));
        }
        break;
      }
    }
    a.recycle();
  }

  /**
   * Applied at once only while the button is checked; otherwise it is stored until the next
   * drawable state change swaps it in.
   */
  public void setOnBackgroundDrawable(Drawable onDrawable) {
    this.onDrawable = onDrawable;
    if (isChecked()) {
      setBackgroundDrawable(onDrawable);
    }
  }

  public void setOffBackgroundDrawable(Drawable offDrawable) {
    this.offDrawable = offDrawable;
    if (!isChecked()) {
      setBackgroundDrawable(offDrawable);
    }
  }

  /**
   * Runs on every drawable state change, including checking. If there is neither an off drawable
   * nor a bitmap on drawable, an unchecked button gets a null background.
   */
  @Override
  protected void drawableStateChanged() {
    super.drawableStateChanged();
    if (offDrawable == null) {
      createGrayedOut();
    }
    if (isChecked()) {
      setBackgroundDrawable(onDrawable);
    } else {
      setBackgroundDrawable(offDrawable);
    }

  }

  private void createGrayedOut() {
    if (offDrawable == null && onDrawable instanceof BitmapDrawable) {
      // Only a BitmapDrawable on drawable can be grayed out.
      Bitmap bm = ((BitmapDrawable) onDrawable).getBitmap();
      Bitmap gray = DrawingUtils.makeGrayScale(bm);
      BitmapDrawable d = new BitmapDrawable(gray);
      offDrawable = d;
    }
  }

}

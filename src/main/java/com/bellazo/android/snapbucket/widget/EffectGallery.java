package com.bellazo.android.snapbucket.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Gallery;

import com.bellazo.android.snapbucket.supplier.EffectRecord;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Gallery with a tap-driven secondary highlight that is tracked separately from the Gallery's own
 * selection.
 */
public class EffectGallery extends Gallery {

  private static final Logger logger = LoggerFactory.getLogger(EffectGallery.class);
  
  public interface EffectGalleryListener {
    /**
     * Called whenever the gallery is scrolled.
     */
    void onMovement();
    
    /**
     * Called when a tap changes the secondary (highlighted) selection.
     */    
    void onSecondarySelection(EffectAdapter.EffectAdapterTag tag);
  }
  
  private EffectGalleryListener listener;
  private int secondarySelection; // for "highlighted" item visual feedback
  
  public EffectGallery(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  public EffectGallery(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public EffectGallery(Context context) {
    super(context);
  }
  
  public void setEffectGalleryListener(EffectGalleryListener listener) {
    this.listener = listener;
  }
  
  /**
   * The Gallery needs a way to "directly" select an effect record.
   */
  public void setSelection(EffectRecord effectRecord) {
    int newPosition;
    // Does nothing when the adapter is another type or the record is not in its list.
    if (getAdapter() instanceof EffectAdapter) {
      newPosition = ((EffectAdapter)getAdapter()).getPosition(effectRecord);
      if (newPosition >= 0) {
        setSelection(newPosition, /*animate*/true);
      }
    }
  }
  
  /**
   * Apply the secondary selection.
   * @param position
   */
  public void setSecondarySelection(int position) {
    // Negative positions clamp to 0; no upper bound is applied here.
    if (position < 0) {
      position = 0;
    }
    setSelection(position);
    secondarySelection = position; // to match
    redrawHighlight(); // force an update
  }
  
  /** 
   * Reset this layout back to item #0 
   */
  public void reset() {
    secondarySelection = 0;
    // Resets the stored position and redraws the highlight.
    if (getAdapter().getCount() > 0) {
      setSelection(0);
    }
    if (getAdapter() instanceof EffectAdapter) {
      redrawHighlight();
    }
  }
  
  @Override
  public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
    if (listener != null) {
      listener.onMovement();
    }
    return super.onScroll(e1, e2, distanceX, distanceY);
  }
  
  @Override
  public boolean onSingleTapUp(MotionEvent e) {
    boolean handled = false;
    View view = null;
    
    // Iterate through the gallery's active views to see whether the tap was on one
    // of them or not:
    for (int i = 0; i < getChildCount(); i++) {
      Rect rect = new Rect();
      getChildAt(i).getHitRect(rect);
      // Hit rects are in this gallery's coordinates, the same as the event, and edges count as
      // hits.
      if (e.getX() >= rect.left
          && e.getX() <= rect.right
          && e.getY() >= rect.top
          && e.getY() <= rect.bottom) {
        view = getChildAt(i);
        break;
      }
    }
    
    // If the tap was on an active view in the gallery, force the selection there:
    if (view != null && getAdapter() instanceof EffectAdapter) {
      int oldSecondarySelection = secondarySelection;
      
      // First, update internal state (centralized)
      secondarySelection = getPositionForView(view);
      
      // Then apply state
      if (secondarySelection != getSelectedItemPosition()) {
        setSelection(secondarySelection);
      }

      // Only call the listener if a position change occurred
      if (oldSecondarySelection != secondarySelection && listener != null) {
        EffectAdapter.EffectAdapterTag holder = (EffectAdapter.EffectAdapterTag)view.getTag();
        if (listener != null) {
          listener.onSecondarySelection(holder);
        }
      }
      
      redrawHighlight();
      
      // Any tap on a child is consumed, so super never sees it.
      handled = true;
    }
    
    // Ignore touches outside of active gallery views, let them bubble up the hierarchy:
    if (!handled) {
      handled = super.onSingleTapUp(e);
    }
    
    return handled;
  }
  
  /**
   * Reset the adapter's highlighted view, and redraw it
   */
  private void redrawHighlight() {
    ((EffectAdapter)getAdapter()).setHighlight(secondarySelection);
    // Storing the position in the adapter covers rows bound later; this call updates the rows
    // already on screen.
    refreshHighlight();
  }
  
  /**
   * Get all visible gallery children and refresh the "highlight" status for this gallery.
   * Ideally, this should get called when there are updates to perform on visible items.
   */
  private void refreshHighlight() {
    // Only visible children exist here; off-screen rows pick up the highlight when the adapter
    // binds them.
    for (int i = 0; i < getChildCount(); i++) {
      View child = getChildAt(i);
      if (child != null) {
        EffectAdapter adapter = (EffectAdapter)getAdapter();
        int position = getPositionForView(child);
        // If this is the secondary selected (highlighted) position
        if (position == secondarySelection) {
          adapter.highlight(child);
        } else {
          adapter.clearHighlight(child);
        }
      }
    }
  }

}

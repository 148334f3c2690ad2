package com.bellazo.android.snapbucket.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;

/**
 * An IconButton that a click checks and unchecks. The checked state is part of the drawable
 * state, so state-list backgrounds follow it.
 */
public class ToggleIconButton extends IconButton implements Checkable {

    private static final int[] CHECKED_STATE_SET = { android.R.attr.state_checked };

    /**
     * Told of each change of the checked state.
     */
    public interface OnCheckedChangeListener {
        void onCheckedChanged(ToggleIconButton button, boolean isChecked);
    }

    private boolean checked;

    private OnCheckedChangeListener onCheckedChangeListener;

    public ToggleIconButton(Context context) {
        super(context);
    }

    public ToggleIconButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        this.onCheckedChangeListener = listener;
    }

    public boolean isChecked() {
        return checked;
    }

    /**
     * The listener hears only of real changes.
     */
    public void setChecked(boolean checked) {
        if (this.checked != checked) {
            this.checked = checked;
            refreshDrawableState();
            if (onCheckedChangeListener != null) {
                onCheckedChangeListener.onCheckedChanged(this, checked);
            }
        }
    }

    public void toggle() {
        setChecked(!checked);
    }

    @Override
    public boolean performClick() {
        toggle();
        return super.performClick();
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        int[] state = super.onCreateDrawableState(extraSpace + 1);
        if (checked) {
            mergeDrawableStates(state, CHECKED_STATE_SET);
        }
        return state;
    }
}

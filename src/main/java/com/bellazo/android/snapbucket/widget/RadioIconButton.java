package com.bellazo.android.snapbucket.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A ToggleIconButton that acts as a radio button: it can be checked by toggling but not unchecked.
 */
public class RadioIconButton extends ToggleIconButton {
    
    private boolean toggleEnabled;

    public RadioIconButton(Context context) {
        super(context);
        this.toggleEnabled = true;
    }

    public RadioIconButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.toggleEnabled = true;
    }

    public void setToggleEnabled(boolean enabled) {
        this.toggleEnabled = enabled;
    }

    @Override
    public void toggle() {
        // Toggling only moves from unchecked to checked; with toggleEnabled false it does nothing.
        if (toggleEnabled && ! isChecked()) {
            super.toggle();
        }
    }

}

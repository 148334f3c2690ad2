package com.bellazo.android.snapbucket.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bellazo.android.snapbucket.R;

/**
 * A vertical title bar with a back button on one side and a forward button on the other. Each
 * button's look comes from a ButtonType: a background drawable, or hidden for NONE. Constructors
 * run init to inflate and find the views, then initDefaults to set BACK and NEXT, then, for XML,
 * initAttrs to override title and button types. That order matters because the setters touch views
 * that init finds.
 */
public class NavBar extends LinearLayout {
    
    public enum ButtonType {
        
        NONE,
        
        BACK,
        
        NEXT,
        
        DONE,
        
        STYLE,
        
        SAVE,
        
        SHARE;
        
        /**
         * Maps an integer from XML back to a constant, for example 2 gives NEXT; any value outside
         * 0 to 6 throws IllegalArgumentException.
         */
        public static ButtonType fromOrdinal(int value) {
            ButtonType enumValue;
            
            if (value == NONE.ordinal()) {
                enumValue = ButtonType.NONE;
            } else if (value == BACK.ordinal()) {
                enumValue = ButtonType.BACK;
            } else if (value == NEXT.ordinal()) {
                enumValue = ButtonType.NEXT;
            } else if (value == DONE.ordinal()) {
                enumValue = ButtonType.DONE;
            } else if (value == STYLE.ordinal()) {
                enumValue = ButtonType.STYLE;
            } else if (value == SAVE.ordinal()) {
                enumValue = ButtonType.SAVE;
            } else if (value == SHARE.ordinal()) {
                enumValue = ButtonType.SHARE;
            } else {
                throw new IllegalArgumentException("Invalid enum ordinal: " + value);
            }
            
            return enumValue;
        }
    }
    
    private TextView tvTitle;
    
    private Button btnBack;
    
    private Button btnForward;
    
    /**
     * Null until a type is set; initDefaults uses null to mean no type chosen yet.
     */
    private ButtonType backwardButtonType = null; 
    
    private ButtonType forwardButtonType = null;
    
    public NavBar(Context context) {
        super(context);
        
        init(context);
        
        initDefaults();
    }
    
    public NavBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        init(context);
        
        initDefaults();
        
        initAttrs(attrs);
    }
    
    protected void initAttrs(AttributeSet attrs) {
        TypedArray typedArray = this.getContext().obtainStyledAttributes(attrs, R.styleable.NavBar);
        
        int m = typedArray.getIndexCount();
        for (int i = 0; i < m; i++) {
            int attr = typedArray.getIndex(i);
            // attr is the attribute's position in R.styleable.NavBar: 0 is the title, 1 the back
            // type, 2 the forward type.
            switch (attr) {
                case 0:
                    String title = typedArray.getString(attr);
                    if (title != null) {
                        this.setTitle(title);
                    }
                    break;
                case 1:
                    // -1 is the fallback for a missing value, so the default type from
                    // initDefaults stays in place.
                    int backBtnType = typedArray.getInt(attr, -1);
                    if (backBtnType != -1) {
                        this.setBackButtonType(ButtonType.fromOrdinal(backBtnType));
                    }
                    break;
                case 2:
                    int forwardBtnType = typedArray.getInt(attr, -1);
                    if (forwardBtnType != -1) {
                        this.setForwardButtonType(ButtonType.fromOrdinal(forwardBtnType));
                    }
                    break;
            }
        }
        
        typedArray.recycle();
        
    }
    
    public Button getBackButton() {
        return btnBack;
    }
    
    public Button getForwardButton() {
        return btnForward;
    }
    
    public void setBackButtonEnabled(boolean enabled) {
        btnBack.setEnabled(enabled);
    }
    
    public void setBackButtonListener(View.OnClickListener listener) {
        btnBack.setOnClickListener(listener);
    }
    
    public void setBackButtonType(ButtonType type) {
        this.backwardButtonType = type;
        this.updateButton(btnBack, type);
    }
    
    /**
     * Applies the flag to both buttons.
     */
    public void setEnabled(boolean enabled) {
        btnBack.setEnabled(enabled);
        btnForward.setEnabled(enabled);
    }
    
    public void setForwardButtonEnabled(boolean enabled) {
        btnForward.setEnabled(enabled);
    }
    
    public void setForwardButtonListener(View.OnClickListener listener) {
        btnForward.setOnClickListener(listener);
    }
    
    public void setForwardButtonType(ButtonType type) {
        this.forwardButtonType = type;
        this.updateButton(btnForward, type);
    }
    
    public void setTitle(String title) {
        tvTitle.setText(title);
    }
    
    /**
     * For NONE the default branch leaves the background alone and the button is only made
     * INVISIBLE, so it keeps its space in the layout.
     */
    public void updateButton(Button button, ButtonType buttonType) {
        switch (buttonType) {
            case BACK:
                button.setBackgroundResource(R.drawable.btn_back_2x);
                break;
            case DONE:
                button.setBackgroundResource(R.drawable.btn_done_2x);
                break;
            case NEXT:
                button.setBackgroundResource(R.drawable.btn_next_2x);
                break;
            case STYLE:
                button.setBackgroundResource(R.drawable.btn_back_2x);
                break;
            case SAVE:
                button.setBackgroundResource(R.drawable.btn_save_2x);
                break;
            case SHARE:
                button.setBackgroundResource(R.drawable.btn_nav_share_selector);
                break;
            default:
                break;
        }
        
        button.setVisibility((buttonType == ButtonType.NONE) ? INVISIBLE : VISIBLE);
    }
    
    protected void init(Context context) {
        this.setOrientation(VERTICAL);
        
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.nav_bar, this);
        
        tvTitle = (TextView) this.findViewById(R.id.tv_title);
        btnBack = (Button) this.findViewById(R.id.b_back);
        btnForward = (Button) this.findViewById(R.id.b_forward);
        
    }
    
    /**
     * Called from the constructors before initAttrs, when both types are still null, so the bar
     * starts with BACK and NEXT and XML values then replace them.
     */
    protected void initDefaults() {
        // set default backward button type
        if (backwardButtonType == null) {
            this.setBackButtonType(ButtonType.BACK);
        }
        
        // set default forward button type
        if (forwardButtonType == null) {
            this.setForwardButtonType(ButtonType.NEXT);
        }        
    }
}

/*
 * A vertical, focusable and clickable LinearLayout that inflates an icon above a label and exposes
 * setters for both. Icon and text can come from code through the setters or from XML through the
 * IconButton styleable, which the attribute constructor reads after the child views exist.
 */
package com.bellazo.android.snapbucket.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bellazo.android.snapbucket.R;

public class IconButton extends LinearLayout {
    
    private ImageView ivIcon;
    
    private TextView tvLabel;
    
    public IconButton(Context context) {
        super(context);
        
        this.init(context);
    }
    
    public IconButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        // init must run first: initAttrs calls setIcon and setText, which need ivIcon and tvLabel
        // to be found already.
        this.init(context);
        
        this.initAttrs(attrs);
    }
    
    protected void init(Context context) {
        this.setOrientation(VERTICAL);
        this.setFocusable(true);
        this.setClickable(true);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The layout is inflated straight into this view, so iv_icon and tv_label become its
        // children and findViewById can reach them.
        inflater.inflate(R.layout.icon_button, this);
        
        ivIcon = (ImageView) this.findViewById(R.id.iv_icon);
        tvLabel = (TextView) this.findViewById(R.id.tv_label);
    }
    
    protected void initAttrs(AttributeSet attrs) {
        TypedArray typedArray = this.getContext().obtainStyledAttributes(attrs, R.styleable.IconButton);
        
        // Only the attributes actually set in XML are visited; getIndex returns each one's
        // position in R.styleable.IconButton, which the switch cases match.
        int m = typedArray.getIndexCount();
        for (int i = 0; i < m; i++) {
            int attr = typedArray.getIndex(i);
            switch (attr) {
                case 0:
                    Drawable icon = typedArray.getDrawable(attr);
                    if (icon != null) {
                        this.setIcon(icon);
                    }
                    break;
                case 1:
                    String text = typedArray.getString(attr);
                    if (text != null) {
                        this.setText(text);
                    }
                    break;
            }
        }
        
        // The TypedArray must be recycled once all values are read.
        typedArray.recycle();
    }
    
    public void setIcon(Drawable icon) {
        ivIcon.setImageDrawable(icon);
    }
    
    public void setText(String label) {
        tvLabel.setText(label);
    }
}

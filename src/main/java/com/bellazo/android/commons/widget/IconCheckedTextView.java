/*
 * Builds a horizontal row, inflated from a layout, holding an icon and a CheckedTextView. It
 * implements Checkable by forwarding isChecked, setChecked and toggle to the inner
 * CheckedTextView, so the row's checked state is the check mark's state. FriendPicker uses it as
 * its list row and toggles it on click.
 */
package com.bellazo.android.commons.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.Checkable;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bellazo.android.commons.R;

/*
 * This is a compound widget that has functionality similar to ListView item view with checkable_list_item (Android)
 * It has Icon view (ImageView) and CheckedTextView controls on it
 * 
 */
public class IconCheckedTextView extends LinearLayout implements Checkable {

    ImageView iconImageView;
    CheckedTextView checkedTextView;

    public IconCheckedTextView(Context context) {
        this(context, null);
    }

    public IconCheckedTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public IconCheckedTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs);
        setOrientation(LinearLayout.HORIZONTAL);

        // Inflating with attachToRoot true adds the icon and text as children of this row, which
        // the two findViewById lookups below depend on.
        LayoutInflater.from(context).inflate(R.layout.icon_checked_text_view, this, true);

        iconImageView = (ImageView) findViewById(R.id.icon_checked_text_view_icon);
        checkedTextView = (CheckedTextView) findViewById(R.id.icon_checked_text_view_checked_text_view);
    }

    public ImageView getIconImageView() {
        return iconImageView;
    }

    public CheckedTextView getCheckedTextView() {
        return checkedTextView;
    }

    /**
     * The checked state is stored only in the inner CheckedTextView; this row keeps no flag of its
     * own.
     */
    @Override
    public boolean isChecked() {
        return checkedTextView.isChecked();
    }

    @Override
    public void setChecked(boolean checked) {
        checkedTextView.setChecked(checked);
    }

    @Override
    public void toggle() {
        checkedTextView.toggle();
    }

}

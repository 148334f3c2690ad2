package com.bellazo.android.snapbucket.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bellazo.android.snapbucket.R;

import org.apache.commons.lang.StringUtils;

/**
 * A RelativeLayout holding a notice text and a button, each hidden while its text is empty. init
 * gathers the defaults from two overridable methods, overrides them with string resources from the
 * NoticeControl styleable, inflates the layout given by getLayoutId and fills both views.
 * Subclasses change behaviour by overriding the default text methods, getLayoutId or init; since
 * the constructors call init, those overrides run before any subclass constructor body.
 */
public class NoticeControl extends RelativeLayout {

    private TextView noticeText;

    private Button noticeButton;

    /**
     * Assigned before init runs, so it is the layout used unless XML or a subclass's getLayoutId
     * replaces it.
     */
    private int layoutId = R.layout.notice_control;

    public NoticeControl(Context context) {
        super(context);
        this.init(context, null);
    }

    public NoticeControl(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.init(context, attrs);
    }

    public NoticeControl(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.init(context, attrs);
    }

    public void setText(String text) {
        noticeText.setText(text);

        // Each setter rechecks visibility, so setting empty text hides the view and setting text
        // shows it again.
        this.updateVisibility(noticeText);
    }

    public void setButtonText(String text) {
        noticeButton.setText(text);

        this.updateVisibility(noticeButton);
    }

    public Button getNoticeButton() {
        return noticeButton;
    }

    protected int getLayoutId() {
        return layoutId;
    }

    /**
     * Both defaults are empty, so without XML or a subclass override the text and button start
     * GONE.
     */
    protected String getDefaultNoticeText() {
        return "";
    }

    protected String getDefaultButtonText() {
        return "";
    }

    protected void init(Context context, AttributeSet attrs) {
        String noticeStr = this.getDefaultNoticeText();
        String buttonStr = this.getDefaultButtonText();

        if (attrs != null) {
            TypedArray typedArray = this.getContext().obtainStyledAttributes(attrs, R.styleable.NoticeControl);

            int m = typedArray.getIndexCount();
            for (int i = 0; i < m; i++) {
                int attr = typedArray.getIndex(i);
                // attr is the position in R.styleable.NoticeControl: 0 is the notice string, 1 the
                // button string, 2 the layout.
                switch (attr) {
                    case 0:
                        int resId = typedArray.getResourceId(attr, -1);
                        // getResourceId returns -1 when the attribute is not a resource, and the
                        // default text is then kept.
                        if (resId > -1) {
                            noticeStr = this.getContext().getResources().getString(resId);
                        }
                        break;
                    case 1:
                        resId = typedArray.getResourceId(attr, -1);
                        if (resId > -1) {
                            buttonStr = this.getContext().getResources().getString(resId);
                        }
                        break;
                    case 2:
                        layoutId = typedArray.getResourceId(attr, -1);
                        break;
                }
            }

            typedArray.recycle();
        }

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Whatever layout is used must contain tv_notice and b_notice, since both are looked up
        // and used right away.
        inflater.inflate(this.getLayoutId(), this, true);

        noticeText = (TextView) this.findViewById(R.id.tv_notice);
        noticeText.setText(noticeStr);
        this.updateVisibility(noticeText);

        noticeButton = (Button) this.findViewById(R.id.b_notice);
        noticeButton.setText(buttonStr);
        this.updateVisibility(noticeButton);
    }

    /** PRIVATE METHODS **/

    private void updateVisibility(TextView tv) {
        boolean isEmpty = (tv.getText() == null || StringUtils.isEmpty(tv.getText().toString()));

        // GONE rather than INVISIBLE, so an empty view takes no space.
        int visibility = (! isEmpty) ? VISIBLE : GONE;

        tv.setVisibility(visibility);
    }
}

package com.bellazo.android.snapbucket.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.bellazo.android.snapbucket.R;

/**
 * A horizontal bar of like, comment, share and style buttons that sends every click to one
 * MediaToolBarListener. init inflates the layout and registers this view as click listener on all
 * four buttons; onClick then picks the listener method by view id. The like button has two looks,
 * switched by setLikeMode, which stores the mode and changes the button's text and icon but never
 * calls the listener.
 */
public class MediaToolBar extends LinearLayout implements View.OnClickListener {

    public enum LikeMode {
        LIKE,
        UNLIKE
    }

    private Button likeButton;

    private Button commentButton;

    private Button shareButton;

    private Button styleButton;

    private MediaToolBarListener listener;

    /**
     * Starts as LIKE; only setLikeMode changes it, and init does not restyle the button to match.
     */
    private LikeMode likeMode = LikeMode.LIKE;

    public MediaToolBar(Context context) {
        super(context);
        this.init(context);
    }

    public MediaToolBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.init(context);
    }

    public void onClick(View view) {
        // With no listener set, clicks are silently dropped.
        if (listener != null) {
            switch (view.getId()) {
                case R.id.b_like:
                    listener.onLikeClicked();
                    break;
                case R.id.b_comment:
                    listener.onCommentClicked();
                    break;
                case R.id.b_share:
                    listener.onShareClicked();
                    break;
                case R.id.b_style:
                    listener.onStyleClicked();
                    break;
            }
        }
    }

    protected void init(Context context) {
        this.setOrientation(HORIZONTAL);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with attachToRoot true, so the buttons become children of this bar and can be
        // found by id.
        inflater.inflate(R.layout.media_tool_bar, this, true);

        likeButton = (Button) this.findViewById(R.id.b_like);
        commentButton = (Button) this.findViewById(R.id.b_comment);
        shareButton = (Button) this.findViewById(R.id.b_share);
        styleButton = (Button) this.findViewById(R.id.b_style);

        likeButton.setOnClickListener(this);
        commentButton.setOnClickListener(this);
        shareButton.setOnClickListener(this);
        styleButton.setOnClickListener(this);
    }

    public LikeMode getLikeMode() {
        return likeMode;
    }

    public void setLikeMode(LikeMode likeMode) {
        this.likeMode = likeMode;

        // The second argument of setCompoundDrawablesWithIntrinsicBounds is the top drawable, so
        // the icon sits above the text; UNLIKE shows the selected-looking icon and unlike text.
        switch (likeMode) {
            case LIKE:
                likeButton.setText(R.string.media_tool_bar_b_like_text);
                likeButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.btn_like, 0, 0);
                break;
            case UNLIKE:
                likeButton.setText(R.string.media_tool_bar_b_unlike_text);
                likeButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.btn_like_selected, 0, 0);
                break;
        }
    }

    /** LISTENER **/

    public void setMediaToolBarListener(MediaToolBarListener listener) {
        this.listener = listener;
    }

    public MediaToolBarListener getMediaToolBarListener() {
        return this.listener;
    }

    public Button getLikeButton() {
        return likeButton;
    }

    public Button getCommentButton() {
        return commentButton;
    }

    public Button getShareButton() {
        return shareButton;
    }

    public Button getStyleButton() {
        return styleButton;
    }

    public interface MediaToolBarListener {

        void onLikeClicked();

        void onCommentClicked();

        void onShareClicked();

        void onStyleClicked();

    }
}

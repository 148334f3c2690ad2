/*
 * A dialog with a title, a content area and up to three buttons, built on a custom layout. Setters
 * may be called before or after onCreate: each stores its value in a field, and if the views
 * already exist it also applies the value at once; onCreate then applies whatever was stored
 * earlier. The content area holds either a caller-supplied view or a TextView made from the
 * message. Button text and listeners live in arrays indexed 0 to 2, and each button's tag holds
 * its index, so one shared click handler can find the right listener. The nested Builder gathers
 * settings and applies them through these setters.
 */
package com.bellazo.android.commons.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.method.MovementMethod;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bellazo.android.commons.R;

/**
 * A very simple dialog with a title, content and up to three buttons.
 */
public class AlertDialog extends Dialog {

    /**
     * Size of the buttonText, buttonListener and button arrays; valid button indexes are 0 to 2.
     */
    private static final int BUTTON_COUNT = 3;

    private static final int BUTTON3_INDEX = 2;

    private static final int BUTTON2_INDEX = 1;

    private static final int BUTTON1_INDEX = 0;

    // if you wondered why there is a -1, -2, -3 in your debug session,
    // here's the answer :)
    private static final int[] BUTTON_ID_MAP = { BUTTON_POSITIVE, BUTTON_NEUTRAL, BUTTON_NEGATIVE };

    /**
     * Null until onCreate; setters use null checks like this one to tell whether the layout exists
     * yet.
     */
    private TextView tvTitle;

    /**
     * Content container from the layout; it is null before onCreate, which is how setMessage and
     * setView know to only store their values.
     */
    private FrameLayout flContent;

    private CharSequence message;
    private MovementMethod movementMethod;
    private CharSequence title;
    private Button[] button = new Button[BUTTON_COUNT];
    private CharSequence[] buttonText = new CharSequence[BUTTON_COUNT];
    private DialogInterface.OnClickListener[] buttonListener = new OnClickListener[BUTTON_COUNT];
    private View view;
    /**
     * Message view built by createMessageTextView; it is set to null when another view replaces it
     * in the content area.
     */
    private TextView tvMessage;
    private boolean linksClickable;

    public AlertDialog(Context context) {
        super(context, R.style.Theme_Dialog_Photobucket);
    }

    /**
     * The id is an array index from 0 to 2, not a DialogInterface button constant; any other value
     * throws ArrayIndexOutOfBoundsException. Before onCreate the text and listener are only
     * stored, and onCreate applies them later.
     */
    public void setButton(int id, CharSequence buttonText, OnClickListener listener) {
        this.buttonText[id] = buttonText;
        this.buttonListener[id] = listener;

        // The tag carries the index so btnOnClickListener can look up the listener for this
        // button.
        if (this.button[id] != null) {
            this.button[id].setTag(new Integer(id));
            this.button[id].setText(buttonText);
            this.button[id].setVisibility(View.VISIBLE);
        }
    }

    public void setMessage(CharSequence message) {

        this.message = message;

        // Before onCreate only the message is stored; onCreate then builds the text view if no
        // custom view was set.
        if (flContent != null) {

            // if message has not been created, create it
            if (tvMessage == null) {
                createMessageTextView();
            }
            else {
                tvMessage.setText(message);
            }
            tvMessage.setLinksClickable(linksClickable);
        }
    }

    public void setMovementMethod(MovementMethod movementMethod) {

        this.movementMethod = movementMethod;

        if (this.tvMessage != null) {
            this.tvMessage.setMovementMethod(this.movementMethod);
        }
    }

    public void setLinksClickable(boolean linksClickable) {

        this.linksClickable = linksClickable;

        if (this.tvMessage != null) {
            this.tvMessage.setLinksClickable(this.linksClickable);
        }
    }

    @Override
    public void setTitle(CharSequence title) {

        this.title = title;

        if (tvTitle != null) {
            tvTitle.setText(title);
        }
    }

    /**
     * Passing the view that is already set does nothing. After onCreate the old view is removed
     * from the content area and the new one added; before onCreate the view is only stored.
     */
    public void setView(View view) {

        if (view != this.view) {
            if (this.view != null && flContent != null) {
                flContent.removeView(this.view);

                // any existing text message view should be cleared since a view is taking it's place
                if (view != tvMessage) {
                    // The message view no longer shows, so later setMessage calls build a fresh
                    // one rather than updating a detached view.
                    tvMessage = null;
                }
            }

            this.view = view;
            if (flContent != null) {
                flContent.addView(this.view);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView; the layout supplies its own
        // title TextView instead.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.dialog_pb_alert);

        tvTitle = (TextView)findViewById(R.id.tv_title);
        if (title != null) {
            tvTitle.setText(title);
        }

        flContent = (FrameLayout)findViewById(R.id.fl_content);

        // A custom view takes precedence: the message view is built only when no view was set.
        if (view != null) {
            flContent.addView(view);
        }
        else if (message != null) {
            createMessageTextView();
        }

        button[BUTTON1_INDEX] = (Button)findViewById(R.id.btn_button1);
        button[BUTTON2_INDEX] = (Button)findViewById(R.id.btn_button2);
        button[BUTTON3_INDEX] = (Button)findViewById(R.id.btn_button3);

        // Every button gets the shared click listener, but only buttons given text receive a tag
        // and are made visible.
        for (int i = 0; i < button.length; i++) {
            button[i].setOnClickListener(btnOnClickListener);
            if (buttonText[i] != null) {
                button[i].setTag(new Integer(i));
                button[i].setText(buttonText[i]);
                button[i].setVisibility(View.VISIBLE);
            }
        }
    }

    private void createMessageTextView() {
        tvMessage = new TextView(getContext());

        if (movementMethod != null) {
            tvMessage.setMovementMethod(movementMethod);
        }

        tvMessage.setText(message);

        // Converts a 10dp margin to pixels, rounding to the nearest pixel: density 2.0 gives
        // 10*2+0.5=20.5, cast to 20; density 1.5 gives 15.5, cast to 15.
        float scale = getContext().getResources().getDisplayMetrics().density;
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.leftMargin = (int)(10 * scale + 0.5f);
        layoutParams.topMargin = 0;
        layoutParams.rightMargin = 0;
        layoutParams.bottomMargin = 0;

        tvMessage.setLayoutParams(layoutParams);
        // Goes through setView so the text view is added to the content area and recorded as the
        // current view.
        setView(tvMessage);
    }

    /**
     * Listener for when any of the buttons on this dialog are clicked.
     */
    private View.OnClickListener btnOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            // The tag is the array index set in setButton or onCreate.
            int index = ((Integer)v.getTag()).intValue();

            if (buttonListener[index] == null) {
                // dismiss the dialog if there is no specific listener for the button
                AlertDialog.this.dismiss();
            }
            else {
                // The listener gets the DialogInterface constant for the button, so index 0 maps
                // to BUTTON_POSITIVE, 1 to BUTTON_NEUTRAL and 2 to BUTTON_NEGATIVE; in this branch
                // the dialog is not dismissed automatically.
                buttonListener[index].onClick(
                    AlertDialog.this, BUTTON_ID_MAP[index]);
            }
        }
    };

    /**
     * Collects settings and applies them to a new AlertDialog in create(); subclasses can override
     * instantiate and onDialogReady.
     */
    public static class Builder {

        protected Context context;
        protected CharSequence title;
        protected CharSequence message;
        protected MovementMethod movementMethod;
        protected boolean linksClickable;
        /**
         * Boxed so that null means never set, leaving the dialog's default cancelable state
         * untouched.
         */
        protected Boolean cancelable;
        protected CharSequence[] buttonText = new CharSequence[BUTTON_COUNT];
        protected OnClickListener[] buttonListener = new DialogInterface.OnClickListener[BUTTON_COUNT];
        protected View view;
        protected DialogInterface.OnCancelListener onCancelListener;

        public Builder(Context context) {
            this.context = context;
        }

        public void setTitle(int titleId) {
            this.title = context.getString(titleId);
        }

        public void setTitle(CharSequence title) {
            this.title = title;
        }

        public void setCancelable(boolean cancelable) {
            this.cancelable = new Boolean(cancelable);
        }

        public void setMessage(int messageId) {
            this.message = context.getString(messageId);
        }

        public void setMessage(CharSequence message) {
            this.message = message;
        }

        public void setMovementMethod(MovementMethod movementMethod) {
            this.movementMethod = movementMethod;
        }

        public void setLinksClickable(boolean linksClickable) {
            this.linksClickable = linksClickable;
        }

        /**
         * The negative button takes index 2, the last slot; positive is 0 and neutral 1.
         */
        public void setNegativeButton(int textId, OnClickListener listener) {
            this.buttonText[BUTTON3_INDEX] = context.getText(textId);
            this.buttonListener[BUTTON3_INDEX] = listener;
        }

        public void setNeutralButton(int textId, OnClickListener listener) {
            this.buttonText[BUTTON2_INDEX] = context.getText(textId);
            this.buttonListener[BUTTON2_INDEX] = listener;
        }

        public void setPositiveButton(int textId, OnClickListener listener) {
            this.buttonText[BUTTON1_INDEX] = context.getText(textId);
            this.buttonListener[BUTTON1_INDEX] = listener;
        }

        /**
         * Not guaranteed to be an exhaustive set of support for all methods available in AlertDialog.Builder.
         *
         * @param onCancelListener
         */
        public void setOnCancelListener(DialogInterface.OnCancelListener onCancelListener) {
            this.onCancelListener = onCancelListener;
        }

        public void setView(View view) {
            this.view = view;
        }

        public AlertDialog create() {
            AlertDialog dialog = instantiate(context);

            if (title != null) {
                dialog.setTitle(title);
            }

            if (message != null) {
                dialog.setMessage(message);
                // Links and movement method are applied only when a message is set, because they
                // affect only the message view.
                dialog.setLinksClickable(linksClickable);

                if (movementMethod != null) {
                    dialog.setMovementMethod(movementMethod);
                }
            }

            if (view != null) {
                dialog.setView(view);
            }

            for (int i = 0; i < buttonText.length; i++) {
                if (buttonText[i] != null) {
                    dialog.setButton(i, buttonText[i], buttonListener[i]);
                }
            }

            if (cancelable != null) {
                dialog.setCancelable(cancelable);
            }

            // Set even when null, which leaves no cancel listener.
            dialog.setOnCancelListener(onCancelListener);

            // use this as a hook for allowing sub-classes to customize the 
            // dialog based on any other attributes not generically managed
            // by AlertDialog
            onDialogReady(dialog);

            return dialog;
        }

        protected void onDialogReady(AlertDialog dialog) { }

        protected AlertDialog instantiate(Context context) {
            return new AlertDialog(context);
        }
    }
}

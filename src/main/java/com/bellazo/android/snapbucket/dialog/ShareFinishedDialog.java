package com.bellazo.android.snapbucket.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.TextView;

import com.bellazo.android.commons.dialog.SimpleDialogFragment;
import com.bellazo.android.snapbucket.R;
import com.bellazo.android.snapbucket.SnapbucketApp;
import com.bellazo.android.snapbucket.gaming.Reward;
import com.bellazo.android.snapbucket.gaming.RewardManager;
import com.bellazo.android.snapbucket.widget.RewardGallery;

import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Post-share dialog with a random flattering title and any newly picked-up rewards. When a
 * listener is set, closing is left to that listener.
 */
public class ShareFinishedDialog extends Dialog {

    private static final Logger logger = LoggerFactory.getLogger(ShareFinishedDialog.class);

    public static SimpleDialogFragment<ShareFinishedDialog> asFragment(final Context context, final ShareFinishedDialogListener listener) {
        return new SimpleDialogFragment<ShareFinishedDialog>(new SimpleDialogFragment.DialogCreator<ShareFinishedDialog>() {
            @Override
            public ShareFinishedDialog onCreateDialog(Bundle savedInstanceState) {
                ShareFinishedDialog dialog = new ShareFinishedDialog(context, listener);
                return dialog;
            }
        });
    }

    private TextView tvTitleText;
    private RewardGallery rewardGallery;
    private ImageButton bClose;

    /**
     * This can be replaced through the setter at any time. It is read at click time, and null
     * means the dialog closes itself.
     */
    private ShareFinishedDialogListener listener;

    /**
     * @param context
     * @param listener
     */
    public ShareFinishedDialog(Context context, ShareFinishedDialogListener listener) {
        super(context, R.style.Theme_Dialog_SnapbucketPostShare);
        this.listener = listener;
    }

    /**
     * @param listener
     */
    public void setShareFinishedDialogListener(ShareFinishedDialogListener listener) {
        this.listener = listener;
    }

    /**
     * @param title
     */
    public void setTitle(String title) {
        // tvTitleText is assigned in onCreate, so this must not run before the dialog is created.
        // A null title keeps the current text.
        if (title != null) {
            tvTitleText.setText(title);
        }
    }


    /* (non-Javadoc)
     * @see android.app.Dialog#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // set up the dialog
        requestWindowFeature(Window.FEATURE_NO_TITLE); // must do this before setting ContentView
        setContentView(R.layout.share_finished_dialog);

        tvTitleText = (TextView)findViewById(R.id.tv_title);
        rewardGallery = (RewardGallery)findViewById(R.id.rg_unlocked);
        bClose = (ImageButton)findViewById(R.id.ib_close);

        bClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With a listener set, the close button does not dismiss the dialog. The listener
                // has to dismiss it, or the dialog stays open.
                if (listener == null ) {
                    // if we don't have a listener, just kill the dialog
                    dismiss();
                } else {
                    // otherwise fall back to the parent for more instructions
                    listener.onCloseClicked();
                }
            }
        });

        setCancelable(true);

        // This defines the behavior when the user does whatever triggers a call to 'cancel()'
        // on this dialog.  This listener handles making sure there is always a reaction to the
        // request for this interaction.
        setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Dialog.cancel() already dismisses the dialog, so after a cancel the dialog
                // closes no matter what the listener does.
                if (listener == null) {
                    dismiss();
                } else {
                    listener.onCloseClicked();
                }
            }
        });

        // do the setup
        setTitle(SnapbucketApp.getRandomUserFlattery(getContext()));

        // Must run after setContentView, since it uses rewardGallery. Rewards are picked up each
        // time onCreate runs, not on each show().
        doRewards();
    }


    private void doRewards() {
        // Check on rewards for this action
        Set<Reward> rewards = RewardManager.INSTANCE.pickUpRewards();
        // A null or empty set hides the gallery completely instead of showing it empty.
        if (rewards != null && !rewards.isEmpty()) {
            rewardGallery.setRewards(rewards);
        } else {
            rewardGallery.setVisibility(View.GONE);
        }
    }


    /**
     * A listener to provide interactivity with this dialog
     */
    public static interface ShareFinishedDialogListener {
        public void onCloseClicked();
    }
}

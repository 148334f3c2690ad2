package com.bellazo.android.snapbucket.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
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
 * Shows the rewards taken from RewardManager. They are taken once per showing and dropped again on
 * dismiss or cancel.
 */
public class RewardDialog extends Dialog {

    private static final Logger logger = LoggerFactory.getLogger(RewardDialog.class);
    private static final String SOURCE = "share";

    private TextView titleText;
    private RewardGallery rewardGallery;
    private Button closeButton;
    private Set<Reward> rewards;    // no point being final because these only exist once per show()

    public static SimpleDialogFragment<RewardDialog> asFragment(final Context context) {
        return new SimpleDialogFragment<RewardDialog>(new SimpleDialogFragment.DialogCreator<RewardDialog>() {
            @Override
            public RewardDialog onCreateDialog(Bundle savedInstanceState) {
                RewardDialog dialog = new RewardDialog(context);
                return dialog;
            }
        });
    }

    public RewardDialog(Context context) {
        super(context, R.style.Theme_Dialog_Photobucket);
    }

    /**
     * titleText is only assigned in onCreate, so this must not run before the first show(). A null
     * title keeps the current text.
     */
    public void setTitle(String title) {
        if (title != null) {
            titleText.setText(title);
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
        setContentView(R.layout.reward_dialog);

        titleText = (TextView)findViewById(R.id.tv_title);
        rewardGallery = (RewardGallery)findViewById(R.id.rg_unlocked);
        closeButton = (Button)findViewById(R.id.btn_close);

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        setCancelable(true);

        // random flattering message as the title
        setTitle(SnapbucketApp.getRandomUserFlattery(getContext()));
    }

    @Override
    public void show() {
        super.show();

        // A repeated show() while rewards are still held does not call pickUpRewards again.
        // Rewards are picked up again only after dismiss() or cancel() clears the field.
        if (rewards == null) {
            // This must follow super.show(), because the first show() runs onCreate, and onCreate
            // is what assigns rewardGallery.
            rewards = RewardManager.INSTANCE.pickUpRewards();
            rewardGallery.setRewards(rewards);
        }
    }

    @Override
    public void dismiss() {
        super.dismiss();

        // TODO - if this isn't valid, keep the rewards around to set the gallery with onShow()
        rewards = null;
    }

    @Override
    public void cancel() {
        super.cancel();

        // TODO - if this isn't valid, keep the rewards around to set the gallery with onShow()
        rewards = null;
    }
}

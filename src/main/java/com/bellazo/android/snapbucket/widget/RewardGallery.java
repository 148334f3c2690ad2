/*
 * Shows one reward at a time in an inflated layout and cycles through a list of rewards.
 * setRewards copies the given rewards, resets the position to the first one and renders it. A tap
 * on the whole gallery or on the next button advances the position with wrap-around and renders
 * again. Rendering fills the icon, reason and message views only for rewards that are also
 * EffectRecord instances, and blanks them otherwise.
 */
package com.bellazo.android.snapbucket.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bellazo.android.snapbucket.R;
import com.bellazo.android.snapbucket.gaming.Reward;
import com.bellazo.android.snapbucket.gaming.RewardRule;
import com.bellazo.android.snapbucket.supplier.EffectRecord;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class RewardGallery extends RelativeLayout {

    private ImageView ivUnlockedIcon;
    private TextView tvRewardReason;
    private TextView tvUnlockedMessage;
    private ImageView btnNext;

    private int position;
    /**
     * Filled only by setRewards; position indexes into this list.
     */
    private List<Reward> rewards = new ArrayList<Reward>();
    
    public RewardGallery(Context context) {
        super(context);
        init(context);
    }
    
    public RewardGallery(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }
    
    public RewardGallery(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public void setRewards(Collection<Reward> rewards) {
        // An empty collection is ignored, so the previous rewards and position stay on screen.
        if (rewards.size() > 0) {
            this.rewards.clear();
            this.rewards.addAll(rewards);
            // With one reward the next button is hidden, though a tap on the gallery still
            // re-renders that same reward.
            btnNext.setVisibility(rewards.size() > 1 ? VISIBLE : GONE);
            position = 0;
            update();    
        }
    }
    
    private void init(Context context) {
        LayoutInflater.from(context).inflate(R.layout.reward_gallery, this, true);
        // clicking anywhere on the gallery advances to the next reward
        findViewById(R.id.fl_reward_gallery).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onNextButtonClick();
            }
        }); 
        ivUnlockedIcon = (ImageView) findViewById(R.id.iv_unlocked_icon);
        tvRewardReason = (TextView) findViewById(R.id.tv_reward_reason);
        tvUnlockedMessage = (TextView) findViewById(R.id.tv_unlocked_message);
        
        btnNext = (ImageView) findViewById(R.id.btn_next);
        btnNext.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onNextButtonClick();
            }
        });
    }

    private void onNextButtonClick() {
        position++;
        // Wrap-around example: with 3 rewards, a tap at position 2 makes position 3, which equals
        // the size and resets to 0.
        if (position == rewards.size()) {
            position = 0; //return to beginning
        }
        update();
    }
    
    private void update() {
        // Reads rewards.get(position), so it relies on the list holding at least one reward, which
        // setRewards ensures only when given a non-empty collection.
        Reward reward = rewards.get(position);
        if (reward instanceof EffectRecord) {
            EffectRecord effect = (EffectRecord) reward;
            RewardRule unlocker = reward.getUnlocker();
            if (unlocker != null) {
                tvRewardReason.setText(unlocker.getUnlockReason());
                tvRewardReason.setVisibility(VISIBLE);
            } else {
                tvRewardReason.setVisibility(GONE);
            }
            ivUnlockedIcon.setImageURI(effect.getThumbnailUri());
            tvUnlockedMessage.setText(reward.getRewardDescription());
        } else {
            // Rewards that are not EffectRecord get blank text and no image; the reason view keeps
            // whatever visibility the previous reward left.
            tvRewardReason.setText("");
            ivUnlockedIcon.setImageURI(null);
            tvUnlockedMessage.setText("");
        }
    }
    
}

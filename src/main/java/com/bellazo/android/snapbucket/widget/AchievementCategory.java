package com.bellazo.android.snapbucket.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bellazo.android.snapbucket.R;
import com.bellazo.android.snapbucket.gaming.AbstractCounterRewardRule;
import com.bellazo.android.snapbucket.gaming.CompleteTagRewardRule;
import com.bellazo.android.snapbucket.gaming.InviteFriendsRewardRule;
import com.bellazo.android.snapbucket.gaming.RewardRule;
import com.bellazo.android.snapbucket.gaming.SaveSetRewardRule;
import com.bellazo.android.snapbucket.gaming.UploadRewardRule;
import com.bellazo.android.snapbucket.supplier.EffectCategory;
import com.bellazo.android.snapbucket.supplier.EffectId;
import com.bellazo.android.snapbucket.supplier.EffectRecord;
import com.bellazo.android.snapbucket.supplier.MasterEffectSupplier;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Container for one effect category: a header with icon and name, and a vertical list of
 * achievement rows separated by dividers.
 */
public class AchievementCategory extends RelativeLayout {

  private static final Logger logger = LoggerFactory.getLogger(AchievementCategory.class);
  
  private LayoutInflater inflater;
  private TextView tvCategoryName;
  private LinearLayout llCategoryAchievements;
  
  /**
   * Required constructor for XML layout instantiation.
   * @param context
   */
  public AchievementCategory(Context context) {
    this(context, null);
  }
  
  /**
   * Required constructor for XML layout instantiation.
   * @param context
   * @param attrs
   */
  public AchievementCategory(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }
  
  /**
   * Required constructor for XML layout instantiation.
   * @param context
   * @param attrs
   * @param defStyle
   */
  public AchievementCategory(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs);
    this.inflater = LayoutInflater.from(context);
    this.inflater.inflate(R.layout.achievements_category_content, this, true);
    
    // get references to views after inflation:
    this.tvCategoryName = (TextView) getRootView().findViewById(R.id.tv_category_name);
    this.llCategoryAchievements = (LinearLayout) getRootView().findViewById(R.id.ll_category_achievements);
  }

  /**
   * Set the EffectCategory name.
   * @param ec
   */
  public void setCategory(EffectCategory ec) {
    // A null category throws here; categories without a case keep whatever icon and text the
    // inflated layout already had.
    switch (ec) {
    case SETS:
      tvCategoryName.setCompoundDrawablesWithIntrinsicBounds(
          R.drawable.btn_sets_2x, 0, 0, 0);
      tvCategoryName.setText(getResources().getString(R.string.effect_category_sets));
      break;

    case FILTERS:
      tvCategoryName.setCompoundDrawablesWithIntrinsicBounds(
          R.drawable.btn_filters_2x, 0, 0, 0);
      tvCategoryName.setText(getResources().getString(R.string.effect_category_filters));
      break;

    case EFFECTS:
      tvCategoryName.setCompoundDrawablesWithIntrinsicBounds(
          R.drawable.btn_effects_2x, 0, 0, 0);
      tvCategoryName.setText(getResources().getString(R.string.effect_category_effects));
      break;

    case VIGNETTES:
      tvCategoryName.setCompoundDrawablesWithIntrinsicBounds(
          R.drawable.btn_vignettes_2x, 0, 0, 0);
      tvCategoryName.setText(getResources().getString(R.string.effect_category_vignettes));
      break;

    case FRAMES:
      tvCategoryName.setCompoundDrawablesWithIntrinsicBounds(
          R.drawable.btn_frames_2x, 0, 0, 0);
      tvCategoryName.setText(getResources().getString(R.string.effect_category_frames));
      break;

    default:
      break;
    }
  }
  
  /**
   * Set the ordered set of EffectRecords that should be shown for this category.
   * @param effectRecords
   */
  public void setEffectRecords(Set<EffectRecord> effectRecords) {
    // Clearing first makes each call replace the rows rather than append to them; rows follow the
    // set's iteration order.
    llCategoryAchievements.removeAllViews();
    
    for (EffectRecord effectRecord : effectRecords) {
      addEffectRecord(effectRecord);
    }
  }
  
  private void addEffectRecord(EffectRecord effectRecord) {
    View content = inflater.inflate(R.layout.achievements_category_row, null, false);
    
    // Only add a divider / spacer if this is not the 1st card in the list:
    if (llCategoryAchievements.getChildCount() > 0) {
      LinearLayout.LayoutParams layoutParams = 
          new LinearLayout.LayoutParams(
              LinearLayout.LayoutParams.FILL_PARENT,
              LinearLayout.LayoutParams.WRAP_CONTENT);
      layoutParams.weight = 1f;
      
      ImageView divider = new ImageView(getContext());
      divider.setLayoutParams(layoutParams);
      divider.setImageResource(R.drawable.divider_gray);
      llCategoryAchievements.addView(divider);
    }
    llCategoryAchievements.addView(content);

    // get all references to objects inside this AchievementsCategoryRow
    ImageView ivThumbnail = (ImageView) content.findViewById(R.id.iv_thumbnail);
    TextView tvTitle = (TextView) content.findViewById(R.id.tv_title);
    TextView tvProgress = (TextView) content.findViewById(R.id.tv_progress);
    
    // Use the first reward rule of the record
    RewardRule rule = effectRecord.getRewardRules().iterator().next();
    
    if (effectRecord.isRewardLocked()) {
      ivThumbnail.setImageResource(effectRecord.getId().getEffectCategory().getLockedIconId());
      tvProgress.setText(rule.getProgress());
    } else {
      ivThumbnail.setImageURI(effectRecord.getThumbnailUri());
      tvProgress.setText(getResources().getString(R.string.achievements_description_unlocked));
    }
    
    // Set fields that are the same regardless of whether or not the item is locked:
    tvTitle.setText(effectRecord.getName());
    
  }
  
  /**
   * Orders records by the type of their first rule (upload, save set, complete tag, invite
   * friends, then any other), then by counter threshold within a type.
   */
  private static class AchievementsComparator implements Comparator<EffectRecord> {
    /**
     * Mask the fact that we build on string comparisons.
     */
    @Override
    public int compare(EffectRecord object1, EffectRecord object2) {
      return getOrderValue(object1).compareTo(getOrderValue(object2));
    }
    
    /**
     * Generate the string used for comparisons.
     * @param record
     * @return Empty string if no rewardrules exist.
     */
    private String getOrderValue(EffectRecord record) {
      // Records without rewards get "" and sort before all others.
      String orderValue = "";
      
      if (record.hasRewards()) {
        RewardRule rewardRule = record.getRewardRules().iterator().next();
        if (rewardRule instanceof UploadRewardRule) {
          orderValue = "A";
        } else if (rewardRule instanceof SaveSetRewardRule) {
          orderValue = "B";
        } else if (rewardRule instanceof CompleteTagRewardRule) {
          orderValue = "C";
        } else if (rewardRule instanceof InviteFriendsRewardRule) {
          orderValue = "D";
        } else {
          orderValue = "Z";
        }
        
        orderValue += getThreshold(rewardRule);
      }
      
      return orderValue;
    }
    
    private String getThreshold(RewardRule rewardRule) {
      String threshold = "";
      
      if (rewardRule instanceof AbstractCounterRewardRule) {
        // Zero-padding keeps string order numeric: threshold 5 gives "A005", which sorts before
        // "A010". Past 999 a fourth digit breaks this, e.g. "A1000" sorts before "A200".
        threshold = String.format("%03d", ((AbstractCounterRewardRule) rewardRule).getCountThreshold());
      }
      
      return threshold;
    }
    
  }
  
  /**
   * Utility method for building one AchievementCategory per EffectCategory.
   * @param ctx
   * @return
   */
  public static List<AchievementCategory> buildList(Context ctx) {
    LayoutInflater inflater = LayoutInflater.from(ctx);
    List<AchievementCategory> list = new ArrayList<AchievementCategory>();
    
    // One widget per category, in enum declaration order.
    for (EffectCategory ec : EffectCategory.values()) {
      // The root of this layout must be an AchievementCategory or the cast fails.
      AchievementCategory achCategory = (AchievementCategory)
        inflater.inflate(R.layout.achievements_category, null);
      achCategory.setCategory(ec);
      
      // Build an ordered set which is used to sort the registry records.
      // We sort a list and copy it into a LinkedHashSet, which keeps the order and every record.  This
      // ordered set now contains the list which is used to sort the UI.
      Map<EffectId, EffectRecord> registry = 
          MasterEffectSupplier.INSTANCE.getSupply().getReadOnlyCopy(ec);
      
      // Use AchievementsComparator to order records
      List<EffectRecord> sortedList = new ArrayList<EffectRecord>();
      for (EffectRecord record : registry.values()) {
        // Only output effects that actually have rewards attached to them
        if (record.hasRewards()) {
          sortedList.add(record);
        }
      }
      Collections.sort(sortedList, new AchievementsComparator());
      Set<EffectRecord> orderedSet  = new LinkedHashSet<EffectRecord>(sortedList);
      
      achCategory.setEffectRecords(orderedSet);
      
      list.add(achCategory);
    }
    return list;
  }
  
}

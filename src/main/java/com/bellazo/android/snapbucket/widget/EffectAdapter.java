/*
 * Backs the effect gallery with the unlocked records of a registry. setEffectRegistry filters the
 * records and notifies observers. getView builds or recycles a row, frees the row's previous
 * preview bitmap, loads a downsampled thumbnail (falling back to a bundled drawable) and shows the
 * reward badge. It highlights the row whose position equals the stored highlight index. highlight
 * and clearHighlight read the EffectAdapterTag that getView stores as each row's tag.
 */
package com.bellazo.android.snapbucket.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bellazo.android.commons.utils.Image;
import com.bellazo.android.commons.utils.ResourceUtils;
import com.bellazo.android.snapbucket.R;
import com.bellazo.android.snapbucket.supplier.EffectId;
import com.bellazo.android.snapbucket.supplier.EffectRecord;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EffectAdapter extends BaseAdapter {

  private static final Logger logger = LoggerFactory.getLogger(EffectAdapter.class);
  private static final int PREVIEW_SIZE = 60;
  private Context context;
  /**
   * Defaults to 0, so the first row is highlighted until setHighlight is called.
   */
  private int highlight; // position that will be highlighted in the background
  private List<EffectRecord> effectList = new ArrayList<EffectRecord>();
  private LayoutInflater layoutInflater;
  
  /**
   * Holder kept as a row's tag; effectPreviewBitmap belongs to that row and is recycled when the
   * row is rebound.
   */
  public static class EffectAdapterTag {
    public View contentView;
    public ImageView effectPreview;
    public Bitmap effectPreviewBitmap;
    public TextView effectName;
    public EffectRecord effectRecord;
  }
  
  public EffectAdapter(Context context) {
    this.context = context;
    this.layoutInflater = LayoutInflater.from(context);
  }
  
  public void setHighlight(int newHighlight) {
    this.highlight = newHighlight;
  }
  
  public void highlight(View row) {
    if (row != null) {
      EffectAdapterTag holder = (EffectAdapterTag)row.getTag();
      // Expects a row built by getView, whose tag already has effectPreview assigned.
      holder.effectPreview.setBackgroundResource(R.drawable.effect_preview_bg);
    }
  }
  
  public void clearHighlight(View row) {
    if (row != null) {
      EffectAdapterTag holder = (EffectAdapterTag)row.getTag();
      holder.effectPreview.setBackgroundDrawable(null);
    }
  }
 
  /**
   * Set the updated registry.
   */
  public void setEffectRegistry(Map<EffectId, EffectRecord> registry) {
    // The list is rebuilt from scratch in the registry's iteration order, so positions can shift
    // after every call.
    effectList.clear();
    
    for (EffectRecord effectRecord : registry.values()) {
      // Only show effectRecords that are unlocked!
      if (!effectRecord.isRewardLocked()) {
        effectList.add(effectRecord);
      }
    }
    
    notifyDataSetChanged();
  }
  
  @Override
  public int getCount() {
    return effectList.size();
  }

  @Override
  public Object getItem(int position) {
    return effectList.get(position);
  }

  @Override
  public long getItemId(int position) {
    // The id is the position, so ids do not identify a record across registry updates.
    return position;
  }
  
  public int getPosition(EffectRecord effectRecord) {
    // Uses equals on the filtered list and returns -1 for a record that is absent, such as a
    // locked one.
    return effectList.indexOf(effectRecord);
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    EffectRecord er = effectList.get(position);
    EffectAdapterTag holder;

    if (convertView == null) { // Instantiate a new row to display
      convertView = layoutInflater.inflate(R.layout.effect_preview, null);
      holder = new EffectAdapterTag();
      convertView.setTag(holder);
    } else {
      // Use the cached holder for the view.
      holder = (EffectAdapterTag)convertView.getTag();
    }
        
    // Now that we have the holder and convertView we have to
    // fill in the row with data from the effect.
    // We have to get all the views fresh on each iteration.
    ImageView preview = (ImageView)convertView.findViewById(R.id.iv_effect_preview);
    ImageView rewardBadge = (ImageView)convertView.findViewById(R.id.iv_reward_badge);
    TextView name = (TextView)convertView.findViewById(R.id.tv_effect_name);
        
    // clear any previous bitmap so we don't create too many bitmaps in memory!
    if (holder.effectPreviewBitmap != null) {
      // The bitmap is detached from the view before recycle, because drawing a recycled bitmap
      // throws.
      holder.effectPreview.setImageBitmap(null);
      holder.effectPreviewBitmap.recycle();
      holder.effectPreviewBitmap = null;
      System.gc();
    }
    
    // Set appropriate badge if the effect was previously rewarded
    if (er.wasRewarded()) {
      rewardBadge.setVisibility(View.VISIBLE);
    } else {
      rewardBadge.setVisibility(View.GONE);
    }
    
    // Now populate the effect holder with the data.
    holder.effectPreview = preview;
    // Each bind decodes the thumbnail again, synchronously on the calling thread.
    holder.effectPreviewBitmap = getEffectPreview(er);
    holder.effectName = name;
    holder.effectRecord = er;
        
    holder.effectPreview.setImageBitmap(holder.effectPreviewBitmap);
    holder.effectName.setText(er.getId().getName());
    holder.contentView = convertView;
    
    // Highlight holder's background 
    if (position == highlight) {
      // The row's position, not its record, decides the highlight, so setHighlight must be given
      // adapter positions.
      highlight(convertView);
    } else {
      clearHighlight(convertView);
    }
    
    // Return the "filled in" view
    return holder.contentView;
  }
  
  private Bitmap getEffectPreview(EffectRecord effectRecord) {
    Bitmap bitmap = loadResized(effectRecord.getThumbnailUri());
    // Null means the thumbnail could not be opened; the fallback drawable goes through the same
    // loader and can also yield null.
    if (bitmap == null) {
      logger.warn("Missing preview thumbnail, falling back to default.");
      bitmap = loadResized(ResourceUtils.toUri(R.drawable.missing));
    }
    return bitmap;
  }
  
  // Use sampling to load a shrunk preview.
  private Bitmap loadResized(Uri thumbnailUri) {
    Bitmap bitmap = null;

    BitmapFactory.Options options = Image.highQualityARGBOptions();
    // The first pass decodes only the bounds, filling outHeight without allocating pixels.
    options.inJustDecodeBounds = true;
    InputStream in = null;
    try {
      in = context.getContentResolver().openInputStream(thumbnailUri);
      Image.decodeStream(thumbnailUri.toString(), 
          in,
          null,
          options);
      IOUtils.closeQuietly(in);
      // Integer division picks the shrink factor. For example, 480 px tall gives 480 / 60 = 8, a
      // preview about 60 px tall. Images shorter than 60 px give 0, which the decoder treats as 1.
      options.inSampleSize = options.outHeight / PREVIEW_SIZE;
      options.inJustDecodeBounds = false;
      in = context.getContentResolver().openInputStream(thumbnailUri);
      bitmap = Image.decodeStream(thumbnailUri.toString(), 
          in,
          null,
          options);
    } catch (FileNotFoundException e) {
      // The method then returns null, which sends getEffectPreview to its fallback.
      logger.error("Failed to load thumbnail: " + thumbnailUri, e);
    } finally {
      // Closes whichever stream was opened last; closeQuietly ignores null and close errors.
      IOUtils.closeQuietly(in);
    }
    
    return bitmap;
  }
}

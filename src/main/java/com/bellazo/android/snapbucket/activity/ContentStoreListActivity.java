/*
 * Lists the device's external MediaStore images, newest first, each with its name, path and
 * thumbnail. onStart runs a GetAdapterTask that queries the images in the background and wraps the
 * cursor in an ImageListAdapter. When the task completes, the new adapter goes onto the list and
 * the previous adapter's cursor is released with changeCursor(null). onDestroy releases the
 * current cursor the same way.
 */
package com.bellazo.android.snapbucket.activity;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bellazo.android.commons.cache.CacheManager;
import com.bellazo.android.commons.cache.MediaStoreThumbCache;
import com.bellazo.android.commons.media.MediaItem;
import com.bellazo.android.commons.utils.SimpleAsyncTask;
import com.bellazo.android.snapbucket.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ContentStoreListActivity extends BaseSnapbucketActivity {

  private static final String SOURCE = "content_store_list";

  private static final Logger logger = LoggerFactory.getLogger(ContentStoreListActivity.class);

  private ListView listView;

  @Override
  public String getSource() {
    return SOURCE;
  }

  @Override
  protected Logger getLogger() {
    return logger;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);

    this.setContentView(R.layout.content_store_list);

    //-- Grab the list view
    listView = (ListView) findViewById(R.id.listView);


  }

  @Override
  protected void onStart() {

    super.onStart();

    // A fresh query runs on every start, so returning to the screen reloads the list.
    GetAdapterTask getAdapterTask = new GetAdapterTask(this) {
      @Override
      protected void onPostExecute() {

        super.onPostExecute();

        // The old adapter is captured before it is replaced, so that its cursor can be closed once
        // the new adapter is in place.
        Object oldAdapter = ContentStoreListActivity.this.listView.getAdapter();
        ContentStoreListActivity.this.listView.setAdapter(getAdapter());
        if (oldAdapter instanceof CursorAdapter) {
          ((CursorAdapter) oldAdapter).changeCursor(null);
        }
      }

    };

    getAdapterTask.run();

  }

  @Override
  protected void onDestroy() {

    // This releases the live cursor when the screen is destroyed, since
    // CursorAdapter.changeCursor(null) closes the old cursor.
    if (listView != null && listView.getAdapter() instanceof CursorAdapter) {
      ((CursorAdapter) listView.getAdapter()).changeCursor(null);
    }

    super.onDestroy();
  }

  //region inner classes
  private class ImageListAdapter extends CursorAdapter {

    /**
     * Content URI to which each row's id is appended to form the item URI.
     */
    private Uri baseUri;

    private LayoutInflater layoutInflater;

    private MediaStoreThumbCache thumbCache;

    private ImageListAdapter(Uri baseUri, Context context, Cursor c, int flags) {

      super(context, c, flags);

      this.baseUri = baseUri;

      layoutInflater = (LayoutInflater) ContentStoreListActivity.this
          .getSystemService(LAYOUT_INFLATER_SERVICE);
      // Thumbnails come from the MediaStore thumbnail cache in its PRIVATE cache context.
      thumbCache = CacheManager.getMediaStoreThumbCache(CacheManager.CacheContext.PRIVATE);

    }

    /**
     * The column indexes follow the projection order in GetAdapterTask: 0 id, 1 date added, 2
     * display name, 3 size, 4 data path. The view's tag holds the id it shows, and Integer.equals
     * compares by value, so a view already showing this id is left untouched.
     */
    @Override
    public void bindView(View view, Context context, Cursor cursor) {

      //-- Grab the id from the cursor
      Integer id = new Integer(cursor.getInt(0));

      //-- If our view is already bound to the id, ignore this request
      if ( id.equals(view.getTag()) ) {
        logger.debug("View is already bound to id " + id);
      } else {
        ViewGroup itemView = (ViewGroup) view;
        TextView filenameTv = (TextView) itemView.findViewById(R.id.filename_tv);
        TextView pathTv = (TextView) itemView.findViewById(R.id.path_tv);
        ImageView thumbIv = (ImageView) itemView.findViewById(R.id.thumb_iv);

        //-- Extract the media item
        MediaItem mediaItem = readMediaItem(id, cursor);
        //-- Update display name
        filenameTv.setText(mediaItem.getDisplayName());
        //-- Set path text
        pathTv.setText(mediaItem.getDataPath());
        //-- Fetch it's thumbnail
        thumbCache.handleImageView(thumbIv, mediaItem);

        //-- Update the view tag with the id.
        itemView.setTag(id);
      }


    }

    /**
     * Binding here and then again in CursorAdapter's own bindView call is harmless, because the
     * tag check turns the second bind into a no-op.
     */
    @Override
    public View newView(Context context,
                        Cursor cursor,
                        ViewGroup viewGroup) {

      //-- Create a view
      ViewGroup itemView = (ViewGroup) layoutInflater
          .inflate(R.layout.content_store_list_item, null);

      //-- Bind it to the cursor data
      bindView(itemView, context, cursor);

      return itemView;
    }

    private MediaItem readMediaItem(int imageId, Cursor cursor) {

      // For example, the base images URI with id 42 becomes that URI with "/42" appended.
      Uri itemUri = ContentUris.withAppendedId(baseUri, imageId);
      long dateAdded = cursor.getLong(1);
      String displayName = cursor.getString(2);
      int size = cursor.getInt(3);
      String dataPath = cursor.getString(4);

      //-- Build a media item
      MediaItem mediaItem = new MediaItem(itemUri, imageId, dateAdded, displayName, size, dataPath);

      //-- Ok.

      return mediaItem;

    }

  }

  /**
   * The adapter stays null until doInBackground finishes, and it is read through getAdapter in
   * onPostExecute.
   */
  private class GetAdapterTask extends SimpleAsyncTask {

    private ImageListAdapter adapter;
    private Context context;

    public GetAdapterTask(Context context) {
      this.context = context;
    }

    public ImageListAdapter getAdapter() {
      return adapter;
    }

    @Override
    protected void doInBackground() {

      // A null selection means every external image is returned, sorted by DATE_ADDED descending.
      // Changing the projection order would break the fixed column indexes used in bindView and
      // readMediaItem.
      Cursor c = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
          new String[] { MediaStore.Images.Media._ID, MediaStore.Images.Media.DATE_ADDED,
              MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.SIZE,
              MediaStore.Images.Media.DATA },
          null, null, MediaStore.Images.Media.DATE_ADDED + " DESC"
      );

      //-- Create a cursor adapter that will populate out view
      adapter = new ImageListAdapter(
          MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
          context,
          c,
          0
      );




    }

  }

  //endregion
}

/*
 * Stand-in for the device's media store under Robolectric (the host has none): the images table
 * in memory, queried by collection or item Uri, its files opened by item Uri, thumbnails made from
 * them at the size ContentResolver.loadThumbnail asks for, filled by inserts and by the media
 * scanner's "scan_file" call, as MediaScannerConnection makes it.
 */
package stubdevice;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.MediaStore.Images;
import android.util.Size;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.robolectric.Robolectric;

public class StandInMediaStore extends ContentProvider {
	private SQLiteDatabase db;

	/** Registers the media store for the "media" authority. */
	public static void install() {
		Robolectric.setupContentProvider(StandInMediaStore.class, MediaStore.AUTHORITY);
	}

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, _display_name TEXT,"
				+ " _size INTEGER, date_added INTEGER, datetaken INTEGER, mime_type TEXT, orientation INTEGER)");
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		if (!uri.getLastPathSegment().equals("media")) {
			selection = DatabaseUtils.concatenateWhere(selection, "_id = ?");
			selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[] { uri.getLastPathSegment() });
		}
		return db.query("images", projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		// The mode is ignored and every file opens read-only, while the Android media store also
		// opens files for writing in modes such as "w".
		return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
	}

	/** A thumbnail of the image, when asked for one of a size (ContentResolver.loadThumbnail does). */
	@Override
	public AssetFileDescriptor openTypedAssetFile(Uri uri, String mimeTypeFilter, Bundle opts) throws FileNotFoundException {
		Point size = opts == null ? null : opts.getParcelable(ContentResolver.EXTRA_SIZE, Point.class);
		if (size == null) {
			return super.openTypedAssetFile(uri, mimeTypeFilter, opts);
		}
		try {
			File thumb = File.createTempFile("thumb", ".jpg", getContext().getCacheDir());
			try (OutputStream out = new FileOutputStream(thumb)) {
				ThumbnailUtils.createImageThumbnail(file(uri), new Size(size.x, size.y), null)
						.compress(Bitmap.CompressFormat.JPEG, 90, out);
			}
			ParcelFileDescriptor fd = ParcelFileDescriptor.open(thumb, ParcelFileDescriptor.MODE_READ_ONLY);
			thumb.delete();
			return new AssetFileDescriptor(fd, 0, AssetFileDescriptor.UNKNOWN_LENGTH);
		} catch (IOException e) {
			throw new FileNotFoundException(uri + ": " + e);
		}
	}

	private File file(Uri uri) throws FileNotFoundException {
		try (Cursor cursor = query(uri, new String[] { Images.Media.DATA }, null, null, null)) {
			if (!cursor.moveToFirst()) {
				throw new FileNotFoundException(uri.toString());
			}
			return new File(cursor.getString(0));
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// The new row's Uri is always under the external images collection, whatever uri is
		// passed, while the Android media store answers under the collection that was inserted
		// into.
		return ContentUris.withAppendedId(Images.Media.EXTERNAL_CONTENT_URI, db.insert("images", null, values));
	}

	@Override
	public Bundle call(String method, String arg, Bundle extras) {
		if (!"scan_file".equals(method)) {
			return null;
		}
		File file = new File(arg);
		ContentValues values = new ContentValues();
		values.put(Images.Media.DATA, file.getPath());
		values.put(Images.Media.DISPLAY_NAME, file.getName());
		values.put(Images.Media.SIZE, file.length());
		values.put(Images.Media.DATE_ADDED, file.lastModified() / 1000);
		values.put(Images.Media.MIME_TYPE, "image/jpeg");
		Bundle out = new Bundle();
		out.putParcelable(Intent.EXTRA_STREAM, insert(Images.Media.EXTERNAL_CONTENT_URI, values));
		return out;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		// Nothing is changed and 0 is returned here and in delete, while the Android media store
		// updates or removes the matching rows.
		return 0;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}
}

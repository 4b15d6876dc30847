/*
 * Gives a camera app a writable content URI for a new JPEG in the app cache and serves that file
 * back to readers. create() first deletes photo files older than a day, then makes an empty temp
 * file and builds a URI whose authority is the package name plus .camera. The provider methods
 * resolve only names of the form photo-digits.jpg in the cache directory and support opening and
 * querying but not insert, update or delete.
 */
package ru.brirolor.messenger;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public final class CameraFile extends ContentProvider {
  static Uri create(Context context) throws IOException {
    File cache = context.getCacheDir();
    File[] old = cache.listFiles((dir, name) -> name.startsWith("photo-") && name.endsWith(".jpg"));
    // 86,400,000 ms is 24 hours, measured from the file's last write, so a photo written at noon
    // survives until noon the next day.
    if (old != null) for (File file : old) if (file.lastModified() < System.currentTimeMillis() - 86400000L) file.delete();
    return new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT)
        .authority(context.getPackageName() + ".camera").appendPath(File.createTempFile("photo-", ".jpg", cache).getName()).build();
  }

  private File file(Uri uri) {
    String name = uri.getLastPathSegment();
    // The name must be photo-, digits and .jpg, so a segment containing a path separator or ..
    // never matches and every lookup stays inside the cache directory.
    if (name == null || !name.matches("photo-[0-9]+[.]jpg")) throw new IllegalArgumentException();
    return new File(getContext().getCacheDir(), name);
  }

  @Override public boolean onCreate() { return true; }
  @Override public String getType(Uri uri) { return "image/jpeg"; }
  @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    // Mode r opens read-only; any other mode opens read-write and truncates, letting the camera
    // replace the empty placeholder.
    return ParcelFileDescriptor.open(file(uri), "r".equals(mode) ? ParcelFileDescriptor.MODE_READ_ONLY
        : ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_TRUNCATE);
  }
  @Override public Cursor query(Uri uri, String[] columns, String selection, String[] args, String sort) {
    File file = file(uri);
    // Without a projection the cursor offers display name and size; unrecognised columns are
    // filled with null.
    if (columns == null) columns = new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE };
    MatrixCursor result = new MatrixCursor(columns);
    MatrixCursor.RowBuilder row = result.newRow();
    for (String column : columns) row.add(OpenableColumns.DISPLAY_NAME.equals(column) ? file.getName()
        : OpenableColumns.SIZE.equals(column) ? file.length() : null);
    return result;
  }
  @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }
  @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { throw new UnsupportedOperationException(); }
  @Override public int delete(Uri uri, String selection, String[] args) { throw new UnsupportedOperationException(); }
}

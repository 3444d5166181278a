/*
 * Exposes the ready update package to other apps under one fixed content URI, for reading only.
 * openFile and query both resolve the file through file, which rejects any other URI and any path
 * that is not an existing file. getType always names the Android package archive type, and insert,
 * update and delete always throw.
 */
package io.sellanor;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

public class UpdateProvider extends ContentProvider {
  static Uri uri() { return Uri.parse("content://io.sellanor.updates/update.apk"); }
  private File file(final Uri uri) throws FileNotFoundException {
    if (!uri().equals(uri)) throw new FileNotFoundException();
    final File file = Updates.readyFile(getContext());
    if (!file.isFile()) throw new FileNotFoundException();
    return file;
  }
  @Override public boolean onCreate() { return true; }
  @Override public String getType(final Uri uri) { return "application/vnd.android.package-archive"; }
  @Override public ParcelFileDescriptor openFile(final Uri uri, final String mode) throws FileNotFoundException {
    // Any mode other than plain r, including rw, is refused before the file is looked up.
    if (!"r".equals(mode)) throw new FileNotFoundException("read only");
    return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
  }
  @Override public Cursor query(final Uri uri, final String[] columns, final String selection, final String[] arguments, final String sort) {
    try {
      final File file = file(uri);
      // A null projection yields display name and size; requested columns other than those two
      // stay null in the row.
      final String[] names = columns == null ? new String[] {"_display_name", "_size"} : columns;
      final MatrixCursor cursor = new MatrixCursor(names);
      final Object[] values = new Object[names.length];
      for (int i = 0; i < names.length; i++) {
        if ("_display_name".equals(names[i])) values[i] = "EgoTV.apk";
        if ("_size".equals(names[i])) values[i] = file.length();
      }
      cursor.addRow(values);
      return cursor;
    } catch (final FileNotFoundException ignored) {
      // A missing file or a foreign URI gives a null cursor instead of an exception.
      return null;
    }
  }
  @Override public Uri insert(final Uri uri, final ContentValues values) { throw new UnsupportedOperationException(); }
  @Override public int update(final Uri uri, final ContentValues values, final String selection, final String[] arguments) { throw new UnsupportedOperationException(); }
  @Override public int delete(final Uri uri, final String selection, final String[] arguments) { throw new UnsupportedOperationException(); }
}

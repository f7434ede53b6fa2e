/*
 * Stand-in for Android's media store (the "media" content provider), which Robolectric does not
 * have. A query on MediaStore.Images.Media.EXTERNAL_CONTENT_URI answers one row per picture file
 * (.jpg, .jpeg, .png) found under Environment.getExternalStorageDirectory(), with the columns _id,
 * _data (the absolute path) and orientation (0).
 */
package shapes.com.miabellallc.stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MediaStoreStub extends ContentProvider {
  @Override
  public boolean onCreate() {
    return true;
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
      String sortOrder) {
    if (!MediaStore.Images.Media.EXTERNAL_CONTENT_URI.equals(uri))
      return null;

    List<File> pictures = new ArrayList<File>();
    findPictures(Environment.getExternalStorageDirectory(), pictures);
    // Selection, selection arguments and sort order are ignored, so every picture comes back in
    // depth-first, name-sorted path order, and a null projection throws here, unlike the media
    // store, which filters, sorts and gives all columns for null.
    MatrixCursor cursor = new MatrixCursor(projection);
    for (int id = 0; id < pictures.size(); id++) {
      Object[] row = new Object[projection.length];
      for (int column = 0; column < projection.length; column++)
        row[column] = projection[column].equals(MediaStore.Images.Media._ID) ? (Object) (id + 1)
            : projection[column].equals(MediaStore.Images.Media.DATA)
                ? pictures.get(id).getAbsolutePath() : (Object) 0;
      cursor.addRow(row);
    }
    return cursor;
  }

  private static void findPictures(File folder, List<File> pictures) {
    File[] files = folder.listFiles();
    if (files == null)
      return;

    Arrays.sort(files);
    for (File file : files) {
      String name = file.getName().toLowerCase();
      if (file.isDirectory())
        findPictures(file, pictures);
      else if (name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png"))
        pictures.add(file);
    }
  }

  @Override
  public String getType(Uri uri) {
    return null;
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    return null;
  }

  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs) {
    return 0;
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    return 0;
  }
}

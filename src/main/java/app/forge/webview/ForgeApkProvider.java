/*
 * Serves one downloaded APK through a content URI so the Android installer can read it. The file
 * method picks where the download lives, and uri builds the matching address under the package's
 * ".forgeapk" authority. openFile and query both resolve to that one file whatever uri is passed.
 * Writes are refused: insert returns null, and update and delete report zero rows.
 */
package app.forge.webview;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

/** Entrega o APK baixado para o instalador do Android via content:// nomeado. */
public class ForgeApkProvider extends ContentProvider {

  /** Arquivo do download: cache externo abaixo do Android 7 (se houver), senão cache interno. */
  static File file(Context c) {
    // Below API 24 the external cache is used only when it exists. For example, API 23 with no
    // external storage falls through to the internal cache.
    if (Build.VERSION.SDK_INT < 24 && c.getExternalCacheDir() != null) {
      return new File(c.getExternalCacheDir(), "update.apk");
    }
    return new File(c.getCacheDir(), "update.apk");
  }

  static Uri uri(Context c) {
    return Uri.parse("content://" + c.getPackageName() + ".forgeapk/update.apk");
  }

  @Override public boolean onCreate() { return true; }

  @Override
  public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    File f = file(getContext());
    // With no download present, opening fails instead of handing out a descriptor to a missing
    // file.
    if (!f.exists()) throw new FileNotFoundException("sem atualização");
    return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection,
                      String[] selectionArgs, String sortOrder) {
    File f = file(getContext());
    MatrixCursor c = new MatrixCursor(new String[] {
        OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE
    });
    // length() is 0 when the file is absent, so query still returns one row.
    c.addRow(new Object[] { "update.apk", f.length() });
    return c;
  }

  @Override public String getType(Uri uri) { return "application/vnd.android.package-archive"; }

  @Override
  public Uri insert(Uri uri, ContentValues values) { return null; }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    return 0;
  }

  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }
}

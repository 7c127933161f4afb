/*
 * Serves one shareable PNG from the cache directory for read-only access. file resolves the fixed
 * path and creates the share folder when missing; uri builds a content URI carrying a timestamp.
 * openFile and query ignore the URI and always serve that same file, so every earlier URI now
 * points at the newest image. insert, update and delete change nothing.
 */
package app.forge.webview;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

// PNG compartilhável. Serve UM arquivo de troca (cacheDir/share/playscore.png),
// sobrescrito a cada compartilhamento — nunca acumula.
// A URI carrega ?t=<ms> pra cada compartilhamento ter uma URI diferente.
public class ForgeShareProvider extends ContentProvider {
  static File file(Context c) {
    File d = new File(c.getCacheDir(), "share");
    if (!d.exists()) d.mkdirs();
    return new File(d, "playscore.png");
  }
  static Uri uri(Context c) {
    // The authority is the package name plus ".forgeshare"; the t parameter only makes each URI
    // distinct and is never read back.
    return Uri.parse("content://" + c.getPackageName() + ".forgeshare/playscore.png?t=" + System.currentTimeMillis());
  }

  @Override public boolean onCreate() { return true; }

  @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    File f = file(getContext());
    // Opening before any image has been written fails here.
    if (!f.exists()) throw new FileNotFoundException("sem imagem");
    return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
  }
  @Override public String getType(Uri uri) { return "image/png"; }
  @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
    File f = file(getContext());
    MatrixCursor c = new MatrixCursor(new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE });
    // When the file is absent, File.length returns 0, so the size column reads 0.
    c.addRow(new Object[] { "playscore.png", f.length() });
    return c;
  }
  @Override public Uri insert(Uri uri, ContentValues v) { return null; }
  @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
  @Override public int delete(Uri uri, String s, String[] a) { return 0; }
}

/*
 * Lets the system play downloaded notification sounds. uri() turns a file name from
 * ForgeSounds.dir into a content URI, openFile maps the last path segment back to that file
 * read-only, and getType picks a MIME type from the extension.
 */
package app.forge.webview;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

// Serve UM arquivo de som da pasta ForgeSounds.dir, pelo nome exato na URI.
// Nomes com "/" ou ".." são recusados, então nada fora da pasta é exposto.
public class ForgeSoundProvider extends ContentProvider {
  static Uri uri(Context c, String name) {
    return Uri.parse("content://" + c.getPackageName() + ".forgesound/" + name);
  }
  @Override public boolean onCreate() { return true; }

  @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    // getLastPathSegment returns the decoded segment, so an escaped slash in the URI reaches the
    // check below as a literal "/".
    String name = uri.getLastPathSegment();
    if (name == null || name.contains("/") || name.contains("..")) throw new FileNotFoundException();
    File f = new File(ForgeSounds.dir(getContext()), name);
    if (!f.exists()) throw new FileNotFoundException(name);
    return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
  }
  @Override public String getType(Uri uri) {
    // String.valueOf turns a null segment into "null", which falls through to audio/ogg. For
    // example, "x.mp3" gives audio/mpeg, and "x.flac" gives audio/ogg.
    String p = String.valueOf(uri.getLastPathSegment());
    if (p.endsWith(".mp3")) return "audio/mpeg";
    if (p.endsWith(".wav")) return "audio/wav";
    if (p.endsWith(".m4a") || p.endsWith(".aac")) return "audio/mp4";
    return "audio/ogg";
  }
  /**
   * Returns no cursor, so callers get no display name or size for these files.
   */
  @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
  @Override public Uri insert(Uri uri, ContentValues v) { return null; }
  @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
  @Override public int delete(Uri uri, String s, String[] a) { return 0; }
}

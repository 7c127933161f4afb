/*
 * Tests Bridge.share and ForgeShareProvider. shared takes the next activity started, checks that
 * it is a chooser wrapping an image/png ACTION_SEND with the read grant, and returns that intent's
 * stream URI. read opens a URI through the content resolver. The tests expect both a data: URL and
 * bare base64 to be decoded. They also expect the provider to fail before any image exists, and to
 * answer queries with the file name and size.
 */
package app.forge.webview;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.util.Base64;

import java.io.FileNotFoundException;
import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {
  /**
   * The provider URI that the second test opens and queries directly.
   */
  private static final Uri SHARED = Uri.parse("content://com.meuapp.exemplo.forgeshare/playscore.png");
  /**
   * JUnit creates a new instance for each test method, so every test gets a fresh activity and
   * bridge.
   */
  private final MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
  private final MainActivity.Bridge forge = (MainActivity.Bridge) shadowOf(a.web).getJavascriptInterface("Forge");

  private byte[] read(Uri uri) throws Exception {
    try (InputStream in = a.getContentResolver().openInputStream(uri)) { return in.readAllBytes(); }
  }

  /** The stream of the ACTION_SEND that the chooser started by the last share wraps. */
  private Uri shared() {
    Intent chooser = shadowOf(a).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
    assertEquals(Intent.ACTION_SEND, send.getAction());
    assertEquals("image/png", send.getType());
    assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    return send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
  }

  // Job 8: the page hands over a PNG and a chooser shares it with read permission.
  @Test public void pageSharesAnImage() throws Exception {
    byte[] png = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 1, 2, 3};
    forge.share("data:image/png;base64," + Base64.encodeToString(png, Base64.NO_WRAP));
    assertArrayEquals(png, read(shared()));
    // This payload is 9 bytes against the first one's 11. Reading back exactly 9 shows a new share
    // replaces the file rather than adding to it.
    byte[] other = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 4};
    // With no comma present, the whole string is decoded as base64.
    forge.share(Base64.encodeToString(other, Base64.NO_WRAP));
    assertArrayEquals(other, read(shared()));
  }

  @Test public void providerReportsTheImageAndFailsWithoutOne() throws Exception {
    try {
      // Before any share, opening the URI must throw FileNotFoundException.
      read(SHARED);
      fail();
    } catch (FileNotFoundException expected) {}
    forge.share(Base64.encodeToString(new byte[42], Base64.NO_WRAP));
    try (Cursor c = a.getContentResolver().query(SHARED, null, null, null, null)) {
      assertTrue(c.moveToFirst());
      assertEquals("playscore.png", c.getString(0));
      // Column 1 is the size: 42 zero bytes were shared, so the size is 42.
      assertEquals(42, c.getLong(1));
    }
  }
}

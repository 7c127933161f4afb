/*
 * Tests ForgeSounds.sync and the sound content provider against a local Site. serve registers two
 * fake sound files: 300 bytes of 3 and 400 bytes of 4. It also stores the Site origin with a
 * trailing slash, while sound URLs start with "/". The tests expect: one download per version,
 * stored as type_version.ext; the type's channel moving to a "_c<version>" id that plays the file
 * through the provider; a new version replacing the old file; and an empty list clearing the
 * folder and restoring the bundled sound. The provider must refuse a path leaving its folder, and
 * must report a MIME type from the extension.
 */
package app.forge.webview;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.app.NotificationManager;
import android.net.Uri;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SoundsTest {
  private final Application app = RuntimeEnvironment.getApplication();
  private final byte[] golV3 = new byte[300], golV4 = new byte[400];
  private Site site;

  @Before public void serve() throws Exception {
    Arrays.fill(golV3, (byte) 3);
    Arrays.fill(golV4, (byte) 4);
    site = new Site();
    site.put("/s/gol3.ogg", golV3);
    site.put("/s/gol4.ogg", golV4);
    // The trailing slash makes the origin-plus-URL join handle a doubled slash.
    app.getSharedPreferences(ForgeSounds.PREFS, 0).edit().putString("origin", site.origin() + "/").commit();
  }

  @After public void stop() { site.close(); }

  private static byte[] read(Uri uri) throws Exception {
    try (InputStream in = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(uri)) {
      return in.readAllBytes();
    }
  }

  /**
   * Looks up the type's current channel id first, so the check follows whichever channel sync
   * chose.
   */
  private Uri channelSound(String type) {
    return app.getSystemService(NotificationManager.class)
        .getNotificationChannel(ForgeNotify.channelFor(app, type)).getSound();
  }

  // Job 4: sync downloads the server's sound and the type's channel plays it through the provider.
  @Test public void syncDownloadsTheSoundAndTheChannelPlaysIt() throws Exception {
    site.put("/api/sounds", "{\"gol\":{\"url\":\"/s/gol3.ogg\",\"ext\":\"ogg\",\"v\":3}}");
    ForgeSounds.sync(app);
    ForgeSounds.sync(app);
    // Two syncs of the same version fetch the file only once.
    assertEquals(1, site.asked.stream().filter("/s/gol3.ogg"::equals).count());
    // Type "gol" at version 3 with extension "ogg" gives the file name gol_3.ogg.
    assertTrue(new File(ForgeSounds.dir(app), "gol_3.ogg").exists());
    assertEquals("gol_c3", ForgeNotify.channelFor(app, "gol"));
    Uri sound = channelSound("gol");
    assertEquals("content://com.meuapp.exemplo.forgesound/gol_3.ogg", sound.toString());
    assertArrayEquals(golV3, read(sound));
  }

  @Test public void newVersionsReplaceAndRemovedSoundsAreDropped() throws Exception {
    site.put("/api/sounds", "{\"gol\":{\"url\":\"/s/gol3.ogg\",\"ext\":\"ogg\",\"v\":3}}");
    ForgeSounds.sync(app);
    site.put("/api/sounds", "{\"gol\":{\"url\":\"/s/gol4.ogg\",\"ext\":\"ogg\",\"v\":4}}");
    ForgeSounds.sync(app);
    assertFalse(new File(ForgeSounds.dir(app), "gol_3.ogg").exists());
    // The channel's sound now reads the 400-byte version 4 data.
    assertArrayEquals(golV4, read(channelSound("gol")));

    site.put("/api/sounds", "{}");
    ForgeSounds.sync(app);
    assertEquals(0, ForgeSounds.dir(app).list().length);
    // Once the server lists no sounds, the channel returns to "gol_v1" with the raw resource.
    assertEquals("gol_v1", ForgeNotify.channelFor(app, "gol"));
    assertEquals("android.resource://com.meuapp.exemplo/" + R.raw.som_gol, channelSound("gol").toString());
  }

  @Test public void providerRefusesPathsOutsideTheFolderAndNamesTheType() throws Exception {
    // The file is created first so the failure below comes from refusing the path, not from a
    // missing file.
    assertTrue(new File(app.getFilesDir(), "fora.ogg").createNewFile());
    try {
      // %2F decodes to "/", making the path "../fora.ogg", which points above the provider's
      // folder.
      read(Uri.parse("content://com.meuapp.exemplo.forgesound/..%2Ffora.ogg"));
      fail();
    } catch (FileNotFoundException expected) {}
    // The type comes from the ".mp3" extension alone; no such file exists.
    assertEquals("audio/mpeg", app.getContentResolver()
        .getType(Uri.parse("content://com.meuapp.exemplo.forgesound/gol_2.mp3")));
  }
}

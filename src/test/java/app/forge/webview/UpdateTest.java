/*
 * Tests the updater through the bridge. serve fills a 200,000-byte APK from Random(7), so its
 * content is the same on every run, and serves it at /app.apk. pageUntil runs main-looper tasks
 * and records each new forgeUpdate script until one for a given event. The first test expects
 * progress up to 100, then "done", then "permission" with the unknown-sources settings screen
 * opened. Once installs are allowed, install should report "installing" and open the installer on
 * a provider URI with the same bytes, name and size. The second expects a 404 to report "error",
 * leave nothing ready and leave no partial file.
 */
package app.forge.webview;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.provider.Settings;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
  private final byte[] apk = new byte[200_000];
  private Site site;
  private MainActivity a;
  private MainActivity.Bridge forge;

  @Before public void serve() throws Exception {
    new Random(7).nextBytes(apk);
    site = new Site();
    site.put("/app.apk", apk);
    a = Robolectric.buildActivity(MainActivity.class).setup().get();
    forge = (MainActivity.Bridge) shadowOf(a.web).getJavascriptInterface("Forge");
  }

  @After public void stop() { site.close(); }

  /** What the page gets through forgeUpdate(...) from now until the given event. */
  private List<String> pageUntil(String event) throws InterruptedException {
    List<String> got = new ArrayList<>();
    ShadowWebView web = shadowOf(a.web);
    String last = web.getLastEvaluatedJavascript();
    // The counter advances only on idle sleeps, so waiting stops after 1000 idle rounds of 5 ms.
    // Rounds that run tasks don't count.
    for (int i = 0; i < 1000; ) {
      String js = web.getLastEvaluatedJavascript();
      // The check compares references rather than text, so a repeat call with the same text is
      // still recorded.
      if (js != last) got.add(last = js);
      // The loop breaks after recording the target event, so that event is the last entry in the
      // list.
      if (js != null && js.startsWith("forgeUpdate(\"" + event)) break;
      if (!shadowOf(Looper.getMainLooper()).isIdle()) shadowOf(Looper.getMainLooper()).runOneTask();
      else { Thread.sleep(5); i++; }
    }
    return got;
  }

  // Job 7: download with progress, "permission" opens the settings, install hands the APK to the installer.
  @Test public void pageDownloadsAndInstallsTheUpdate() throws Exception {
    forge.update(site.origin() + "/app.apk");
    List<String> page = pageUntil("permission");
    assertTrue(page.toString(), page.contains("forgeUpdate(\"progress\",100,\"\")"));
    // The last entry is "permission", so the entry just before it must be "done".
    assertEquals("forgeUpdate(\"done\",100,\"\")", page.get(page.size() - 2));
    assertTrue(forge.updateReady());
    // The "permission" event comes with this package's unknown-sources settings screen being
    // opened.
    Intent settings = shadowOf(a).getNextStartedActivity();
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
    assertEquals("package:com.meuapp.exemplo", settings.getDataString());

    shadowOf(a.getPackageManager()).setCanRequestPackageInstalls(true);
    forge.install();
    // Idles the main looper so the posted forgeUpdate call runs before the check.
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("forgeUpdate(\"installing\",100,\"\")", shadowOf(a.web).getLastEvaluatedJavascript());
    Intent installer = shadowOf(a).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, installer.getAction());
    assertEquals("content://com.meuapp.exemplo.forgeapk/update.apk", installer.getDataString());
    try (InputStream in = a.getContentResolver().openInputStream(installer.getData())) {
      assertArrayEquals(apk, in.readAllBytes());
    }
    try (Cursor c = a.getContentResolver().query(installer.getData(), null, null, null, null)) {
      assertTrue(c.moveToFirst());
      assertEquals("update.apk", c.getString(0));
      assertEquals(apk.length, c.getLong(1));
    }
  }

  @Test public void aFailedDownloadReportsTheErrorAndLeavesNoFile() throws Exception {
    forge.update(site.origin() + "/nada.apk");
    // The error is the first script sent after the call, so no progress event comes before it; the
    // message includes the 404 status.
    assertEquals("forgeUpdate(\"error\",0,\"o servidor respondeu 404\")", pageUntil("error").get(0));
    assertFalse(forge.updateReady());
    // The partial download file in the cache directory must not remain after a failure.
    assertFalse(new File(a.getCacheDir(), "update.part").exists());
  }
}

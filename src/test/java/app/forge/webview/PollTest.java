/*
 * Tests notification polling against a local Site. In the first test, Bridge.push schedules the
 * job. Running it fetches /api/push/poll with the key and the since cursor, posts one notification
 * per item using the item's id, and saves "last" as the new cursor. pushOff then removes the job.
 * The second test calls ForgePollService.poll directly to check channel choice, sub text, tap
 * target, group summary and the watch flag. It also checks that a failed answer leaves the cursor
 * unchanged.
 */
package app.forge.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.SharedPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PollTest {
  private final Application app = RuntimeEnvironment.getApplication();
  private Site site;

  @Before public void serve() throws Exception {
    site = new Site();
    site.put("/api/sounds", "{}");
    // Points sound lookups at the Site, whose /api/sounds returns an empty object.
    app.getSharedPreferences(ForgeSounds.PREFS, 0).edit().putString("origin", site.origin()).commit();
  }

  @After public void stop() { site.close(); }

  private SharedPreferences push() { return app.getSharedPreferences(ForgePollService.PREFS, 0); }

  // Job 2: the page turns notifications on, the scheduled job polls and shows each item, the page turns them off.
  @Test public void pageTurnsNoticesOnAndTheJobShowsThem() throws Exception {
    // Item 1 has type "gol" and a url; item 2 is silent. "last":77 is the cursor to save.
    site.put("/api/push/poll", "{\"items\":[{\"id\":1,\"title\":\"Gol!\",\"body\":\"1x0\",\"ch\":\"gol\",\"url\":\"/jogo/5\"},"
        + "{\"id\":2,\"title\":\"Calado\",\"silent\":true}],\"last\":77}");
    MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
    MainActivity.Bridge forge = (MainActivity.Bridge) shadowOf(a.web).getJavascriptInterface("Forge");
    forge.push(site.origin(), "k1");
    JobScheduler js = app.getSystemService(JobScheduler.class);
    assertNotNull(js.getPendingJob(ForgePollService.JOB_ID));

    ForgePollService job = Robolectric.buildService(ForgePollService.class).create().get();
    // Called with null job parameters. The work finishes on another thread, so the test waits up
    // to about 5 s for the job to report finished.
    job.onStartJob(null);
    for (int i = 0; i < 500 && !shadowOf(job).getIsJobFinished(); i++) Thread.sleep(10);
    assertTrue(site.asked.contains("/api/push/poll?key=k1&since=0"));
    NotificationManager nm = app.getSystemService(NotificationManager.class);
    // The notification id equals the item's id.
    Notification gol = shadowOf(nm).getNotification(1);
    // With no downloaded sound for "gol", the test expects channel "gol_v1" playing the bundled
    // raw som_gol resource.
    assertEquals("gol_v1", gol.getChannelId());
    assertEquals("android.resource://com.meuapp.exemplo/" + R.raw.som_gol,
        nm.getNotificationChannel("gol_v1").getSound().toString());
    assertEquals(ForgeNotify.SILENT, shadowOf(nm).getNotification(2).getChannelId());
    assertEquals(77, push().getLong("since", 0));

    forge.pushOff();
    assertNull(js.getPendingJob(ForgePollService.JOB_ID));
  }

  @Test public void pollRules() throws Exception {
    push().edit().putString("origin", site.origin()).putString("key", "k").commit();
    // Item 3 has an unknown type "xyz" and a sub text, and shares group "j5" with item 4.
    // "watch":true should turn on live watching.
    site.put("/api/push/poll", "{\"items\":[{\"id\":3,\"title\":\"A\",\"group\":\"j5\",\"ch\":\"xyz\",\"url\":\"/jogo/5\",\"sub\":\"Série A\"},"
        + "{\"id\":4,\"title\":\"B\",\"group\":\"j5\"}],\"last\":9,\"watch\":true}");
    ForgePollService.poll(app);
    NotificationManager nm = app.getSystemService(NotificationManager.class);
    // Unknown type: the shared channel, with the sub text; the tap opens the item's url in MainActivity.
    Notification a = shadowOf(nm).getNotification(3);
    assertEquals(ForgeNotify.CHANNEL, a.getChannelId());
    assertEquals("Série A", a.extras.getCharSequence(Notification.EXTRA_SUB_TEXT).toString());
    assertEquals("/jogo/5", shadowOf(a.contentIntent).getSavedIntent().getStringExtra("url"));
    assertEquals(MainActivity.class.getName(),
        shadowOf(a.contentIntent).getSavedIntent().getComponent().getClassName());
    // Two notices of one group: a summary "2 avisos".
    Notification summary = shadowOf(nm).getNotification("g_j5".hashCode());
    // The summary text counts the group's notices: two items give "2 avisos".
    assertEquals("2 avisos", summary.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    assertTrue(ForgeLiveService.watching(app));
    assertEquals(9, push().getLong("since", 0));

    // A non-200 answer keeps the cursor.
    site.put("/api/push/poll", (byte[]) null);
    ForgePollService.poll(app);
    // The request carries the saved cursor 9, and the 404 leaves it unchanged.
    assertTrue(site.asked.contains("/api/push/poll?key=k&since=9"));
    assertEquals(9, push().getLong("since", 0));
  }
}

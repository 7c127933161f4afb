/*
 * Robolectric tests of the hand-off between MainActivity's start/stop and ForgeLiveService, run
 * against a local Site. Before each test, serve stores the Site origin in the sounds and poll
 * preferences, with poll key "k1". watch writes the watch flag with its timestamp, and polls
 * counts the requests the Site received under /api/push. One test expects a fresh watch to start
 * the service on stop and a restart to stop it. The other expects an old watch to start nothing,
 * and the service to stop itself after three empty polls.
 */
package app.forge.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class LiveTest {
  private final Application app = RuntimeEnvironment.getApplication();
  private final ShadowApplication shadowApp = shadowOf(app);
  private Site site;

  @Before public void serve() throws Exception {
    site = new Site();
    // Makes /api/sounds return 200 with an empty object instead of the Site's 404.
    site.put("/api/sounds", "{}");
    app.getSharedPreferences(ForgeSounds.PREFS, 0).edit().putString("origin", site.origin()).commit();
    app.getSharedPreferences(ForgePollService.PREFS, 0).edit()
        .putString("origin", site.origin()).putString("key", "k1").commit();
  }

  @After public void stop() { site.close(); }

  private void watch(long at) {
    app.getSharedPreferences(ForgePollService.PREFS, 0).edit()
        .putBoolean("watch", true).putLong("watch_at", at).commit();
  }

  /**
   * Counts from the Site's request log, which holds the full URI including the query, so every
   * poll request counts.
   */
  private long polls() { return site.asked.stream().filter(u -> u.startsWith("/api/push")).count(); }

  // Job 5: leaving the app while a match is watched starts the live service; coming back stops it.
  @Test public void leavingTheAppTracksTheMatchAndComingBackStopsIt() throws Exception {
    // A timestamp of now counts as a fresh watch.
    watch(System.currentTimeMillis());
    site.put("/api/push/poll", "{\"items\":[],\"watch\":true}");
    ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
    // Clears services started during setup, so the next one recorded must come from stop.
    shadowApp.clearStartedServices();
    c.pause().stop();
    Intent started = shadowApp.getNextStartedService();
    assertEquals(ForgeLiveService.class.getName(), started.getComponent().getClassName());

    ServiceController<ForgeLiveService> s = Robolectric.buildService(ForgeLiveService.class, started).create();
    assertEquals(ForgeLiveService.ID, shadowOf(s.get()).getLastForegroundNotificationId());
    shadowOf(Looper.getMainLooper()).idle();
    // The poll runs on another thread, so the test waits up to 500 × 10 ms (about 5 s) for the
    // first request.
    for (int i = 0; i < 500 && polls() < 1; i++) Thread.sleep(10);
    // since=0 because no cursor has been saved yet in this test.
    assertTrue(site.asked.contains("/api/push/poll?key=k1&since=0"));

    // Drains old stop records, so the next one recorded comes from restart's onStart.
    while (shadowApp.getNextStoppedService() != null) {}
    c.restart();
    assertEquals(ForgeLiveService.class.getName(), shadowApp.getNextStoppedService().getComponent().getClassName());
    s.destroy();
  }

  @Test public void noFreshWatchStartsNothingAndThreeEmptyPollsStopTheService() throws Exception {
    ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
    c.pause().stop();
    // Four hours old (4 × 3,600,000 ms); the test expects this to be too old to start the service.
    watch(System.currentTimeMillis() - 4 * 3600_000L);
    c.restart().pause().stop();
    assertNull(shadowApp.getNextStartedService());

    site.put("/api/push/poll", "{\"items\":[]}");
    ServiceController<ForgeLiveService> s = Robolectric.buildService(ForgeLiveService.class).create();
    for (int i = 0; i < 500 && !shadowOf(s.get()).isStoppedBySelf(); i++) {
      // Each round moves the main looper's clock forward 30 s so delayed polls can run, for up to
      // 500 rounds.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
      Thread.sleep(10);
    }
    assertTrue(shadowOf(s.get()).isStoppedBySelf());
    // Exactly three polls: the service stops itself after the third empty answer and makes no more
    // requests.
    assertEquals(3, polls());
    s.destroy();
  }
}

/*
 * Checks which page MainActivity loads and how the back button behaves. The first test starts from
 * the real launch intent and checks: the bare REMOTE_URL, JavaScript on, the "Forge" interface,
 * and the notification permission request. It then checks that a "url" extra loads REMOTE_URL plus
 * that path, both through onNewIntent and on a fresh start. The second test checks that back moves
 * through WebView history and finishes the activity when there is none.
 */
package app.forge.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  // Jobs 1 and 3: the launcher opens REMOTE_URL; a notification's url opens its page, also in an open app.
  @Test public void opensTheSiteAndTheNoticePage() {
    // Uses the package manager's launch intent, so the test also checks that the launcher entry
    // points at MainActivity.
    Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
        .getLaunchIntentForPackage(BuildConfig.APPLICATION_ID);
    assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
    ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, launch).setup();
    ShadowWebView web = shadowOf(c.get().web);
    System.out.println("MainActivity carregou " + web.getLastLoadedUrl());
    // With no "url" extra, nothing is appended to REMOTE_URL.
    assertEquals(BuildConfig.REMOTE_URL, web.getLastLoadedUrl());
    assertTrue(c.get().web.getSettings().getJavaScriptEnabled());
    assertNotNull(web.getJavascriptInterface("Forge"));
    // This only passes when Robolectric runs at API 33 or later, since onCreate requests the
    // permission only there.
    assertEquals(Manifest.permission.POST_NOTIFICATIONS,
        shadowOf(c.get()).getLastRequestedPermission().requestedPermissions[0]);

    // newIntent goes through onNewIntent on the same activity and WebView.
    c.newIntent(new Intent(launch).putExtra("url", "/jogo/5"));
    assertEquals(BuildConfig.REMOTE_URL + "/jogo/5", web.getLastLoadedUrl());
    MainActivity tapped = Robolectric.buildActivity(MainActivity.class,
        new Intent(launch).putExtra("url", "/jogo/5")).setup().get();
    assertEquals(BuildConfig.REMOTE_URL + "/jogo/5", shadowOf(tapped.web).getLastLoadedUrl());
  }

  @Test public void backGoesBackInThePageWhileItCan() {
    MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
    shadowOf(a.web).setCanGoBack(true);
    a.onBackPressed();
    // One press with history gives exactly one goBack call and leaves the activity running.
    assertEquals(1, shadowOf(a.web).getGoBackInvocations());
    assertTrue(!a.isFinishing());
    shadowOf(a.web).setCanGoBack(false);
    a.onBackPressed();
    // Without history, the default handler finishes the activity.
    assertTrue(a.isFinishing());
  }
}

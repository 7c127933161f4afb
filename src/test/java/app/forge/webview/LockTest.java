/*
 * Tests the lock cover and Bridge.lockStatus. start builds a fully set-up MainActivity, forge gets
 * its "Forge" bridge, and cover searches the views beside the WebView for a given text. The lock
 * setting outlasts an activity instance: lock(true) on one instance makes the next instance start
 * covered. The second test drives the device capability shadows and the BiometricPrompt shadow.
 */
package app.forge.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.Context;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class LockTest {
  private static MainActivity start() { return Robolectric.buildActivity(MainActivity.class).setup().get(); }

  private static MainActivity.Bridge forge(MainActivity a) {
    // The cast works because the object registered under "Forge" is a MainActivity.Bridge.
    return (MainActivity.Bridge) shadowOf(a.web).getJavascriptInterface("Forge");
  }

  /** The view over the WebView that holds the given text, or null. */
  private static View cover(MainActivity a, String text) {
    // The WebView's parent is the root FrameLayout that also holds the cover.
    ViewGroup root = (ViewGroup) a.web.getParent();
    for (int i = 0; i < root.getChildCount(); i++) {
      // The search goes only one level down: direct ViewGroup children of the root and their
      // direct TextView children. Text nested any deeper is not found.
      if (!(root.getChildAt(i) instanceof ViewGroup)) continue;
      ViewGroup col = (ViewGroup) root.getChildAt(i);
      for (int j = 0; j < col.getChildCount(); j++)
        if (col.getChildAt(j) instanceof TextView
            && text.contentEquals(((TextView) col.getChildAt(j)).getText())) return col.getChildAt(j);
    }
    return null;
  }

  // Job 6: the page turns the lock on, the next start covers the app; off, no cover.
  @Test public void pageSetsTheLockAndTheCoverShows() {
    forge(start()).lock(true);
    // A new instance runs onStart with the lock already on, so it should add the cover.
    MainActivity locked = start();
    assertNotNull(cover(locked, "App bloqueado"));
    assertNotNull(cover(locked, "Desbloquear"));
    forge(locked).lock(false);
    assertNull(cover(start(), "App bloqueado"));
  }

  @Test public void statusFollowsTheDeviceAndTheButtonUnlocksOnSuccessOnly() {
    MainActivity a = start();
    // The shadow controls what the bridge sees as the device's biometric ability.
    ShadowBiometricManager bm = Shadow.extract(a.getSystemService(BiometricManager.class));
    bm.setCanAuthenticate(false);
    assertEquals("none", forge(a).lockStatus());
    bm.setCanAuthenticate(true);
    assertEquals("ok", forge(a).lockStatus());
    // Android 9: a screen PIN alone can't unlock, as the prompt there takes fingerprints only.
    shadowOf(a.getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);
    int sdk = android.os.Build.VERSION.SDK_INT;
    // SDK_INT is saved and restored in finally, so the forced value of 28 cannot leak into other
    // tests.
    ReflectionHelpers.setStaticField(android.os.Build.VERSION.class, "SDK_INT", 28);
    try {
      // With the device secured by a screen lock but no fingerprint enrolled, the status at API 28
      // stays "none".
      assertEquals("none", forge(a).lockStatus());
      ShadowFingerprintManager fm = Shadow.extract(a.getSystemService(Context.FINGERPRINT_SERVICE));
      // Enrolling one fingerprint is enough to turn the API 28 status to "ok".
      fm.setDefaultFingerprints(1);
      assertEquals("ok", forge(a).lockStatus());
    } finally {
      ReflectionHelpers.setStaticField(android.os.Build.VERSION.class, "SDK_INT", sdk);
    }

    forge(a).lock(true);
    MainActivity locked = start();
    Button unlock = (Button) cover(locked, "Desbloquear");
    unlock.performClick();
    BiometricPrompt prompt = ShadowBiometricPrompt.getCurrentPrompt();
    assertNotNull(prompt);
    ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_CANCELED, "cancelado");
    // The prompt result is delivered through the main looper, so the test idles it before checking
    // the cover.
    shadowOf(Looper.getMainLooper()).idle();
    assertNotNull(cover(locked, "App bloqueado"));
    // The same button stays in place after the failure and opens a new prompt; only success
    // removes the cover.
    unlock.performClick();
    ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
    shadowOf(Looper.getMainLooper()).idle();
    assertNull(cover(locked, "App bloqueado"));
  }
}

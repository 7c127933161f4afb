/*
 * Locks the app behind device authentication on Android 9+, with the on/off switch kept as the
 * boolean "lock" in the "forge_app" preferences. status reports whether authentication can work on
 * this device, and authenticate opens a BiometricPrompt whose allowed methods depend on the API
 * level, matching the checks status makes. view builds a full-screen cover whose button only runs
 * the caller's callback, so showing the prompt and removing the cover are left to the caller.
 */
package app.forge.webview;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Bloqueio do app com a impressão digital ou o bloqueio do celular (Android 9+).
 * A preferência "lock" é o liga/desliga.
 */
public final class ForgeLock {
  private ForgeLock() {}

  private static SharedPreferences prefs(Context c) {
    return c.getSharedPreferences("forge_app", Context.MODE_PRIVATE);
  }

  /**
   * Below API 28 this returns false even when "lock" was stored as true, so an old device is never
   * locked by a prompt it cannot show.
   */
  public static boolean enabled(Context c) {
    return Build.VERSION.SDK_INT >= 28 && prefs(c).getBoolean("lock", false);
  }

  public static void set(Context c, boolean on) {
    prefs(c).edit().putBoolean("lock", on).apply();
  }

  /** ok | none (sem biometria/bloqueio cadastrado) | unsupported (Android < 9). */
  public static String status(Context c) {
    if (Build.VERSION.SDK_INT < 28) return "unsupported";
    try {
      if (Build.VERSION.SDK_INT >= 30) {
        // One call covers weak biometrics and device credential together; any result other than
        // BIOMETRIC_SUCCESS becomes "none", and so does an exception, such as a null manager,
        // through the catch below.
        return c.getSystemService(BiometricManager.class)
            .canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK
                | BiometricManager.Authenticators.DEVICE_CREDENTIAL)
            == BiometricManager.BIOMETRIC_SUCCESS ? "ok" : "none";
      }
      // API 28 authenticates with biometrics only, so it needs an enrolled fingerprint.
      if (Build.VERSION.SDK_INT == 28) {
        FingerprintManager fm = (FingerprintManager) c.getSystemService(Context.FINGERPRINT_SERVICE);
        return fm != null && fm.hasEnrolledFingerprints() ? "ok" : "none";
      }
      // On API 29 a PIN, pattern or password is enough, as authenticate also takes it there.
      KeyguardManager km = (KeyguardManager) c.getSystemService(Context.KEYGUARD_SERVICE);
      return km != null && km.isDeviceSecure() ? "ok" : "none";
    } catch (Exception e) { return "none"; }
  }

  /**
   * ok is true only on success; error then is null, otherwise the prompt's message, "erro",
   * "cancelado" or an exception message that may itself be null.
   */
  public interface Result { void on(boolean ok, String error); }

  public static void authenticate(Activity activity, String reason, Result cb) {
    if (Build.VERSION.SDK_INT < 28) { cb.on(false, "Android antigo demais para impressão digital"); return; }
    try {
      BiometricPrompt.Builder b = new BiometricPrompt.Builder(activity)
          .setTitle(activity.getString(R.string.app_name))
          .setSubtitle(reason)
          .setDescription("Use a impressão digital ou o bloqueio do celular");
      // These branches mirror status: on API 28, with no device credential allowed, the builder
      // requires a negative button, and its tap reports "cancelado" through the same callback.
      if (Build.VERSION.SDK_INT >= 30) {
        b.setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_WEAK
            | BiometricManager.Authenticators.DEVICE_CREDENTIAL);
      } else if (Build.VERSION.SDK_INT == 29) {
        b.setDeviceCredentialAllowed(true);
      } else {
        b.setNegativeButton("Cancelar", activity.getMainExecutor(),
            (d, w) -> cb.on(false, "cancelado"));
      }
      // The CancellationSignal is not kept, so code cannot dismiss the prompt. Only success and
      // error reach cb; a rejected fingerprint leaves the prompt open for another try.
      b.build().authenticate(new CancellationSignal(), activity.getMainExecutor(),
          new BiometricPrompt.AuthenticationCallback() {
            @Override public void onAuthenticationSucceeded(
                BiometricPrompt.AuthenticationResult r) { cb.on(true, null); }
            @Override public void onAuthenticationError(int code, CharSequence s) {
              cb.on(false, s == null ? "erro" : s.toString());
            }
          });
    } catch (Exception e) { cb.on(false, e.getMessage()); }
  }

  /** A tela cheia que cobre o app (ícone + toque em Desbloquear). */
  public static View view(Activity activity, Runnable onUnlock) {
    LinearLayout col = new LinearLayout(activity);
    col.setOrientation(LinearLayout.VERTICAL);
    col.setGravity(Gravity.CENTER);
    col.setBackgroundColor(activity.getResources().getColor(R.color.forge_theme));
    col.setClickable(true); // engole toques e não deixa eles chegarem no app
    // Sizes below are in dp times density; at density 2.75 the 88 dp icon is 242 px.
    float d = activity.getResources().getDisplayMetrics().density;

    ImageView icon = new ImageView(activity);
    icon.setImageResource(R.mipmap.ic_launcher);
    col.addView(icon, new LinearLayout.LayoutParams((int) (88 * d), (int) (88 * d)));

    TextView title = new TextView(activity);
    title.setText("App bloqueado");
    title.setTextColor(Color.WHITE);
    title.setTextSize(20);
    title.setPadding(0, (int) (18 * d), 0, (int) (4 * d));
    col.addView(title);

    TextView sub = new TextView(activity);
    sub.setText("Toque para entrar com a impressão digital");
    // The 0xd2 alpha is 210 of 255, about 82% opaque white, dimmer than the title.
    sub.setTextColor(0xd2ffffff);
    sub.setTextSize(14);
    col.addView(sub);

    Button btn = new Button(activity);
    btn.setText("Desbloquear");
    btn.setAllCaps(false);
    btn.setTextColor(activity.getResources().getColor(R.color.forge_theme));
    GradientDrawable bg = new GradientDrawable();
    bg.setColor(Color.WHITE);
    bg.setCornerRadius(24 * d);
    btn.setBackground(bg);
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
        (int) (200 * d), (int) (48 * d));
    lp.topMargin = (int) (28 * d);
    col.addView(btn, lp);

    // The cover does not remove itself; onUnlock runs on every tap, so repeated taps call it
    // again.
    btn.setOnClickListener(v -> onUnlock.run());
    return col;
  }
}

package app.forge.webview;

import android.app.Activity;
import android.widget.FrameLayout;

/**
 * Anúncios desativados nesta build: todos os métodos são inertes.
 */
public final class ForgeAds {
  private ForgeAds() {}
  /**
   * Always false in this build, so callers skip ad setup; init, banner and interstitial do
   * nothing.
   */
  public static boolean enabled() { return false; }
  public static void init(Activity activity, FrameLayout bar) {}
  public static void banner(Activity activity, boolean show, int height) {}
  // Retorna se o intersticial foi mostrado; aqui nunca é.
  public static boolean interstitial(Activity activity) { return false; }
}

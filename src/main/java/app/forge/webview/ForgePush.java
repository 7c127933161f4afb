package app.forge.webview;

import android.content.Context;

// Push desligado: nada aqui faz efeito; os avisos vêm do ForgePollService.
public final class ForgePush {
  public interface TokenListener { void onToken(String token); }
  private ForgePush() {}

  /**
   * Never calls the listener. token() is always "" and enabled() is always false.
   */
  public static void init(Context ctx, TokenListener listener) {}   // no-op

  public static String token(Context ctx) { return ""; }

  public static boolean enabled() { return false; }
}

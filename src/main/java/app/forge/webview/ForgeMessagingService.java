package app.forge.webview;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** Serviço vazio; não aceita bind. */
public class ForgeMessagingService extends Service {
  /**
   * onBind returns null, so binding fails; nothing else is overridden.
   */
  @Override public IBinder onBind(Intent i) { return null; }
}

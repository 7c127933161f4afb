package app.forge.webview;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

/**
 * Serviço em primeiro plano que, a cada 30s, chama ForgePollService.poll enquanto houver
 * jogo acompanhado. Para sozinho após três verificações seguidas sem jogo.
 */
public class ForgeLiveService extends Service {
  static final String CH = "acompanhar";
  static final int ID = 4202;
  /**
   * Keeps start() from launching twice; cleared in onDestroy and when startForeground fails.
   */
  static volatile boolean running;

  // há jogo marcado para acompanhar nas últimas 3 horas
  public static boolean watching(Context c) {
    SharedPreferences p = c.getSharedPreferences(ForgePollService.PREFS, Context.MODE_PRIVATE);
    // watch_at is in epoch millis and 3 h is 10,800,000 ms. A missing watch_at reads as 0, so the
    // age is huge and this returns false.
    return p.getBoolean("watch", false)
        && System.currentTimeMillis() - p.getLong("watch_at", 0) < 3 * 60 * 60 * 1000L;
  }

  private final Handler handler = new Handler(Looper.getMainLooper());
  private int semJogo = 0;
  private boolean destroyed; // a poll that ends after onDestroy must not reschedule tick

  private final Runnable tick = new Runnable() {
    @Override public void run() {
      Context c = getApplicationContext();
      // rede fora do main thread
      new Thread(() -> {
        try { ForgePollService.poll(c); } catch (Exception ignored) {}
        // The counter and the rescheduling run on the main looper, so semJogo is only touched from
        // that thread.
        handler.post(() -> {
          if (destroyed) return;
          semJogo = watching(c) ? 0 : semJogo + 1;
          // Three misses in a row, 30 s apart, stop the service; a single positive check resets
          // the count to 0.
          if (semJogo >= 3) { stopSelf(); return; } // sem partida ao vivo há ~90s
          handler.postDelayed(tick, 30_000);
        });
      }).start();
    }
  };

  public static void start(Context c) {
    if (running) return;
    // com push ativo e token disponível, o serviço não sobe
    if (ForgePush.enabled() && !ForgePush.token(c).isEmpty()) return;
    try {
      Intent i = new Intent(c, ForgeLiveService.class);
      // From API 26 a background start needs startForegroundService, and onCreate must then call
      // startForeground promptly.
      if (Build.VERSION.SDK_INT >= 26) c.startForegroundService(i);
      else c.startService(i);
    } catch (Exception ignored) {}
  }

  public static void stop(Context c) {
    try { c.stopService(new Intent(c, ForgeLiveService.class)); } catch (Exception ignored) {}
  }

  @Override public IBinder onBind(Intent i) { return null; }

  @Override
  public void onCreate() {
    super.onCreate();
    running = true;
    // canal discreto (sem som, sem badge); API < 26 usa prioridade mínima
    NotificationManager nm =
        (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    if (Build.VERSION.SDK_INT >= 26 && nm != null
        && nm.getNotificationChannel(CH) == null) {
      NotificationChannel nc = new NotificationChannel(CH, "Acompanhamento ao vivo",
          NotificationManager.IMPORTANCE_MIN);
      nc.setDescription("Aviso discreto enquanto o app acompanha os seus jogos ao vivo");
      nc.setShowBadge(false);
      nc.setSound(null, null);
      nm.createNotificationChannel(nc);
    }
    Intent it = new Intent(this, MainActivity.class);
    it.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
    // ID is also the request code. FLAG_IMMUTABLE is required when targeting API 31+.
    PendingIntent pi = PendingIntent.getActivity(this, ID, it,
        PendingIntent.FLAG_UPDATE_CURRENT
            | (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0));

    Notification.Builder b = Build.VERSION.SDK_INT >= 26 ? new Notification.Builder(this, CH) : new Notification.Builder(this);
    b.setSmallIcon(R.drawable.ic_stat_notify)
        .setContentTitle("A acompanhar os seus jogos ao vivo")
        .setContentText("Gols e resultados chegam na hora")
        .setOngoing(true)
        .setContentIntent(pi);
    if (Build.VERSION.SDK_INT < 26) b.setPriority(Notification.PRIORITY_MIN);
    try {
      // a partir do Android 10 o tipo do serviço vai na chamada
      if (Build.VERSION.SDK_INT >= 29) startForeground(ID, b.build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
      else startForeground(ID, b.build());
    }
    catch (Exception e) {
      // falhou ao subir em primeiro plano: desiste sem derrubar o processo
      running = false; stopSelf(); return;
    }
    // Only reached after startForeground succeeded, so the loop never runs without the
    // notification.
    handler.post(tick);
  }

  @Override
  public int onStartCommand(Intent i, int f, int startId) { return START_STICKY; }

  @Override
  public void onTimeout(int startId, int fgsType) { stopSelf(); }

  @Override
  public void onDestroy() {
    running = false;
    destroyed = true;
    handler.removeCallbacksAndMessages(null);
    super.onDestroy();
  }
}

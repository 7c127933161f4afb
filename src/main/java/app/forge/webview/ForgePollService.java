package app.forge.webview;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

// Verifica novas mensagens/eventos de tempos em tempos (JobService — a
// plataforma agenda, sem contar com o app aberto). Requer as permissões
// INTERNET e RECEIVE_BOOT_COMPLETED.
public class ForgePollService extends JobService {
  /**
   * Keys stored here: origin, key, since, watch and watch_at.
   */
  static final String PREFS = "forge_push";
  static final int JOB_ID = 4201;

  /**
   * origin and key are saved first because poll() reads them from prefs. Scheduling again with
   * JOB_ID replaces the earlier job. 15 * 60 * 1000 = 900,000 ms.
   */
  public static void schedule(Context ctx, String origin, String pushKey) {
    ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
      .putString("origin", origin).putString("key", pushKey).apply();
    JobScheduler js = (JobScheduler) ctx.getSystemService(Context.JOB_SCHEDULER_SERVICE);
    if (js == null) return;
    JobInfo job = new JobInfo.Builder(JOB_ID, new ComponentName(ctx, ForgePollService.class))
      .setPeriodic(15 * 60 * 1000)                       // ~a cada 15min, o mínimo do Android
      .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
      .setPersisted(true)
      .build();
    js.schedule(job);
  }

  public static void cancel(Context ctx) {
    JobScheduler js = (JobScheduler) ctx.getSystemService(Context.JOB_SCHEDULER_SERVICE);
    if (js != null) js.cancel(JOB_ID);
  }

  /**
   * onStartJob runs on the main thread, so the network call goes to its own thread. Any exception
   * is swallowed, and jobFinished(false) asks for no retry; the next period polls again.
   */
  @Override public boolean onStartJob(JobParameters params) {
    new Thread(() -> {
      try { poll(getApplicationContext()); } catch (Exception ignored) {}
      jobFinished(params, false);
    }).start();
    return true;                                          // trabalho termina de forma assíncrona
  }
  @Override public boolean onStopJob(JobParameters params) { return true; }

  /**
   * Without origin or key, nothing happens. "since" is the server cursor: the response's "last"
   * becomes the next "since", and a missing "last" keeps the old one.
   */
  static void poll(Context ctx) throws Exception {
    SharedPreferences p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    String origin = p.getString("origin", null), key = p.getString("key", null);
    if (origin == null || key == null) return;
    long since = p.getLong("since", 0);

    HttpURLConnection con = (HttpURLConnection)
      new URL(origin + "/api/push/poll?key=" + URLEncoder.encode(key, "UTF-8") + "&since=" + since).openConnection();
    con.setConnectTimeout(15000);
    con.setReadTimeout(15000);
    // Any non-200 response returns without moving "since", so the same items are asked for again
    // next time.
    if (con.getResponseCode() != 200) { con.disconnect(); return; }

    StringBuilder sb = new StringBuilder();
    try (BufferedReader r = new BufferedReader(new InputStreamReader(con.getInputStream(), "UTF-8"))) {
      String line; while ((line = r.readLine()) != null) sb.append(line);
    }
    JSONObject res = new JSONObject(sb.toString());
    JSONArray items = res.optJSONArray("items");
    if (items != null) {
      for (int i = 0; i < items.length(); i++) {
        JSONObject it = items.getJSONObject(i);
        // An item without "id" uses its array index, so such items from later polls replace
        // earlier ones with the same index.
        ForgeNotify.show(ctx, it.optInt("id", i), it.optString("title"), it.optString("body"), it.optString("url", "/"),
          // "silent" tem prioridade sobre o canal "ch".
          it.optBoolean("silent", false) ? ForgeNotify.SILENT : it.optString("ch", null),
          it.optString("sub", null),   // texto de contexto do servidor — opcional
          it.optString("group", null));// agrupamento — opcional
      }
    }
    // "since" is saved only after every item was shown. An exception earlier leaves it unchanged,
    // and those items come again.
    SharedPreferences.Editor ed = p.edit().putLong("since", res.optLong("last", since));
    // Sinal do modo espelho: só atualiza quando o servidor manda o campo,
    // carimbado com a hora do celular.
    if (res.has("watch")) ed.putBoolean("watch", res.optBoolean("watch", false))
                            .putLong("watch_at", System.currentTimeMillis());
    ed.apply();
    ForgeSounds.syncAsync(ctx);   // sincroniza os sons em segundo plano
  }
}

package app.forge.webview;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONObject;

/** Baixa os sons de notificação do admin (baixados uma vez, reusados offline) e atualiza os
 *  canais de notificação. O audio vem do backend, versionado. */
public final class ForgeSounds {
  private ForgeSounds() {}
  static final String PREFS = "forge_sounds";

  static String origin(Context c) {
    String o = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("origin",
        "https://backend.example");
    if (o == null || o.isEmpty()) return null;
    while (o.endsWith("/")) o = o.substring(0, o.length() - 1);
    return o;
  }

  static File dir(Context c) {
    File d = new File(c.getFilesDir(), "sounds");
    if (!d.exists()) d.mkdirs();
    return d;
  }

  /** arquivo local (ja baixado) do som `key`, ou null se ainda nao sincronizou */
  static String file(Context c, String key) {
    SharedPreferences p = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    String name = p.getString("k_" + key, null);
    if (name == null) return null;
    File f = new File(dir(c), name);
    return (f.exists() && f.length() > 100) ? name : null;
  }

  public static void syncAsync(Context ctx) {
    final Context c = ctx.getApplicationContext();
    // throttle: no maximo 1 sync a cada 15min (evita bater na API toda abertura)
    SharedPreferences p = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    if (System.currentTimeMillis() - p.getLong("at", 0) < 15 * 60 * 1000) return;
    p.edit().putLong("at", System.currentTimeMillis()).apply();
    new Thread(() -> { try { sync(c); } catch (Exception ignored) {} }).start();
  }

  static synchronized void sync(Context c) throws Exception {
    String origin = origin(c);
    if (origin == null) return;
    JSONObject sounds =
        new JSONObject(get(origin + "/api/sounds")); // { key: {url, ext, v} }
    SharedPreferences p = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    SharedPreferences.Editor e = p.edit();
    boolean changed = false;
    Set<String> keep = new HashSet<>();

    // som REMOVIDO no admin -> apaga a chave de versao (senao o app
    // continuaria tocando o audio antigo offline)
    for (String key : ForgeNotify.kinds()) {
      if (!sounds.has(key) && p.contains("k_" + key)) {
        e.remove("k_" + key);
        changed = true;
      }
    }

    Iterator<String> it = sounds.keys();
    while (it.hasNext()) {
      String key = it.next();
      JSONObject s = sounds.getJSONObject(key);
      int v = s.optInt("v", 1);
      String ext = s.optString("ext", "ogg").replaceAll("[^a-z0-9]", "");
      // nome inclui a versao -> trocar o arquivo no admin baixa o novo
      String name = key + "_" + v + "." + ext;
      File f = new File(dir(c), name);
      if (!isDirectChild(dir(c), f)) continue;
      if (!f.exists() || f.length() < 100) {
        download(origin + s.getString("url"), f);
      }
      if (!name.equals(p.getString("k_" + key, null))) {
        e.putString("k_" + key, name);
        changed = true;
      }
      keep.add(name);
    }
    e.apply();

    // LIMPEZA: apaga o que ficou fora (versao/tipo antigo) pra nao encher a memoria
    File[] files = dir(c).listFiles();
    if (files != null) {
      for (File f : files) if (!keep.contains(f.getName())) f.delete();
    }

    // sons mudaram -> (re)cria os canais
    if (changed) ForgeNotify.refreshChannels(c);
  }

  private static boolean isDirectChild(File base, File f) throws IOException {
    File parent = f.getCanonicalFile().getParentFile();
    return parent != null && parent.equals(base.getCanonicalFile());
  }

  private static String get(String url) throws Exception {
    HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
    c.setConnectTimeout(15000);
    c.setReadTimeout(15000);
    int code = c.getResponseCode();
    if (code != 200) { c.disconnect(); throw new Exception("HTTP " + code); }
    StringBuilder sb = new StringBuilder();
    try (BufferedReader r =
        new BufferedReader(
            new InputStreamReader(c.getInputStream(), "UTF-8"))) {
      String l;
      while ((l = r.readLine()) != null) sb.append(l);
    }
    return sb.toString();
  }

  private static void download(String url, File dest) throws Exception {
    HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
    c.setConnectTimeout(15000);
    c.setReadTimeout(30000);
    int code = c.getResponseCode();
    if (code != 200) { c.disconnect(); throw new Exception("HTTP " + code); }
    File tmp = new File(dest.getPath() + ".tmp");
    try (InputStream in = c.getInputStream();
        OutputStream out = new FileOutputStream(tmp)) {
      byte[] buf = new byte[16384];
      int n;
      while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
    }
    if (!tmp.renameTo(dest)) throw new Exception("não gravou");
  }
}

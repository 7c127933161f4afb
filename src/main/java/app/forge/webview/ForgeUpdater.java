/*
 * Downloads an update APK on a worker thread into "update.part" beside the path given by
 * ForgeApkProvider.file, reports percentages through Progress, then renames it into place and
 * starts the system installer. install hops to the UI thread and, when the app may not install
 * packages yet, opens the settings screen instead of the installer. While the running flag is set,
 * calls to download return without doing anything. Events arrive as progress, done, then
 * installing or permission, or as error at any failing step.
 */
package app.forge.webview;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Baixa o APK da release (com progresso) e abre o instalador. */
public class ForgeUpdater {
  public interface Progress {
    void on(
        String event,
        int pct,
        String msg); // event: progress | done | installing | error | permission
  }

  /**
   * volatile so that the worker's reset in finally is seen by later download calls on other
   * threads.
   */
  private static volatile boolean running = false;

  public static void download(Activity a, String url, Progress cb) {
    if (running) return;
    running = true;
    new Thread(
            () -> {
              File partial = new File(ForgeApkProvider.file(a).getParentFile(), "update.part");
              File finalF = ForgeApkProvider.file(a);
              try {
                HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
                c.setConnectTimeout(20000);
                c.setReadTimeout(30000);
                c.setInstanceFollowRedirects(true);
                int code = c.getResponseCode();
                if (code != 200) {
                  c.disconnect();
                  throw new Exception("o servidor respondeu " + code);
                }
                // -1 when the server sends no length; then no progress events fire, only done.
                long total = c.getContentLength();
                byte[] buf = new byte[32768];
                int n;
                long read = 0;
                int lastPct = -1;
                try (InputStream in = c.getInputStream();
                    FileOutputStream out = new FileOutputStream(partial)) {
                  while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                    read += n;
                    if (total > 0) {
                      // long arithmetic before dividing, e.g. 512000 read of 1024000 gives 50;
                      // firing only on change caps progress calls at 101.
                      int pct = (int) (read * 100 / total);
                      if (pct != lastPct) {
                        lastPct = pct;
                        cb.on("progress", pct, "");
                      }
                    }
                  }
                }
                // the old APK is removed first so the rename does not meet an existing target.
                if (finalF.exists()) finalF.delete();
                if (!partial.renameTo(finalF)) throw new Exception("não consegui guardar o arquivo");
                cb.on("done", 100, "");
                install(a, cb);
              } catch (Exception e) {
                // any failure, including a failed rename, drops the partial file so the next
                // attempt starts clean; this callback runs on the worker thread.
                partial.delete();
                cb.on("error", 0, e.getMessage() == null ? "erro" : e.getMessage());
              } finally {
                running = false;
              }
            })
        .start();
  }

  /** abre o instalador (pede permissão "instalar apps" se precisar) */
  public static void install(Activity a, Progress cb) {
    a.runOnUiThread(
        () -> {
          try {
            // Android 8+: precisa liberar "instalar apps desconhecidos" pro app
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && !a.getPackageManager().canRequestPackageInstalls()) {
              // returns without installing, so the caller must invoke install again after
              // permission is granted.
              cb.on("permission", 100, "");
              a.startActivity(
                  new Intent(
                      Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                      Uri.parse("package:" + a.getPackageName())));
              return;
            }
            Intent i = new Intent(Intent.ACTION_VIEW);
            if (Build.VERSION.SDK_INT >= 24) {
              i.setDataAndType(
                  ForgeApkProvider.uri(a), "application/vnd.android.package-archive");
              i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } else {
              File f = ForgeApkProvider.file(a);
              f.setReadable(true, false);
              i.setDataAndType(Uri.fromFile(f), "application/vnd.android.package-archive");
            }
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            a.startActivity(i);
            cb.on("installing", 100, "");
          } catch (Exception e) {
            cb.on("error", 0, e.getMessage() == null ? "erro" : e.getMessage());
          }
        });
  }

  /**
   * the APK only appears after a complete download is renamed, so existence implies a finished
   * file.
   */
  public static boolean ready(Activity a) {
    return ForgeApkProvider.file(a).exists();
  }
}

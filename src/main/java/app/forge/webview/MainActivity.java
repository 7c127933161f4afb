/*
 * Shows the remote site in a WebView with JavaScript and DOM storage, and exposes a "Forge" object
 * whose methods pass page requests to the poll, lock, updater and share helpers. onCreate puts the
 * WebView inside a FrameLayout so a lock cover can later be stacked above it, then loads
 * REMOTE_URL plus an optional "url" path extra. onNewIntent loads a new path the same way. onStart
 * adds the lock cover when the lock is on and stops the live service. onStop starts that service
 * again when ForgeLiveService.watching reports true. Updater events reach the page as
 * forgeUpdate(event, pct, msg) calls made on the UI thread.
 */
package app.forge.webview;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.io.FileOutputStream;

import org.json.JSONObject;

/** A tela do app: o site de REMOTE_URL num WebView, com a ponte "Forge" para os recursos nativos. */
public class MainActivity extends Activity {
  /**
   * Package-private because the tests read this field to reach the WebView's shadow.
   */
  WebView web;
  /**
   * A FrameLayout draws later children on top, so the lock view added in onStart covers the
   * WebView.
   */
  private FrameLayout root;
  private View lock; // a capa do bloqueio, enquanto cobre o app

  @Override protected void onCreate(Bundle state) {
    super.onCreate(state);
    if (getResources().getBoolean(R.bool.forge_fullscreen))
      getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    // The light status bar flag exists only from API 23, so older devices skip it even when the
    // resource is true.
    if (Build.VERSION.SDK_INT >= 23 && getResources().getBoolean(R.bool.forge_light_status_bar))
      getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
    web = new WebView(this);
    web.getSettings().setJavaScriptEnabled(true);
    web.getSettings().setDomStorageEnabled(true);
    web.setWebViewClient(new WebViewClient()); // links do site abrem no próprio app
    web.setBackgroundColor(getResources().getColor(R.color.forge_background));
    // Pages call this object under the name "Forge", and the tests look it up by that same name.
    web.addJavascriptInterface(new Bridge(), "Forge");
    root = new FrameLayout(this);
    root.addView(web);
    setContentView(root);
    String url = getIntent().getStringExtra("url");
    // The extra is a path appended to REMOTE_URL, so "/jogo/5" loads REMOTE_URL + "/jogo/5". With
    // no extra, the bare REMOTE_URL is loaded.
    web.loadUrl(BuildConfig.REMOTE_URL + (url == null ? "" : url));
    // POST_NOTIFICATIONS is a runtime permission only from API 33, so older versions make no
    // request.
    if (Build.VERSION.SDK_INT >= 33)
      requestPermissions(new String[] {Manifest.permission.POST_NOTIFICATIONS}, 1);
  }

  // Toque numa notificação com o app já aberto (SINGLE_TOP): abre a página do aviso.
  @Override protected void onNewIntent(Intent i) {
    super.onNewIntent(i);
    // Without setIntent, a later getIntent would still return the launch intent.
    setIntent(i);
    String url = i.getStringExtra("url");
    // Unlike onCreate, an intent without a url leaves the current page as it is.
    if (url != null) web.loadUrl(BuildConfig.REMOTE_URL + url);
  }

  @Override protected void onStart() {
    super.onStart();
    // The null check stops a second cover from being stacked when onStart runs again before an
    // unlock.
    if (ForgeLock.enabled(this) && lock == null) {
      lock = ForgeLock.view(this, () -> ForgeLock.authenticate(this, "Desbloqueie para entrar",
          (ok, error) -> {
            // Only a successful authentication removes the cover; an error or cancel leaves it in
            // place so the button can be pressed again.
            if (ok && lock != null) { root.removeView(lock); lock = null; }
          }));
      root.addView(lock);
    }
    // Runs on every start, so the live service is never left running while the activity is
    // visible.
    ForgeLiveService.stop(this);
  }

  @Override protected void onStop() {
    super.onStop();
    if (ForgeLiveService.watching(this)) ForgeLiveService.start(this);
  }

  @Override public void onBackPressed() {
    // Back moves through the site's history first. Only when there is no history does the default
    // behaviour finish the activity.
    if (web.canGoBack()) web.goBack();
    else super.onBackPressed();
  }

  // Eventos do download/instalação para a página: forgeUpdate(event, pct, msg).
  private final ForgeUpdater.Progress progress = (event, pct, msg) -> runOnUiThread(() ->
      web.evaluateJavascript("forgeUpdate(" + JSONObject.quote(event) + "," + pct + ","
          + JSONObject.quote(msg) + ")", null));

  /** window.Forge na página. */
  class Bridge {
    @JavascriptInterface public void push(String origin, String key) {
      ForgePollService.schedule(MainActivity.this, origin, key);
    }
    @JavascriptInterface public void pushOff() { ForgePollService.cancel(MainActivity.this); }
    @JavascriptInterface public void lock(boolean on) { ForgeLock.set(MainActivity.this, on); }
    @JavascriptInterface public String lockStatus() { return ForgeLock.status(MainActivity.this); }
    @JavascriptInterface public void update(String url) {
      ForgeUpdater.download(MainActivity.this, url, progress);
    }
    @JavascriptInterface public boolean updateReady() { return ForgeUpdater.ready(MainActivity.this); }
    @JavascriptInterface public void install() { ForgeUpdater.install(MainActivity.this, progress); }

    // png: base64, aceito também como URL data: (o prefixo até a vírgula é pulado).
    @JavascriptInterface public void share(String png) {
      // FileOutputStream truncates the file, so each share replaces the previous image. When there
      // is no comma, indexOf returns -1 and +1 gives 0, so the whole string is decoded;
      // "data:image/png;base64,AAA" is decoded from just after the comma.
      try (FileOutputStream out = new FileOutputStream(ForgeShareProvider.file(MainActivity.this))) {
        out.write(Base64.decode(png.substring(png.indexOf(',') + 1), Base64.DEFAULT));
      } catch (Exception e) { return; }
      // The read grant lets the app the user picks open the content URI it receives.
      Intent send = new Intent(Intent.ACTION_SEND).setType("image/png")
          .putExtra(Intent.EXTRA_STREAM, ForgeShareProvider.uri(MainActivity.this))
          .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      startActivity(Intent.createChooser(send, "Compartilhar"));
    }
  }
}

package app.forge.webview;

/* Definições geradas no build (BuildConfig padrão, com campos extras do Forge). */
public final class BuildConfig {
  public static final String APPLICATION_ID = "com.meuapp.exemplo";
  public static final String VERSION_NAME = "1.0.42";
  public static final int VERSION_CODE = 43;

  public static final String REMOTE_URL = "https://app-servidor.example";
  public static final String CONTENT_MODE = "online";

  public static final String BUILD_TYPE = "release";
  public static final boolean DEBUG = false;
  public static final String ADMOB_BANNER = "";
  public static final String ADMOB_INTER = "";
}

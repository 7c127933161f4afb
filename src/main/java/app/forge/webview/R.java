package app.forge.webview;

public final class R {
  private R() {}

  public static final class color {
    public static int forge_background = 0x7f020000;
    public static int forge_theme = 0x7f020001;

    private color() {}
  }

  public static final class bool {
    public static int forge_fullscreen = 0x7f010000;
    public static int forge_light_status_bar = 0x7f010001;

    private bool() {}
  }

  public static final class style {
    public static int AppTheme = 0x7f070000;

    private style() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f040000;

    private mipmap() {}
  }

  public static final class drawable {
    public static int ic_stat_notify = 0x7f030000;

    private drawable() {}
  }

  public static final class string {
    public static int app_name = 0x7f060000;

    private string() {}
  }

  public static final class raw {
    public static int som_bilhete = 0x7f050000;
    public static int som_cartao = 0x7f050001;
    public static int som_fim = 0x7f050002;
    public static int som_geral = 0x7f050003;
    public static int som_gol = 0x7f050004;
    public static int som_inicio = 0x7f050005;
    public static int som_intervalo = 0x7f050006;

    private raw() {}
  }
}

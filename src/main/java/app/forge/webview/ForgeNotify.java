package app.forge.webview;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;

import org.json.JSONArray;

// Exibe as notificações do app em todas as versões do Android.
//
// Cada tipo de aviso tem o SEU canal, com som e vibração próprios. No Android 8+
// o som pertence ao CANAL, não à notificação — então cada canal é criado com o
// som fixo. Se o som mudar, é criado um canal com outro id, porque o Android
// não deixa trocar o som de um canal existente.
public final class ForgeNotify {
  public static final String CHANNEL = "jogos";
  public static final String SILENT = "silencioso";

  private ForgeNotify() {}

  /**
   * Attributes shared by every per-type channel sound: a sonification clip with notification
   * usage.
   */
  private static AudioAttributes attrs() {
    return new AudioAttributes.Builder()
      .setUsage(AudioAttributes.USAGE_NOTIFICATION)
      .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
      .build();
  }

  // {tipo, rótulo, descrição, som embarcado em res/raw (som_<nome>)}.
  //
  // VER entra no id do canal com som embarcado. O Android IGNORA mudanças de
  // configuração de um canal que já existe; trocar o id cria um canal novo, e
  // os ids antigos do mesmo tipo são apagados em channelFor.
  private static final String VER = "_v1";
  /**
   * Columns: [0] type key used in channel ids and ForgeSounds lookups, [1] channel name, [2]
   * channel description, [3] bundled sound suffix looked up as raw "som_<k[3]>". Several types
   * share one bundled sound, e.g. "segundo_tempo" reuses "inicio".
   */
  private static final String[][] KINDS = {
    {"gol",      "Gols",              "Quando sai um gol",                  "gol"},
    {"inicio",   "Início do jogo",    "Apito inicial",                      "inicio"},
    {"intervalo","Intervalo",         "Fim do 1º tempo",                    "intervalo"},
    {"segundo_tempo","Começo do 2º tempo","Recomeço do jogo",               "inicio"},
    {"fim",      "Fim do jogo",       "Apito final e resultado",            "fim"},
    {"vermelho", "Cartão vermelho",   "Expulsões",                          "cartao"},
    {"amarelo",  "Cartão amarelo",    "Cartões amarelos (se ligar nas definições)","cartao"},
    {"escalacao","Escalações",        "Escalações confirmadas",             "geral"},
    {"adiado",   "Adiamentos",        "Jogos adiados ou cancelados",        "geral"},
    {"bilhete",  "Bilhetes do dia",   "Novos bilhetes do motor",            "bilhete"},
    {"vivo",     "Oportunidades ao vivo","Entradas do motor durante os jogos","bilhete"},
    {"green",    "Bilhete GREEN",     "Quando um bilhete seu bate",         "bilhete"},
    {"red",      "Bilhete perdido",   "Quando um bilhete seu não bate",     "geral"},
    {"geral",    "Outros avisos",     "Desafio, planos e avisos do app",    "geral"},
  };

  static String[] kinds() {
    String[] out = new String[KINDS.length];
    for (int i = 0; i < KINDS.length; i++) out[i] = KINDS[i][0];
    return out;
  }

  /**
   * Returns the row for a type key, or null for null or unknown keys. "cartao" resolves to the
   * "vermelho" row, so both share one channel.
   */
  private static String[] find(String ch) {
    // COMPAT: o token "cartao" vale como "vermelho".
    if ("cartao".equals(ch)) ch = "vermelho";
    for (String[] k : KINDS) if (k[0].equals(ch)) return k;
    return null;
  }

  /**
   * Returns 0 when no raw resource "som_<typeKey>" is bundled.
   */
  private static int rawSound(Context c, String typeKey) {
    return c.getResources().getIdentifier("som_" + typeKey, "raw", c.getPackageName());
  }

  // Canal do tipo, criado sob demanda com o áudio escolhido pelo dono.
  // Sem som escolhido → som embarcado em res/raw. Sem NADA → canal "jogos".
  public static String channelFor(Context ctx, String ch) {
    // Null, empty, "sistema" and unknown types all land on the shared CHANNEL, which has no sound
    // of its own and so plays the phone's default.
    if (ch == null || ch.isEmpty()) return CHANNEL;
    if (SILENT.equals(ch)) return SILENT;
    if ("sistema".equals(ch)) return CHANNEL;
    String[] k = find(ch);
    if (k == null) return CHANNEL;
    // There are no channels before API 26. The returned key is never used to build a notification
    // there; show() sets the sound instead.
    if (Build.VERSION.SDK_INT < 26) return k[0]; // pré-O: som vai direto na notify

    NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
    if (nm == null) return CHANNEL;
    String soundFile = ForgeSounds.file(ctx, k[0]);
    Uri uri;
    String chId;
    if (soundFile != null) {
      // Canal NOVO por arquivo novo: o Android não troca o som de canal existente.
      chId = k[0] + "_c" + soundFile.replaceAll("[^0-9]", "");
      uri = ForgeSoundProvider.uri(ctx, soundFile);
      // Quem toca o som é o sistema: precisa de permissão de leitura na URI.
      try { ctx.grantUriPermission("com.android.systemui", uri, Intent.FLAG_GRANT_READ_URI_PERMISSION); } catch (Exception ignored) {}
      try { ctx.grantUriPermission("android", uri, Intent.FLAG_GRANT_READ_URI_PERMISSION); } catch (Exception ignored) {}
    } else {
      int res = rawSound(ctx, k[3]);
      // With no server file and no bundled sound, the type falls back to the shared channel.
      if (res == 0) return CHANNEL;
      chId = k[0] + VER;
      uri = Uri.parse("android.resource://" + ctx.getPackageName() + "/" + res);
    }
    // Creation and cleanup run only when this id does not exist yet, so repeated calls with an
    // unchanged sound cost one lookup.
    if (nm.getNotificationChannel(chId) == null) {
      NotificationChannel nc = new NotificationChannel(chId, k[1], NotificationManager.IMPORTANCE_HIGH);
      nc.setDescription(k[2]);
      nc.enableVibration(true);
      // Gol tem vibração própria, mais longa; os outros tipos, dois toques curtos.
      nc.setVibrationPattern("gol".equals(k[0]) ? new long[]{0, 180, 90, 180, 90, 420}
                                                 : new long[]{0, 160, 80, 160});
      nc.setSound(uri, attrs());
      nm.createNotificationChannel(nc);
      // Apaga as versões antigas do canal deste tipo.
      for (NotificationChannel e : nm.getNotificationChannels()) {
        String id = e.getId();
        if (!id.equals(chId) && (id.startsWith(k[0] + "_c") || id.equals(k[0] + VER)))
          nm.deleteNotificationChannel(id);
      }
    }
    return chId;
  }

  // Cria/atualiza TODOS os canais a partir do que já veio (arquivo ou embarcado).
  static void refreshChannels(Context ctx) {
    if (Build.VERSION.SDK_INT < 26) return;
    for (String[] k : KINDS) channelFor(ctx, k[0]);
  }

  // Idempotente. Chamar antes de criar qualquer notificação.
  public static void ensureChannel(Context ctx) {
    if (Build.VERSION.SDK_INT < 26) return;
    NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
    if (nm == null) return;
    if (nm.getNotificationChannel(CHANNEL) == null) {
      NotificationChannel ch = new NotificationChannel(CHANNEL, "Jogos e alertas", NotificationManager.IMPORTANCE_HIGH);
      ch.setDescription("Avisos com o som do celular");
      ch.enableVibration(true);
      nm.createNotificationChannel(ch);
    }
    if (nm.getNotificationChannel(SILENT) == null) {
      NotificationChannel ch = new NotificationChannel(SILENT, "Avisos silenciosos", NotificationManager.IMPORTANCE_LOW);
      ch.setDescription("Aparecem na barra sem tocar nem vibrar");
      ch.enableVibration(false);
      ch.setSound(null, null);
      nm.createNotificationChannel(ch);
    }
    // Remove o canal antigo "cartao_v1".
    if (nm.getNotificationChannel("cartao_v1") != null) nm.deleteNotificationChannel("cartao_v1");
    // Garante o canal de todo tipo: sem som do servidor, toca o embarcado.
    refreshChannels(ctx);
  }

  /**
   * No type given: the shared CHANNEL with the default sound.
   */
  public static void show(Context ctx, int id, String title, String body, String url) {
    show(ctx, id, title, body, url, null, null, null);
  }

  /**
   * true selects the SILENT channel; false selects the shared CHANNEL.
   */
  public static void show(Context ctx, int id, String title, String body, String url, boolean silent) {
    show(ctx, id, title, body, url, silent ? SILENT : null, null, null);
  }

  // `ch` é o tipo do aviso (ex.: "bilhete", "vivo", "gol", "cartao", "green", "red", "geral").
  public static void show(Context ctx, int id, String title, String body, String url, String ch) {
    show(ctx, id, title, body, url, ch, null, null);
  }

  // sub   = texto curto exibido junto ao título. Vem do servidor no payload.
  // group = chave de agrupamento. Avisos do mesmo grupo agrupam na barra
  //         (2+ → resumo "N avisos").
  public static void show(Context ctx, int id, String title, String body, String url, String ch, String sub, String group) {
    // Channels must exist before the builder names chId on API 26+.
    ensureChannel(ctx);
    boolean silent = SILENT.equals(ch);
    String chId = channelFor(ctx, ch); // som certo por tipo

    Intent i = new Intent(ctx, MainActivity.class);
    i.putExtra("url", url == null ? "/" : url);
    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    int flags = PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0);
    // id is both the notification id and the PendingIntent request code. Reusing an id replaces
    // the notice and, through FLAG_UPDATE_CURRENT, its url. A null url opens "/".
    PendingIntent pi = PendingIntent.getActivity(ctx, id, i, flags);

    // The collapsed text is only the first line; the expanded style shows the whole body. A null
    // body becomes "".
    String[] lines = body == null ? new String[0] : body.split("\n");
    String oneLine = lines.length > 0 ? lines[0] : "";

    Notification.Builder b = (Build.VERSION.SDK_INT >= 26)
        ? new Notification.Builder(ctx, chId)
        : new Notification.Builder(ctx);
    b.setSmallIcon(R.drawable.ic_stat_notify)
      .setContentTitle(title)
      .setContentText(oneLine)
      .setStyle(new Notification.BigTextStyle().bigText(body == null ? "" : body))
      .setAutoCancel(true)
      .setShowWhen(true)
      .setWhen(System.currentTimeMillis())
      .setCategory(ch != null && (ch.equals("bilhete") || ch.equals("vivo") || ch.equals("green") || ch.equals("red")) ? Notification.CATEGORY_RECOMMENDATION : Notification.CATEGORY_EVENT)
      .setContentIntent(pi);
    if (sub != null && !sub.isEmpty()) b.setSubText(sub);
    b.setColor(ctx.getResources().getColor(R.color.forge_theme)); // acento na lista
    b.setVisibility(Notification.VISIBILITY_PUBLIC);           // tela bloqueada: conteúdo completo
    // Group "abc" becomes "g_abc". The same key names the SharedPreferences entries in resumo(). A
    // null or empty group means no grouping and no summary.
    final String grp = (group != null && !group.isEmpty()) ? "g_" + group : null;
    if (grp != null && Build.VERSION.SDK_INT >= 24) b.setGroup(grp);

    // Before API 26, SILENT only lowers the priority. Otherwise the sound order is: server file,
    // then bundled raw sound, then system defaults.
    if (Build.VERSION.SDK_INT < 26) {
      // Antes do Android 8: prioridade e som vão na própria notificação.
      if (silent) b.setPriority(Notification.PRIORITY_LOW);
      else {
        b.setPriority(Notification.PRIORITY_HIGH);
        String[] k = find(ch);
        String sf = (k == null) ? null : ForgeSounds.file(ctx, k[0]);        // som do servidor
        int res = (k == null) ? 0 : rawSound(ctx, k[3]);      // som embarcado
        if (sf != null) {  // lê por content://
          b.setSound(ForgeSoundProvider.uri(ctx, sf));
          b.setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);
        } else if (res != 0) {
          b.setSound(Uri.parse("android.resource://" + ctx.getPackageName() + "/" + res));
          b.setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);
        } else {
          b.setDefaults(Notification.DEFAULT_ALL);
        }
      }
    }

    NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
    if (nm == null) return;
    nm.notify(id, b.build());
    // The summary is posted after the child and only on API 24+, where groups exist.
    if (grp != null && Build.VERSION.SDK_INT >= 24)
      resumo(ctx, nm, grp, chId, title, oneLine, sub, url);
  }

  // Resumo do grupo: "N avisos" + linhas. No Android 8+ só os avisos do grupo
  // tocam (GROUP_ALERT_CHILDREN), o resumo não repete o som.
  // As linhas persistem num SharedPreferences (zeram após 6h sem aviso;
  // máx. 6 linhas) porque as notificações já exibidas não se leem de volta.
  private static void resumo(Context ctx, NotificationManager nm, String grp, String chId, String title, String oneLine, String sub, String url) {
    // Per group: key grp holds a JSON array of lines, and grp+"_at" holds the time of the last
    // notice. Unreadable JSON starts an empty list.
    SharedPreferences sp = ctx.getSharedPreferences("forge_groups", Context.MODE_PRIVATE);
    JSONArray lines;
    try { lines = new JSONArray(sp.getString(grp, "[]")); } catch (Exception e) { lines = new JSONArray(); }
    long at = sp.getLong(grp + "_at", 0L);
    // 6 * 3600_000 = 21,600,000 ms. A group never seen before has _at 0, so it also starts empty.
    if (System.currentTimeMillis() - at > 6 * 3600_000L) lines = new JSONArray(); // grupo dormiu
    lines.put(title + (oneLine.isEmpty() ? "" : " · " + oneLine));
    JSONArray keep = new JSONArray();
    // Keeps the newest 6 lines: with 8 lines, indices 2..7 survive.
    for (int i = Math.max(0, lines.length() - 6); i < lines.length(); i++) keep.put(lines.optString(i));
    sp.edit().putString(grp, keep.toString()).putLong(grp + "_at", System.currentTimeMillis()).apply();
    // The line is stored before this return, so the next notice in the group makes 2 and triggers
    // the summary.
    if (keep.length() < 2) return; // um só aviso: nada a resumir

    Notification.InboxStyle s = new Notification.InboxStyle();
    for (int i = keep.length() - 1; i >= 0; i--) s.addLine(keep.optString(i)); // mais novo em cima
    if (sub != null && !sub.isEmpty()) s.setSummaryText(sub);               // o MESMO texto do último aviso
    Notification.Builder b = (Build.VERSION.SDK_INT >= 26)
        ? new Notification.Builder(ctx, chId) : new Notification.Builder(ctx);
    b.setSmallIcon(R.drawable.ic_stat_notify)
      .setContentTitle(title)
      .setContentText(keep.length() + " avisos")
      .setStyle(s)
      .setGroup(grp)
      .setGroupSummary(true)
      .setAutoCancel(true)
      .setContentIntent(abrir(ctx, grp.hashCode(), url)); // tap abre o app
    if (Build.VERSION.SDK_INT >= 26) b.setGroupAlertBehavior(Notification.GROUP_ALERT_CHILDREN); // o resumo não toca
    if (sub != null && !sub.isEmpty()) b.setSubText(sub);
    b.setColor(ctx.getResources().getColor(R.color.forge_theme));
    nm.notify(grp.hashCode(), b.build());
  }

  /**
   * Builds the same intent as show(): a null url opens "/".
   */
  private static PendingIntent abrir(Context ctx, int requestCode, String url) {
    Intent i = new Intent(ctx, MainActivity.class);
    i.putExtra("url", url == null ? "/" : url);
    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    int flags = PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0);
    return PendingIntent.getActivity(ctx, requestCode, i, flags);
  }
}

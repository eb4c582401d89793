/*
 * Keeps a foreground service alive that polls an alerts endpoint and turns each reply into
 * notifications. The static helpers keep role, token, base URL and an on flag in one preferences
 * file. Both callers and the service read that file, so clearing the on flag or the token is what
 * makes the loop stop itself. onCreate sets up channels, a background HandlerThread and a wake
 * lock, and onStartCommand posts the loop once. Each loop run calls check, which rings new alerts,
 * cancels ones that have vanished, updates the order-tracking card and returns the delay before
 * the next poll.
 */
package com.misalin.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.PowerManager;
import android.service.notification.StatusBarNotification;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Foreground service that polls the server for alerts and shows them as notifications.
 */
public class AlertService extends Service {

  /**
   * Channel ids; each channel's sound, importance and vibration are set in channels(), and Android
   * keeps a channel's settings once it exists, so later edits there do not reach devices that
   * already created this id.
   */
  static final String CH_ORDERS = "misalin_orders_v1";
  static final String CH_STATUS = "misalin_status_v1";
  static final String CH_WATCH = "misalin_watch_v1";
  /**
   * Fixed ids for the foreground notice and the tracking card; both stay below 1000, the floor of
   * idOf, so they never clash with alert ids and are left alone by onAppOpened.
   */
  static final int ID_WATCH = 1;
  static final int ID_TRACK = 2;
  static final String PREFS = "misalin_alerts";

  /** While true, new alerts don't ring. */
  static volatile boolean appVisible = false;

  /**
   * Keys of alerts already rung by this service instance; only check reads and writes it, on the
   * handler thread, and a recreated service starts with it empty.
   */
  private final Set<String> shown = new HashSet<>();
  private HandlerThread thread;
  private Handler handler;
  private PowerManager.WakeLock wake;
  /**
   * Stops onStartCommand from posting the loop twice when the service is started again while
   * already running; onDestroy resets it so a pending run returns at once.
   */
  private boolean running = false;

  // ── Public API ──────────────────────────────────────────────────────────

  static void save(Context ctx, String role, String token, String base) {
    // Writing on=true here is what lets onStartCommand and the loop keep going; apply writes to
    // disk later but updates the in-memory values at once.
    ctx.getSharedPreferences(PREFS, MODE_PRIVATE).edit()
      .putString("role", role).putString("token", token).putString("base", base)
      .putBoolean("on", true).apply();
  }

  static void clear(Context ctx) {
    // Turning the flag off and dropping the token makes the next loop pass call stopSelf; role and
    // base are kept.
    ctx.getSharedPreferences(PREFS, MODE_PRIVATE).edit()
      .putBoolean("on", false).remove("token").apply();
  }

  static boolean isOn(Context ctx) {
    return ctx.getSharedPreferences(PREFS, MODE_PRIVATE).getBoolean("on", false);
  }

  static String role(Context ctx) {
    return ctx.getSharedPreferences(PREFS, MODE_PRIVATE).getString("role", "");
  }

  static void start(Context ctx) {
    Intent i = new Intent(ctx, AlertService.class);
    // From API 26 a start has to go through startForegroundService, which obliges onStartCommand
    // to call startForeground promptly.
    if (Build.VERSION.SDK_INT >= 26) ctx.startForegroundService(i);
    else ctx.startService(i);
  }

  /** Called when the app is opened: clears alert notifications and records the time. */
  static void onAppOpened(Context ctx) {
    NotificationManager nm = (NotificationManager) ctx.getSystemService(NOTIFICATION_SERVICE);
    if (nm == null) return;
    for (StatusBarNotification sbn : nm.getActiveNotifications()) {
      // Alert notifications use ids from 1000 up (see idOf), so this removes only alerts and
      // leaves the watch and tracking notifications.
      if (sbn.getId() >= 1000) nm.cancel(sbn.getId());
    }
    // check compares this time with each alert's since field and uses it to decide when an
    // until-done alert counts as forgotten.
    ctx.getSharedPreferences(PREFS, MODE_PRIVATE).edit()
      .putLong("openedAt", System.currentTimeMillis()).apply();
  }

  // ── Lifecycle ───────────────────────────────────────────────────────────

  @Override public void onCreate() {
    super.onCreate();
    channels();
    // Polling does network I/O, so the loop runs on its own looper thread instead of the main
    // thread.
    thread = new HandlerThread("misalin-alerts");
    thread.start();
    handler = new Handler(thread.getLooper());
    PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
    if (pm != null) {
      wake = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "misalin:alerts");
      // Not reference counted, so however often onStartCommand acquires it, the single release in
      // onDestroy frees it.
      wake.setReferenceCounted(false);
    }
  }

  @Override public int onStartCommand(Intent intent, int flags, int startId) {
    // There has to be one notification as soon as it starts.
    Notification note = new NotificationCompat.Builder(this, CH_WATCH)
      .setSmallIcon(R.drawable.ic_stat_misalin)
      .setContentTitle(watchTitle())
      .setContentText("You'll hear new orders even with the phone locked")
      .setOngoing(true).setSilent(true).setPriority(NotificationCompat.PRIORITY_LOW)
      .setContentIntent(openApp(null, ID_WATCH)).build();
    // API 34 requires a foreground service type; on older releases 0 is passed.
    int fgsType = Build.VERSION.SDK_INT >= 34 ? ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE : 0;
    // Done before the on check so that even a start that immediately stops itself has met the
    // startForegroundService requirement.
    ServiceCompat.startForeground(this, ID_WATCH, note, fgsType);

    if (!isOn(this)) { stopSelf(); return START_NOT_STICKY; }
    if (!running) {
      running = true;
      if (wake != null) wake.acquire();
      handler.post(loop);
    }
    // START_STICKY asks the system to recreate the service after it is killed; onStartCommand then
    // runs again and rereads the stored flag.
    return START_STICKY;
  }

  @Override public void onDestroy() {
    // Clearing the flag and the pending callbacks ends the chain of postDelayed calls; a run
    // already in progress still finishes its check.
    running = false;
    if (handler != null) handler.removeCallbacksAndMessages(null);
    if (thread != null) thread.quitSafely();
    if (wake != null && wake.isHeld()) wake.release();
    super.onDestroy();
  }

  @Override public IBinder onBind(Intent i) { return null; }

  private String watchTitle() {
    String role = role(this);
    if ("partner".equals(role)) return "Misalin Store is listening for orders";
    if ("driver".equals(role)) return "Misalin Driver: you're online";
    return "Misalin is following your order";
  }

  // ── Loop ────────────────────────────────────────────────────────────────

  private final Runnable loop = new Runnable() {
    @Override public void run() {
      if (!running) return;
      // If check throws, for example on a timeout or malformed JSON, the next poll comes after
      // this default of 10 seconds.
      long next = 10000;
      try { next = check(); } catch (Exception ignore) {}
      // check may have cleared the preferences (missing token, 401, finished or idle order), and
      // then the service stops instead of rescheduling.
      if (!isOn(AlertService.this)) { stopSelf(); return; }
      handler.postDelayed(this, next);
    }
  };

  /**
   * Performs one poll and returns the delay in milliseconds before the next, taken from the
   * reply's next field, or 10 or 15 seconds on early exits.
   */
  private long check() throws Exception {
    SharedPreferences p = getSharedPreferences(PREFS, MODE_PRIVATE);
    String role = p.getString("role", "");
    String token = p.getString("token", "");
    String base = p.getString("base", "");
    // Without a token there is nothing to poll with; clearing the flag lets the loop stop the
    // service.
    if (token.isEmpty()) { clear(this); return 10000; }

    HttpURLConnection con = (HttpURLConnection) new URL(
      base + "/api/native/alerts?role=" + URLEncoder.encode(role, "UTF-8")
    ).openConnection();
    con.setConnectTimeout(8000);
    con.setReadTimeout(8000);
    con.setRequestProperty("Authorization", "Bearer " + token);

    int code = con.getResponseCode();
    // Other answers are not read: disconnecting closes their socket.
    if (code != 200) con.disconnect();
    // A 401 means the token was rejected, so the stored credentials are dropped and the loop shuts
    // the service down.
    if (code == 401) { clear(this); return 10000; }
    // Other errors keep the service running and retry after 15 seconds.
    if (code != 200) return 15000;

    StringBuilder sb = new StringBuilder();
    try (BufferedReader br = new BufferedReader(new InputStreamReader(con.getInputStream(), "UTF-8"))) {
      String line;
      while ((line = br.readLine()) != null) sb.append(line);
    } finally { con.disconnect(); }
    JSONObject data = new JSONObject(sb.toString());

    NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    JSONArray alerts = data.optJSONArray("alerts");
    Set<String> lastKeys = new HashSet<>();
    long openedAt = p.getLong("openedAt", 0L);

    if (alerts != null) {
      for (int i = 0; i < alerts.length(); i++) {
        JSONObject a = alerts.getJSONObject(i);
        String key = a.getString("key");
        // Added before any of the skips below, so alerts still on the server are never treated as
        // gone, even while the app is visible.
        lastKeys.add(key);

        boolean untilDone = a.optBoolean("untilDone", false);
        long since = a.optLong("since", 0);

        // Don't ring while the app is in the foreground
        if (appVisible) continue;

        boolean neverShown = !shown.contains(key);

        // Ring again if an until-done alert is gone a minute after the app was opened
        boolean forgotten = untilDone
          && openedAt > 0
          && (System.currentTimeMillis() - openedAt) > 60000
          && !isShowing(nm, key);

        // Example: an until-done alert rung earlier whose notification was dismissed, with the app
        // opened 70 seconds ago, counts as forgotten and rings again; at 30 seconds it is skipped.
        if (!neverShown && !forgotten) continue;

        // If the app was opened after this moment, it was seen in the foreground
        if (!untilDone && since > 0 && openedAt > since) continue;

        ring(nm, key, a.optString("title"), a.optString("body"), a.optString("url"),
             a.optBoolean("call", false));
        // The key is recorded only after ringing, so skipped alerts are reconsidered on every
        // poll.
        shown.add(key);
      }
    }

    // Keys rung earlier but absent from this reply are cancelled and forgotten, so if the server
    // sends the same key again it rings anew.
    Set<String> gone = new HashSet<>(shown);
    gone.removeAll(lastKeys);
    for (String k : gone) {
      if (nm != null) nm.cancel(idOf(k));
      shown.remove(k);
    }

    JSONObject t = data.optJSONObject("track");
    if (t != null && nm != null) {
      String tkey = t.optString("key");
      String last = p.getString("trackKey", "");
      // Updates for the same order key are alert-once, so progress changes refresh the card
      // silently, while a new order key can sound.
      boolean sameOrder = tkey.equals(last);
      if (!sameOrder) p.edit().putString("trackKey", tkey).apply();

      NotificationCompat.Builder b = new NotificationCompat.Builder(this, CH_STATUS)
        .setSmallIcon(R.drawable.ic_stat_misalin)
        .setContentTitle(t.optString("title"))
        .setContentText(t.optString("body"))
        .setStyle(new NotificationCompat.BigTextStyle().bigText(t.optString("body")))
        .setOngoing(!t.optBoolean("done", false))
        .setOnlyAlertOnce(sameOrder)
        .setColor(0xFF2440F5)
        .setContentIntent(openApp(t.optString("url"), ID_TRACK))
        .setCategory(NotificationCompat.CATEGORY_STATUS);

      // A future eta shows a running clock; from API 24 it counts down toward the eta instead of
      // up from it.
      long eta = t.optLong("eta", 0);
      if (eta > System.currentTimeMillis()) {
        b.setWhen(eta).setShowWhen(true).setUsesChronometer(true);
        if (Build.VERSION.SDK_INT >= 24) b.setChronometerCountDown(true);
      }
      // The default of -1 stands for a missing field and shows no bar; a present value is drawn
      // against a maximum of 100.
      int progress = t.optInt("progress", -1);
      if (progress >= 0) b.setProgress(100, progress, false);

      nm.notify(ID_TRACK, b.build());
      // A finished order also makes the card dismissible through setOngoing; turning polling off
      // here lets the loop stop the service after this card is posted.
      if (t.optBoolean("done", false)) clear(this);
    } else if (nm != null && "customer".equals(role)) {
      // Only customers lose the card here; for other roles it stays as last posted.
      nm.cancel(ID_TRACK);
      if (data.optBoolean("idle", false)) clear(this);  // Order done, go to sleep
    }

    return data.optLong("next", 10000);
  }

  /** Whether the alert's notification is currently shown. */
  private boolean isShowing(NotificationManager nm, String key) {
    if (nm == null) return false;
    int id = idOf(key);
    for (StatusBarNotification s : nm.getActiveNotifications()) {
      if (s.getId() == id) return true;
    }
    return false;
  }

  private static int idOf(String key) {
    // Masking with 0x7FFFFF keeps the low 23 bits, so ids fall between 1000 and 8389607; a key
    // whose hashCode is -1 maps to 8389607. The same key always gives the same id, which ring,
    // isShowing and the cancel loop in check rely on.
    return 1000 + (key.hashCode() & 0x7FFFFF);
  }

  private void ring(NotificationManager nm, String key, String title, String body, String url, boolean call) {
    if (nm == null) return;
    // The alert id doubles as the PendingIntent request code, so each alert keeps its own url
    // instead of overwriting another alert's intent.
    PendingIntent pi = openApp(url, idOf(key));
    Notification n = new NotificationCompat.Builder(this, CH_ORDERS)
      .setSmallIcon(R.drawable.ic_stat_misalin)
      .setContentTitle(title)
      .setContentText(body)
      .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
      .setPriority(NotificationCompat.PRIORITY_MAX)
      .setCategory(call ? NotificationCompat.CATEGORY_CALL : NotificationCompat.CATEGORY_ALARM)
      .setColor(0xFF2440F5)
      .setAutoCancel(true)
      .setContentIntent(pi)
      .setFullScreenIntent(pi, true)   // Shows over the lock screen
      .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
      .build();
    // FLAG_INSISTENT repeats the channel sound until the notification is opened or cancelled;
    // auto-cancel removes it on tap.
    n.flags |= Notification.FLAG_INSISTENT;
    nm.notify(idOf(key), n);
  }

  private PendingIntent openApp(String url, int id) {
    Intent i = new Intent(this, MainActivity.class);
    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    // The url is treated as a path under the stored base; without one the activity opens with no
    // data.
    if (url != null && !url.isEmpty()) {
      String base = getSharedPreferences(PREFS, MODE_PRIVATE).getString("base", "");
      i.setData(Uri.parse(base + url));
    }
    // FLAG_UPDATE_CURRENT replaces the data of an earlier PendingIntent with the same request
    // code.
    int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
    return PendingIntent.getActivity(this, id, i, flags);
  }

  // ── Channels ────────────────────────────────────────────────────────────

  private void channels() {
    // Notification channels exist only from API 26; below that the builders' priority settings
    // apply instead.
    if (Build.VERSION.SDK_INT < 26) return;
    NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    if (nm == null) return;

    NotificationChannel orders = new NotificationChannel(CH_ORDERS, "New orders (loud)",
      NotificationManager.IMPORTANCE_HIGH);
    orders.setDescription("Rings with the Misalin ringtone until you open it");
    AudioAttributes attrs = new AudioAttributes.Builder()
      .setUsage(AudioAttributes.USAGE_ALARM)
      .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
      .build();
    // The ringtone uses alarm usage, so it plays on the alarm stream.
    orders.setSound(Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.misalin_ring), attrs);
    orders.enableVibration(true);
    // Off and on durations in milliseconds, starting with no delay: three 600 ms pulses separated
    // by 300 ms pauses.
    orders.setVibrationPattern(new long[]{ 0, 600, 300, 600, 300, 600 });
    orders.setLockscreenVisibility(NotificationCompat.VISIBILITY_PUBLIC);
    orders.setBypassDnd(true);

    NotificationChannel status = new NotificationChannel(CH_STATUS, "Order progress",
      NotificationManager.IMPORTANCE_DEFAULT);
    status.setDescription("Where your order is now");

    NotificationChannel watch = new NotificationChannel(CH_WATCH, "Misalin running",
      NotificationManager.IMPORTANCE_MIN);
    watch.setShowBadge(false);

    nm.createNotificationChannel(orders);
    nm.createNotificationChannel(status);
    nm.createNotificationChannel(watch);
  }
}

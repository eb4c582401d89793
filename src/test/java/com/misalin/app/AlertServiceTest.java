/*
 * Runs AlertService under Robolectric against an in-process HttpServer on a loopback port picked
 * by the system, whose status code and body the tests change between polls. start saves the
 * settings through AlertService.save and starts the service. pass drains the service's own handler
 * looper. after moves Robolectric's clock forward before draining, so polls queued with a delay
 * run without real waiting. Results are read from NotificationManager: the ID_WATCH listening
 * notification, whatever sits on CH_ORDERS, and ID_TRACK.
 */
package com.misalin.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.os.Handler;
import android.service.notification.StatusBarNotification;

import androidx.core.app.NotificationCompat;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.FutureTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

/** AlertService as the host starts it, against a local server in the shop server's place. */
@RunWith(RobolectricTestRunner.class)
public class AlertServiceTest {
  /**
   * One alert under key o1; the tests expect its relative url to come back as base + "/o/1" in the
   * content intent.
   */
  static final String ORDER = "{\"alerts\":[{\"key\":\"o1\",\"title\":\"New order\",\"body\":\"2 items\",\"url\":\"/o/1\",\"call\":true}]}";
  /**
   * Alert o2 marked untilDone, used to check that once dismissed it stays quiet until the app was
   * opened over a minute ago.
   */
  static final String UNTIL_DONE = "{\"alerts\":[{\"key\":\"o2\",\"title\":\"Order waiting\",\"untilDone\":true}]}";
  final Application app = RuntimeEnvironment.getApplication();
  final NotificationManager nm = app.getSystemService(NotificationManager.class);
  /**
   * The server's thread appends while the test thread reads, hence a concurrent list; an entry
   * looks like "/api/native/alerts?role=partner Bearer t".
   */
  final List<String> requests = new CopyOnWriteArrayList<>();
  /**
   * Written by the tests and read on the server's thread, so both fields are volatile; the code
   * applies to every path, error answers included.
   */
  volatile int code = 200;
  volatile String body = "{}";
  HttpServer server;
  String base;
  ServiceController<AlertService> service;

  @Before public void serve() throws Exception {
    AlertService.appVisible = false;
    // Port 0 lets the system choose a free port; base is built from the one actually bound.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", ex -> {
      requests.add(ex.getRequestURI() + " " + ex.getRequestHeaders().getFirst("Authorization"));
      byte[] b = body.getBytes("UTF-8");
      ex.sendResponseHeaders(code, b.length);
      try (OutputStream out = ex.getResponseBody()) { out.write(b); }
    });
    server.start();
    base = "http://127.0.0.1:" + server.getAddress().getPort();
  }

  @After public void end() {
    // service is still null when a test (offOrRefused's first part aside) never reached start.
    if (service != null) service.destroy();
    server.stop(0);
  }

  /** Saves the settings as watch does, then starts the service as Android does. */
  void start(String role, String token, String json) {
    body = json;
    // Stores role, token and base in AlertService.PREFS, where AppTest reads "token" and "base"
    // back.
    AlertService.save(app, role, token, base);
    // Start flags 0 and start id 1, as Android passes for a first start.
    service = Robolectric.buildService(AlertService.class).create().startCommand(0, 1);
    // Runs the first poll at once, so requests holds one entry when start returns.
    pass();
  }

  /** Waits until the service's thread has run all that is due. */
  void pass() {
    // The handler field is read by reflection; idling its looper runs every message due at the
    // current shadowed time, and the main looper is not touched.
    shadowOf(ReflectionHelpers.<Handler>getField(service.get(), "handler").getLooper()).idle();
  }

  /** Lets ms go by with the server answering json. */
  void after(long ms, String json) {
    body = json;
    // Delayed messages only become due when the shadowed clock moves; pass then runs them.
    ShadowSystemClock.advanceBy(Duration.ofMillis(ms));
    pass();
  }

  /**
   * Returns the first active notification on CH_ORDERS, or null when none is shown.
   */
  StatusBarNotification ringing() {
    for (StatusBarNotification s : nm.getActiveNotifications()) {
      if (AlertService.CH_ORDERS.equals(s.getNotification().getChannelId())) return s;
    }
    return null;
  }

  static String title(Notification n) {
    // valueOf turns a missing title into "null", so assertEquals fails with a message instead of a
    // NullPointerException.
    return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE));
  }

  @Test public void listensInTheBackgroundWithTheToken() {
    start("partner", "t", "{}");
    // The role goes in the query string and the token as a Bearer header.
    assertEquals("/api/native/alerts?role=partner Bearer t", requests.get(0));
    Notification watch = shadowOf(nm).getNotification(AlertService.ID_WATCH);
    assertEquals(AlertService.CH_WATCH, watch.getChannelId());
    assertEquals("Misalin Store is listening for orders", title(watch));
    assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
    // After 10 s of quiet answers a second poll has run.
    after(10000, "{}");
    assertEquals(2, requests.size());
  }

  @Test public void offOrRefusedEndsTheServiceUnderTheRolesTitle() {
    // Started with no settings saved: the watch notification is still posted, and the service
    // stops itself.
    service = Robolectric.buildService(AlertService.class).create().startCommand(0, 1);
    assertEquals("Misalin is following your order", title(shadowOf(nm).getNotification(AlertService.ID_WATCH)));
    assertTrue(shadowOf(service.get()).isStoppedBySelf());
    service.destroy();
    // An empty token gives the driver title but no request, and leaves alerts off.
    start("driver", "", "{}");
    assertEquals("Misalin Driver: you're online", title(shadowOf(nm).getNotification(AlertService.ID_WATCH)));
    assertTrue(requests.isEmpty());
    assertFalse(AlertService.isOn(app));
    assertTrue(shadowOf(service.get()).isStoppedBySelf());
    service.destroy();
    // A 401 answer: one request, then alerts are switched off and the service stops itself.
    code = 401;
    start("partner", "t", "{}");
    assertEquals(1, requests.size());
    assertFalse(AlertService.isOn(app));
    assertTrue(shadowOf(service.get()).isStoppedBySelf());
  }

  @Test public void theServerSetsTheDelayAndAnErrorWaits15s() {
    // Trace: poll 1 at 0 s gets 500; none by 10 s; poll 2 at 15 s gets {"next":3000}; poll 3
    // follows 3 s later, at 18 s.
    code = 500;
    start("partner", "t", "{}");
    after(10000, "{}");
    assertEquals(1, requests.size());
    code = 200;
    after(5000, "{\"next\":3000}");
    assertEquals(2, requests.size());
    after(3000, "{}");
    assertEquals(3, requests.size());
  }

  @Test public void anErrorAnswerClosesItsConnection() throws Exception {
    // A raw socket with a backlog of 1 instead of HttpServer, so the test sees the client's side
    // of the connection.
    try (ServerSocket ss = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      base = "http://127.0.0.1:" + ss.getLocalPort();
      FutureTask<Boolean> closed = new FutureTask<>(() -> {
        try (Socket s = ss.accept()) {
          // The 500 answer is written without reading the request; Content-Length 2 matches the
          // "{}" body.
          s.getOutputStream().write("HTTP/1.1 500 Error\r\nContent-Length: 2\r\n\r\n{}".getBytes("UTF-8"));
          // If the service keeps the connection open, the read times out after 5 s, the task
          // fails, and closed.get() throws instead of returning true.
          s.setSoTimeout(5000);
          InputStream in = s.getInputStream();
          // Drains until end of stream, which comes only when the service closes its end.
          while (in.read() >= 0) {}
          return true;
        }
      });
      new Thread(closed).start();
      start("partner", "t", "{}");
      assertTrue("left open", closed.get());
    }
  }

  @Test public void ringsANewOrderOnceAndWithdrawsItWhenDropped() throws Exception {
    start("partner", "t", ORDER);
    Notification n = ringing().getNotification();
    assertEquals("New order", title(n));
    // A call-category, insistent notification with a full-screen intent is expected for this
    // alert.
    assertEquals(NotificationCompat.CATEGORY_CALL, n.category);
    assertTrue((n.flags & Notification.FLAG_INSISTENT) != 0);
    assertNotNull(n.fullScreenIntent);
    // The content intent opens MainActivity on base + url.
    assertEquals(base + "/o/1", shadowOf(n.contentIntent).getSavedIntent().getDataString());
    assertEquals(MainActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    assertEquals("android.resource://com.misalin.app/" + R.raw.misalin_ring,
      nm.getNotificationChannel(AlertService.CH_ORDERS).getSound().toString());
    // Reading one byte proves the raw ring resource is not empty.
    assertTrue(app.getResources().openRawResource(R.raw.misalin_ring).read() >= 0);

    // Cancelling stands in for the user dismissing the alert.
    nm.cancel(ringing().getId());
    // The same key still present in the next answer must not ring again.
    after(10000, ORDER);
    assertNull("rang twice", ringing());
    // Once a key is missing from one answer, its return counts as new and rings.
    after(10000, "{}");
    after(10000, ORDER);
    assertNotNull("a key that comes back rings again", ringing());
    // A key missing from the answer withdraws its notification.
    after(10000, "{}");
    assertNull("not withdrawn", ringing());
  }

  @Test public void silentWhileTheAppIsInFrontOrOpenedSince() {
    // With the app in front, ORDER arrives and nothing rings.
    AlertService.appVisible = true;
    start("partner", "t", ORDER);
    assertNull(ringing());
    AlertService.appVisible = false;
    // Records the opening time, which AppTest finds as "openedAt".
    AlertService.onAppOpened(app);
    // The string is built before after() moves the clock, so "since" falls about a second before
    // the onAppOpened call; o1 stays silent.
    after(10000, ORDER.replace("}]", ",\"since\":" + (System.currentTimeMillis() - 1000) + "}]"));
    assertNull(ringing());
    // The same key without "since" rings.
    after(10000, ORDER);
    assertNotNull(ringing());
  }

  @Test public void anUntilDoneAlertRingsAgainOnceDismissedAMinuteAfterOpening() {
    // Opened just now, well under a minute ago.
    AlertService.onAppOpened(app);
    start("partner", "t", UNTIL_DONE);
    nm.cancel(ringing().getId());
    after(10000, UNTIL_DONE);
    assertNull(ringing());
    // Moves openedAt 61 s into the past; apply updates the shared in-memory preferences at once,
    // so the next poll sees it.
    app.getSharedPreferences(AlertService.PREFS, 0).edit()
      .putLong("openedAt", System.currentTimeMillis() - 61000).apply();
    after(10000, UNTIL_DONE);
    assertEquals("Order waiting", title(ringing().getNotification()));
  }

  static String track(String key, String more) {
    // Example: track("k1", "") gives {"track":{"key":"k1","title":"On its way","body":"5 min"}}.
    return "{\"track\":{\"key\":\"" + key + "\",\"title\":\"On its way\",\"body\":\"5 min\"" + more + "}}";
  }

  @Test public void followsAnOrderUntilDone() {
    // Ten minutes ahead, so the notification can count down to it.
    long eta = System.currentTimeMillis() + 600000;
    start("customer", "t", track("k1", ",\"eta\":" + eta + ",\"progress\":40"));
    Notification n = shadowOf(nm).getNotification(AlertService.ID_TRACK);
    assertEquals(AlertService.CH_STATUS, n.getChannelId());
    assertEquals("On its way", title(n));
    // Expected ongoing, with progress 40, when set to eta and a countdown chronometer.
    assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
    assertEquals(40, n.extras.getInt(Notification.EXTRA_PROGRESS));
    assertEquals(eta, n.when);
    assertTrue(n.extras.getBoolean(NotificationCompat.EXTRA_CHRONOMETER_COUNT_DOWN));
    // done keeps the notification up but no longer ongoing, and switches alerts off.
    after(10000, track("k1", ",\"done\":true"));
    n = shadowOf(nm).getNotification(AlertService.ID_TRACK);
    assertEquals(0, n.flags & Notification.FLAG_ONGOING_EVENT);
    assertFalse(AlertService.isOn(app));
  }

  @Test public void trackAlertsOncePerOrderAndIdleSleeps() {
    start("customer", "t", track("k1", ""));
    int once = Notification.FLAG_ONLY_ALERT_ONCE;
    // The first post of k1 may alert; a repeat of k1 sets FLAG_ONLY_ALERT_ONCE, and a new key k2
    // clears it.
    assertEquals(0, shadowOf(nm).getNotification(AlertService.ID_TRACK).flags & once);
    after(10000, track("k1", ""));
    assertEquals(once, shadowOf(nm).getNotification(AlertService.ID_TRACK).flags & once);
    after(10000, track("k2", ""));
    assertEquals(0, shadowOf(nm).getNotification(AlertService.ID_TRACK).flags & once);
    // An answer without track removes the notification but keeps alerts on.
    after(10000, "{}");
    assertNull(shadowOf(nm).getNotification(AlertService.ID_TRACK));
    assertTrue(AlertService.isOn(app));
    // idle:true switches alerts off.
    after(10000, "{\"idle\":true}");
    assertFalse(AlertService.isOn(app));
  }
}

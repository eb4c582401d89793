/*
 * Drives the app as a whole under Robolectric through Host: opening MainActivity, calling
 * MisalinNative methods over Capacitor's bridge, and sending BOOT_COMPLETED. Each test then checks
 * notifications, the AlertService preferences under PREFS, or the service start and stop requests
 * that Robolectric records. No service is actually run here; nextService only pops the next
 * recorded intent.
 */
package com.misalin.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The jobs that start in the app: MainActivity, the plugin through Capacitor's bridge, boot. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
  final Application app = RuntimeEnvironment.getApplication();
  final SharedPreferences prefs = app.getSharedPreferences(AlertService.PREFS, 0);

  static JSONObject data(JSONObject answer) throws Exception {
    // Capacitor answers with a success flag and a data object; a failure shows the whole answer as
    // the message.
    assertTrue(answer.toString(), answer.getBoolean("success"));
    return answer.getJSONObject("data");
  }

  String nextService(boolean started) {
    // Each queue gives back one intent per call and null once empty.
    Intent i = started ? shadowOf(app).getNextStartedService() : shadowOf(app).getNextStoppedService();
    return i == null ? null : i.getComponent().getClassName();
  }

  @Test public void openingClearsAlertsAndKeepsThemSilentWhileInFront() {
    NotificationManager nm = app.getSystemService(NotificationManager.class);
    // One notification, posted under the watch id and under 1500, to see which one opening
    // removes.
    Notification n = new Notification.Builder(app, AlertService.CH_ORDERS).build();
    nm.notify(AlertService.ID_WATCH, n);
    nm.notify(1500, n);
    ActivityController<MainActivity> open = Host.open();
    assertNotNull(open.get().getBridge().getPlugin("MisalinNative"));
    // Opening leaves only the watch notification.
    assertEquals(1, nm.getActiveNotifications().length);
    assertEquals(AlertService.ID_WATCH, nm.getActiveNotifications()[0].getId());
    // openedAt is written on resume through onAppOpened.
    assertTrue(prefs.getLong("openedAt", 0) > 0);
    assertTrue(AlertService.appVisible);
    // Pausing clears the flag, so alerts may ring again.
    open.pause();
    assertFalse(AlertService.appVisible);
  }

  @Test public void watchSavesTheSettingsAndStartsTheService() throws Exception {
    JSONObject d = data(Host.call(Host.open().get(), "watch", "{\"role\":\"partner\",\"token\":\"t\"}", true));
    assertTrue(d.getBoolean("watching"));
    assertTrue(d.getBoolean("notifications"));
    assertEquals("t", prefs.getString("token", ""));
    assertEquals("https://shop.example", prefs.getString("base", ""));
    // watch asks Android to start AlertService.
    assertEquals(AlertService.class.getName(), nextService(true));
  }

  @Test public void watchAsksFirstGoesOnWhenDeniedAndNeedsRoleAndToken() throws Exception {
    MainActivity a = Host.open().get();
    // Prompt denied: still watching, notifications false, and the given base is saved.
    JSONObject d = data(Host.call(a, "watch", "{\"role\":\"driver\",\"token\":\"t\",\"base\":\"http://b\"}", false));
    assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
    assertTrue(d.getBoolean("watching"));
    assertFalse(d.getBoolean("notifications"));
    assertEquals("http://b", prefs.getString("base", ""));

    // Cleared first, so the isOn check below reflects only the failing call.
    AlertService.clear(app);
    // A missing token makes the call fail with this message and leaves alerts off.
    JSONObject r = Host.call(a, "watch", "{\"role\":\"driver\"}", false);
    assertFalse(r.getBoolean("success"));
    assertEquals("role and token needed", r.getJSONObject("error").getString("message"));
    assertFalse(AlertService.isOn(app));
  }

  @Test public void stopSwitchesOffAndStopsTheService() throws Exception {
    // Saved first, so there is something to stop and clear.
    AlertService.save(app, "partner", "t", "http://b");
    JSONObject d = data(Host.call(Host.open().get(), "stop", "{}", true));
    assertFalse(d.getBoolean("watching"));
    assertFalse(prefs.contains("token"));
    assertEquals(AlertService.class.getName(), nextService(false));
  }

  @Test public void infoReportsTheStatus() throws Exception {
    AlertService.save(app, "customer", "t", "http://b");
    // Exempt from battery optimisation, so background is true; notifications stays false because
    // nothing granted it in this test.
    shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
    JSONObject d = data(Host.call(Host.open().get(), "info", "{}", true));
    // An exact string comparison, so it also fixes the order in which the plugin puts the keys.
    assertEquals("{\"native\":true,\"watching\":true,\"role\":\"customer\",\"background\":true,\"notifications\":false}",
      d.toString());
  }

  @Test public void allowBackgroundAsksForTheExemptionOrOpensTheList() throws Exception {
    MainActivity a = Host.open().get();
    // By default Robolectric records the direct exemption request.
    data(Host.call(a, "allowBackground", "{}", true));
    Intent asked = shadowOf(a).getNextStartedActivity();
    assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, asked.getAction());
    assertEquals("package:com.misalin.app", asked.getDataString());

    // A phone with no handler for the direct request.
    shadowOf(app).checkActivities(true);
    ResolveInfo list = new ResolveInfo();
    list.activityInfo = new ActivityInfo();
    list.activityInfo.packageName = "com.android.settings";
    list.activityInfo.name = "Settings";
    shadowOf(app.getPackageManager()).addResolveInfoForIntent(
      new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS), list);
    data(Host.call(a, "allowBackground", "{}", true));
    // The plugin is expected to fall back to the list of apps.
    assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
  }

  void boot() {
    app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
    // Idling the main looper delivers the broadcast to the receiver.
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test public void bootRestartsAlertsThatWereOn() {
    AlertService.save(app, "driver", "t", "http://b");
    boot();
    // A driver with saved settings has the service started again.
    assertEquals(AlertService.class.getName(), nextService(true));
  }

  @Test public void bootLeavesCustomersAndAlertsThatWereOff() {
    // Neither a customer nor a partner whose alerts were cleared is restarted; the start queue
    // gathers both boots, so one assertNull covers them.
    AlertService.save(app, "customer", "t", "http://b");
    boot();
    AlertService.save(app, "partner", "t", "http://b");
    AlertService.clear(app);
    boot();
    assertNull(nextService(true));
  }
}

/*
 * Runs the app for a person to watch rather than to check. Each call in -Dcalls goes through
 * Host.call with permissions granted, and runServices after it turns the requested starts into a
 * running AlertService. The activity is then paused and stopped. A loop then takes a step every
 * 250 ms of real time: it moves Robolectric's clock by 250 ms, idles the main looper and runs
 * services. Each step it compares the active notifications with the last snapshot and prints what
 * was posted, changed or removed.
 */
package com.misalin.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * The start: opens the app, sends the plugin calls given in -Dcalls ("method {options}; ...") as
 * the page does, puts the app in the background, then for -Dseconds prints each notification as it
 * is posted, changed or removed. Run by README's command; not a test.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

  @Test public void run() throws Exception {
    ActivityController<MainActivity> app = Host.open();
    MainActivity a = app.get();
    List<ServiceController<AlertService>> running = new ArrayList<>();
    // Example: -Dcalls="watch {\"role\":\"partner\",\"token\":\"t\"}; info" gives two calls; each
    // piece splits at its first space into method and options.
    for (String c : System.getProperty("calls", "info").split(";")) {
      String[] call = c.trim().split(" ", 2);
      // An empty piece, such as after a trailing ";", is skipped.
      if (call[0].isEmpty()) continue;
      // Options default to "{}" when only a method name is given.
      System.out.println(call[0] + " -> " + Host.call(a, call[0], call.length > 1 ? call[1] : "{}", true));
      Host.runServices(a.getApplication(), running);
    }
    // Pausing sets appVisible to false, so alerts are no longer kept silent.
    app.pause().stop();
    System.out.println("app in the background");
    NotificationManager nm = a.getSystemService(NotificationManager.class);
    Map<Integer, String> shown = new HashMap<>();
    long end = System.currentTimeMillis() + 1000L * Integer.getInteger("seconds", 30);
    while (System.currentTimeMillis() < end) {
      Map<Integer, String> now = new HashMap<>();
      for (StatusBarNotification s : nm.getActiveNotifications()) {
        Notification n = s.getNotification();
        // One line per id: channel, title, text and " | ongoing" when set; a change in any of them
        // prints as changed.
        now.put(s.getId(), n.getChannelId() + " | " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
          + " | " + n.extras.getCharSequence(Notification.EXTRA_TEXT) + (s.isOngoing() ? " | ongoing" : ""));
      }
      now.forEach((id, text) -> {
        if (!text.equals(shown.get(id))) System.out.println((shown.containsKey(id) ? "changed " : "posted ") + id + ": " + text);
      });
      // Ids in the last snapshot that are no longer active.
      shown.keySet().stream().filter(id -> !now.containsKey(id)).forEach(id -> System.out.println("removed " + id));
      shown.clear();
      shown.putAll(now);
      // Remembers whether a service was running, so its stop is printed once, in the step where it
      // ends.
      boolean was = !running.isEmpty();
      Thread.sleep(250);
      // Moves the shadowed clock by as much as the thread slept, so the service's delayed polls
      // become due.
      ShadowSystemClock.advanceBy(Duration.ofMillis(250));
      shadowOf(Looper.getMainLooper()).idle();
      Host.runServices(a.getApplication(), running);
      if (was && running.isEmpty()) System.out.println("AlertService stopped; alerts on: " + AlertService.isOn(a));
    }
  }
}

/*
 * Stands in for Android and the web page. open registers an installed WebView package and takes
 * MainActivity through its whole start, so onResume runs. call posts a message to the bridge's
 * "androidBridge" interface, then idles the main looper until the WebView evaluates a script
 * carrying the same callbackId, answering each new permission prompt on the way. runServices turns
 * the start and stop requests the app recorded into one AlertService controller. callbackId is
 * static, so ids keep rising across calls and tests in one JVM.
 */
package com.misalin.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowWebView;

/**
 * The part that Android and the web page play under Robolectric: opens MainActivity, calls the
 * plugin through Capacitor's bridge as the page does, answers the permission prompt and runs the
 * services that the app starts.
 */
final class Host {
  /**
   * Gives each call its own id, so an answer to an earlier call is never taken for this one.
   */
  private static int callbackId;

  static ActivityController<MainActivity> open() {
    // The installed WebView that the bridge checks before it loads.
    PackageInfo web = new PackageInfo();
    web.packageName = "com.google.android.webview";
    web.versionName = "120.0.0.0";
    ShadowWebView.setCurrentWebViewPackage(web);
    // setup runs create, start, resume and visible in order.
    return Robolectric.buildActivity(MainActivity.class).setup();
  }

  /** Calls MisalinNative.method(options) as the page does and returns Capacitor's answer. */
  static JSONObject call(MainActivity a, String method, String options, boolean allow) throws Exception {
    WebView view = a.getBridge().getWebView();
    // Pre-increment, so the first call uses id "1".
    String id = String.valueOf(++callbackId);
    // Read before the call: the plugin may ask on its own thread before postMessage returns.
    PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
    ((MessageHandler) shadowOf(view).getJavascriptInterface("androidBridge")).postMessage(
      "{\"type\":\"message\",\"callbackId\":\"" + id + "\",\"pluginId\":\"MisalinNative\",\"methodName\":\""
        + method + "\",\"options\":" + options + "}");
    // Up to 2000 rounds with 10 ms sleeps, about 20 s plus idling, before giving up.
    for (int i = 0; i < 2000; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      String js = shadowOf(view).getLastEvaluatedJavascript();
      if (js != null && js.contains("\"callbackId\":\"" + id + "\"")) {
        // Capacitor answers by evaluating a script whose argument is the JSON answer; the text
        // between the first "(" and the last ")" is parsed.
        return new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
      }
      PermissionsRequest r = shadowOf(a).getLastRequestedPermission();
      // Compared by identity: each request object is answered once, and one seen before the call
      // is never answered.
      if (r != null && r != asked) {
        asked = r;
        // Granted before the result arrives, so a permission check made while the plugin handles
        // it already sees the grant.
        if (allow) shadowOf(a.getApplication()).grantPermissions(r.requestedPermissions);
        int[] answers = new int[r.requestedPermissions.length];
        java.util.Arrays.fill(answers, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        // Delivered straight to the activity, as if the user had answered the prompt.
        a.onRequestPermissionsResult(r.requestCode, r.requestedPermissions, answers);
      }
      // The sleep gives the plugin's own thread time to run.
      Thread.sleep(10);
    }
    throw new AssertionError("no answer to " + method);
  }

  /** Starts and ends services as Android would, after what the app asked since the last call. */
  static void runServices(Application app, List<ServiceController<AlertService>> running) {
    Intent i;
    // Drains every start recorded since the last call.
    while ((i = shadowOf(app).getNextStartedService()) != null) {
      // A repeated start goes to the running service.
      if (running.isEmpty()) running.add(Robolectric.buildService(AlertService.class, i).create());
      running.get(0).withIntent(i).startCommand(0, 1);
    }
    // One stop request is taken per call, and it ends every running controller.
    boolean stopped = shadowOf(app).getNextStoppedService() != null;
    // Iterates over a copy so entries can be removed inside the loop.
    for (ServiceController<AlertService> s : new ArrayList<>(running)) {
      if (stopped || shadowOf(s.get()).isStoppedBySelf()) {
        s.destroy();
        running.remove(s);
      }
    }
  }
}

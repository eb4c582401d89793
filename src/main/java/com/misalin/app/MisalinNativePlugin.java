/*
 * Bridges the web layer to AlertService. watch stores role, token and base URL and starts the
 * service, first asking for the notification permission on Android 13 and later. stop clears the
 * stored state and stops the service, and allowBackground opens the battery-optimization prompt.
 * Each call resolves with the same status object, built from the stored flags, the power manager
 * and the permission state.
 */
package com.misalin.app;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

/**
 * Capacitor plugin to start/stop the native alert service and to ask to run in the background.
 */
@CapacitorPlugin(
  name = "MisalinNative",
  permissions = {
    @Permission(strings = { Manifest.permission.POST_NOTIFICATIONS }, alias = "notifications")
  }
)
public class MisalinNativePlugin extends Plugin {

  @PluginMethod
  public void watch(PluginCall call) {
    // On Android 13+ ask for the notification permission first.
    if (Build.VERSION.SDK_INT >= 33 &&
        ContextCompat.checkSelfPermission(getContext(), Manifest.permission.POST_NOTIFICATIONS)
          != PackageManager.PERMISSION_GRANTED) {
      // Capacitor keeps the call and hands it to afterPermission once the user answers.
      requestPermissionForAlias("notifications", call, "afterPermission");
      return;
    }
    start(call);
  }

  // Starts whatever the answer was; status then reports notifications as false if it was denied.
  @PermissionCallback
  private void afterPermission(PluginCall call) { start(call); }

  private void start(PluginCall call) {
    String role = call.getString("role", "");
    String token = call.getString("token", "");
    String base = call.getString("base", "https://shop.example");
    // Nothing is saved or started without both values, since the service turns itself off when the
    // token is empty.
    if (role.isEmpty() || token.isEmpty()) {
      call.reject("role and token needed");
      return;
    }
    AlertService.save(getContext(), role, token, base);
    AlertService.start(getContext());
    call.resolve(status());
  }

  @PluginMethod
  public void stop(PluginCall call) {
    // Clearing first means that if the stop comes late, the loop still sees the flag off and stops
    // itself.
    AlertService.clear(getContext());
    getContext().stopService(new Intent(getContext(), AlertService.class));
    call.resolve(status());
  }

  @PluginMethod
  public void info(PluginCall call) { call.resolve(status()); }

  /** Asks to exempt the app from battery optimization, falling back to the settings screen. */
  @PluginMethod
  public void allowBackground(PluginCall call) {
    try {
      Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
        Uri.parse("package:" + getContext().getPackageName()));
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      getContext().startActivity(intent);
    } catch (Exception e) {
      // Opens the general battery optimization list when the direct request cannot be started.
      Intent fallback = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
      fallback.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      getContext().startActivity(fallback);
    }
    call.resolve(status());
  }

  private JSObject status() {
    Context ctx = getContext();
    JSObject out = new JSObject();
    PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
    out.put("native", true);
    out.put("watching", AlertService.isOn(ctx));
    out.put("role", AlertService.role(ctx));
    // True when the system already exempts this package from battery optimization.
    out.put("background", pm != null && pm.isIgnoringBatteryOptimizations(ctx.getPackageName()));
    // Below Android 13 there is no runtime notification permission, so it counts as granted.
    out.put("notifications", Build.VERSION.SDK_INT < 33
      || ContextCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS)
          == PackageManager.PERMISSION_GRANTED);
    return out;
  }
}

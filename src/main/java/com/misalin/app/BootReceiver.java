package com.misalin.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Restarts the alert service after a reboot unless the role is customer. */
public class BootReceiver extends BroadcastReceiver {
  @Override public void onReceive(Context ctx, Intent intent) {
    // Only restarts if alerts were on before the reboot.
    if (!AlertService.isOn(ctx)) return;
    if ("customer".equals(AlertService.role(ctx))) return;
    // Starting a foreground service from a boot broadcast can be refused; such failures are
    // dropped.
    try { AlertService.start(ctx); } catch (Exception ignore) {}
  }
}

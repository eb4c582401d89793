/*
 * Hosts Capacitor's bridge with MisalinNative registered, and sets AlertService's shared static
 * appVisible flag as the activity comes to and leaves the front.
 */
package com.misalin.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

/** Capacitor's web view with the MisalinNative plugin; alerts stay silent while it is in front. */
public class MainActivity extends BridgeActivity {

  @Override public void onCreate(Bundle savedInstanceState) {
    // Registered before super.onCreate, because Capacitor builds the bridge there and must already
    // know the plugin.
    registerPlugin(MisalinNativePlugin.class);
    super.onCreate(savedInstanceState);
  }

  @Override public void onResume() {
    super.onResume();
    AlertService.appVisible = true;
    AlertService.onAppOpened(this);
  }

  @Override public void onPause() {
    super.onPause();
    AlertService.appVisible = false;
  }
}

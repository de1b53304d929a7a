/*
 * Capacitor bridge activity that registers Sd10Plugin and PlayBillingPlugin before super.onCreate
 * starts the bridge.
 */
package org.garsaza.gamutcheck;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    registerPlugin(Sd10Plugin.class);
    registerPlugin(PlayBillingPlugin.class);
    super.onCreate(savedInstanceState);
  }
}

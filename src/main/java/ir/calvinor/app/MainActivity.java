/*
 * Android entry activity that hosts the Capacitor web bridge along with the app's four native
 * plugins.
 */
package ir.calvinor.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Plugins must be registered before super.onCreate, because that call builds the bridge.
    registerPlugin(BazaarBillingPlugin.class);
    registerPlugin(NativePedometerPlugin.class);
    registerPlugin(NativeHealthConnectPlugin.class);
    registerPlugin(NativeBackgroundSyncPlugin.class);
    super.onCreate(savedInstanceState);
  }
}

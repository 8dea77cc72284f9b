/*
 * Hosts the Capacitor web bridge, registering the contacts plugin before super.onCreate builds it.
 */
package ci.primos.callflow;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        registerPlugin(PrimosContactsPlugin.class);
        super.onCreate(savedInstanceState);
    }
}

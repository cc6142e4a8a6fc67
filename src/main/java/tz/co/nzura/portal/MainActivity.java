/*
 * Capacitor bridge activity that registers the push plugin before super.onCreate builds the
 * bridge.
 */
package tz.co.nzura.portal;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        registerPlugin(PortalPushPlugin.class);
        super.onCreate(savedInstanceState);
    }
}

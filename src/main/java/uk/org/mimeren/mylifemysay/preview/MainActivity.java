/*
 * Registers LocalStorePlugin and DirectCloudPlugin before BridgeActivity.onCreate runs, so the
 * Capacitor bridge it creates includes both.
 */
package uk.org.mimeren.mylifemysay.preview;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(LocalStorePlugin.class);
        registerPlugin(DirectCloudPlugin.class);
        super.onCreate(savedInstanceState);
    }
}

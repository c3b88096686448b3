/*
 * Listens on the local broadcast manager for NetworkManager's available and not-available events.
 * Each event is recorded as its action plus the network type extra, with -1 when the extra is
 * absent. The active network is given Wi-Fi capabilities. The default network is then switched off
 * and on through the shadow connectivity manager. The test expects exactly a not-available event
 * followed by an available one carrying the Wi-Fi ordinal.
 */
package com.jalrafen.audiobible.network;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.jalrafen.audiobible.TestApp;
import com.jalrafen.audiobible.util.NetworkUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.util.ArrayList;
import java.util.List;

/** NetworkManager, built at start, tells the app when the network goes and comes back, and over what. */
@RunWith(RobolectricTestRunner.class)
public class NetworkStatusTest {
    @Test
    public void losingAndRegainingTheNetworkIsBroadcast() throws Exception {
        // Starting the main screen builds the managers, including the NetworkManager whose
        // callbacks are under test.
        TestApp.startMain();
        Context app = RuntimeEnvironment.getApplication();
        List<String> heard = new ArrayList<>();
        IntentFilter filter = new IntentFilter(NetworkManager.NetworkManagerEventSync.NETWORK_AVAILABLE);
        filter.addAction(NetworkManager.NetworkManagerEventSync.NETWORK_NOT_AVAILABLE);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // -1 is the default for an event with no type; the expected not-available entry
                // carries it.
                heard.add(intent.getAction() + ":" + intent.getIntExtra(
                        NetworkManager.NetworkManagerEventSync.NETWORK_AVAILABLE_TYPE_FIELD, -1));
            }
        }, filter);
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        ShadowConnectivityManager shadow = shadowOf(connectivity);
        android.net.Network network = connectivity.getActiveNetwork();
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);

        // Setting Wi-Fi capabilities on the active network fixes the type reported when the
        // network returns.
        shadow.setNetworkCapabilities(network, wifi);
        ShadowLooper.idleMainLooper();
        // Events caused by the setup are dropped so that only the off-and-on pair is compared.
        heard.clear();

        // the host tells the registered callbacks as the network goes and comes back
        shadow.setDefaultNetworkActive(false);
        shadow.setDefaultNetworkActive(true);
        // One idle delivers both posted changes, in the order they were made.
        ShadowLooper.idleMainLooper();

        // The type travels as the enum's ordinal, so the expected string is "NetworkAvailable:"
        // followed by WIFI's position in NetworkUtils.NetworkType.
        assertEquals(List.of("NetworkNOTAvailable:-1", "NetworkAvailable:" + NetworkUtils.NetworkType.WIFI.ordinal()), heard);
    }
}

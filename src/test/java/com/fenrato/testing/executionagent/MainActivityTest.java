/*
 * Checks the launcher screen and the ConnectionStatus view under Robolectric. The screen starts
 * the agent service, shows its starting disconnected state and redraws on each status broadcast,
 * and the view also reads its mode and status from XML attributes. assertShows identifies what a
 * view shows by its background drawable's resource id and the connecting spinner's visibility.
 */
package com.fenrato.testing.executionagent;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AttributeSet;
import android.view.View;

import com.fenrato.testing.executionagent.service.RemoteAutomationService;
import com.fenrato.testing.executionagent.service.providers.ConnectionProvider;
import com.fenrato.testing.executionagent.views.ConnectionStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private static void assertShows(View status, int background, int spinnerVisibility) {
        // getCreatedFromResId gives the drawable resource the background was loaded from, which is
        // how the icon for each mode and status is told apart.
        assertEquals(background, shadowOf(status.findViewById(R.id.connectionStatusLayout).getBackground()).getCreatedFromResId());
        assertEquals(spinnerVisibility, status.findViewById(R.id.connectingBase).getVisibility());
    }

    private void broadcast(ConnectionProvider.ConnectionProviderMode mode, RemoteAutomationService.ConnectionStatus status) {
        Intent intent = new Intent(RemoteAutomationService.AUTOMATION_CONNECTION_STATUS_CHANGED);
        intent.putExtra("providerMode", mode);
        intent.putExtra("connectionStatus", status);
        LocalBroadcastManager.getInstance(app).sendBroadcast(intent);
        // LocalBroadcastManager delivers through the main looper, so the looper must run before
        // the view changes.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void launcherStartsTheServiceAndFollowsTheStatusBroadcast() {
        RemoteAutomationService service = Robolectric.buildService(RemoteAutomationService.class).get();
        // Registering the binder before setup lets the screen's bindService reach this service, so
        // onServiceConnected shows the service's starting status.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, RemoteAutomationService.class), service.onBind(null));
        View status = Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.connectionStatus);

        assertEquals(RemoteAutomationService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // Before any broadcast the screen shows the disconnected icon with the spinner hidden.
        assertShows(status, R.drawable.ic_disconnected, View.INVISIBLE);

        broadcast(ConnectionProvider.ConnectionProviderMode.WiFi, RemoteAutomationService.ConnectionStatus.Connecting);
        assertShows(status, R.drawable.ic_wifi_connecting, View.VISIBLE);
        // Cloud shares the WiFi icons, and the spinner shows only while connecting.
        broadcast(ConnectionProvider.ConnectionProviderMode.Cloud, RemoteAutomationService.ConnectionStatus.Connected);
        assertShows(status, R.drawable.ic_wifi_connected, View.INVISIBLE);
        broadcast(ConnectionProvider.ConnectionProviderMode.USB, RemoteAutomationService.ConnectionStatus.Connected);
        assertShows(status, R.drawable.ic_usb_connected, View.INVISIBLE);
        // Disconnected from USB gives the same icon as the starting state.
        broadcast(ConnectionProvider.ConnectionProviderMode.USB, RemoteAutomationService.ConnectionStatus.Disconnected);
        assertShows(status, R.drawable.ic_disconnected, View.INVISIBLE);
    }

    @Test
    public void xmlAttributesGiveModeAndStatus() {
        // The attribute values usb and connecting map to the view's USB mode and connecting
        // status, the same result setMode and setStatus would give.
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.mode, "usb")
                .addAttribute(R.attr.status, "connecting")
                .build();
        assertShows(new ConnectionStatus(app, attrs), R.drawable.ic_usb_connecting, View.VISIBLE);
    }
}

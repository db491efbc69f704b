/*
 * Runs a session with the default settings, where each packet goes out on both links but comes
 * back into the tunnel only once, which exchange checks. It then follows the counters into the
 * sampled data-flow slot, the chart, Config's totals and the link labels, and finally ends the
 * service the way the system would and checks that the relay thread stops.
 */
package com.ZalreVio.DoubLinks;

import static com.ZalreVio.DoubLinks.ConnectTest.connect;
import static com.ZalreVio.DoubLinks.ConnectTest.exchange;
import static com.ZalreVio.DoubLinks.ConnectTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ZalreVio.DoubLinksLIB.Config;
import com.ZalreVio.DoubLinksLIB.MainActivity;
import com.ZalreVio.host.Host;
import com.ZalreVio.host.ShadowVpnBuilder;
import com.ZalreVio.host.ZoneServer;

import java.net.DatagramPacket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Realtime: every packet on both links, one copy back into the tunnel, and the sampled rates. */
@RunWith(RobolectricTestRunner.class)
public class RelayTest {
    @Test
    public void realtimeCarriesEachPacketOnBothLinksAndShowsTheRates() throws Exception {
        new ZoneServer(System.getenv("DOUBLINKS_SERVER"));
        AppActivity app = connect("USW", none -> { });
        exchange(10);
        assertEquals(10 * 110, MainActivity.ByteSentFromJNI(0));
        assertEquals(10 * 110, MainActivity.ByteSentFromJNI(1));
        // Link 1 also receives 1100 bytes, yet exchange saw only ten packets reach the phone, so
        // the duplicate arriving over the other link was dropped.
        assertEquals(10 * 110, MainActivity.ByteReceiveFromJNI(1));

        Host.await(() -> MainActivity.WiFi_data[MainActivity.Data_Flow_Point] > 0);
        // The sample in the current slot is 2 * 10 * 110 = 2200, which the mobile text, the chart
        // label and Config all show as 2.20 KByte.
        assertEquals(2 * 10 * 110, MainActivity.WiFi_data[MainActivity.Data_Flow_Point]);
        assertEquals("2.20 KByte ", MainActivity.Mobile_Bytes[MainActivity.Data_Flow_Point]);
        assertTrue(Host.await(() -> Host.show(app).matches("(?s).*chart WiFi:.*\\[2.20 KByte].*")));
        assertEquals("WiFi: Active", text(app, R.id.WiFi_Active));
        assertEquals("Mobile: Active", text(app, R.id.Mobile_Active));

        app.findViewById(R.id.button_SystemSetting).performClick();
        Config config = Host.bringUp(app);
        assertEquals("2.20 KByte", text(config, com.ZalreVio.DoubLinksLIB.R.id.tvReceivedata));
        assertEquals("2.20 KByte", text(config, com.ZalreVio.DoubLinksLIB.R.id.tvReceive2data));

        // The system ends the VPN service: the tunnel closes and the session ends.
        ConnectTest.service.onDestroy();
        // This packet is sent after onDestroy; the relay must not forward it, which the unchanged
        // 1100 on link 0 confirms below.
        ShadowVpnBuilder.apps.socket().send(new DatagramPacket(new byte[100], 100));
        // Looks at the top frame of every live thread. The stack length check skips threads that
        // report an empty trace, and the wait ends once no thread is running VPNandUDPV2 itself.
        assertTrue(Host.await(() -> Thread.getAllStackTraces().values().stream()
                .noneMatch(stack -> stack.length > 0 && stack[0].getMethodName().equals("VPNandUDPV2"))));
        assertEquals(10 * 110, MainActivity.ByteSentFromJNI(0));
    }
}

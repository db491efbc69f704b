/*
 * Runs a session in Failover mode (roaming algo "2", shown as "Failover" in Config) with the WiFi
 * switch on, so the first link carries every packet. It then moves the priority with the status
 * window's switches, takes the mobile network down and brings it back. The byte counters are
 * cumulative over the session, so each check adds 5 * 110 = 550 bytes to the link that carried
 * that round.
 */
package com.ZalreVio.DoubLinks;

import static com.ZalreVio.DoubLinks.ConnectTest.connect;
import static com.ZalreVio.DoubLinks.ConnectTest.exchange;
import static com.ZalreVio.DoubLinks.ConnectTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import android.widget.Switch;

import com.ZalreVio.DoubLinksLIB.MainActivity;
import com.ZalreVio.host.Host;
import com.ZalreVio.host.ZoneServer;

import java.net.SocketAddress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Failover: the priority link carries all, the switches move it, a lost link hands over. */
@RunWith(RobolectricTestRunner.class)
public class FailoverTest {
    @Test
    public void priorityLinkCarriesAllAndNetworkChangesMoveIt() throws Exception {
        ZoneServer server = new ZoneServer(System.getenv("DOUBLINKS_SERVER"));
        AppActivity app = connect("USW", screen -> {
            MainActivity.getmInstanceActivity().SetRoaming_Algo("2");
            ((Switch) screen.findViewById(R.id.switchWiFi)).setChecked(true);
        });
        exchange(5);
        // Each 100-byte packet counts as 110 bytes sent, so five packets on link 0 give 550 and
        // link 1 stays at 0.
        assertEquals(5 * 110, MainActivity.ByteSentFromJNI(0));
        assertEquals(0, MainActivity.ByteSentFromJNI(1));

        app.findViewById(R.id.button_ShowDataFlow).performClick();
        NotificationWindow status = Host.bringUp(app);
        ((Switch) status.findViewById(R.id.switch1)).setChecked(false);
        ((Switch) status.findViewById(R.id.switch2)).setChecked(true);
        // With switch1 off and switch2 on, this round goes only to link 1: link 0 stays at 550 and
        // link 1 reaches 550.
        exchange(5);
        assertEquals(5 * 110, MainActivity.ByteSentFromJNI(0));
        assertEquals(5 * 110, MainActivity.ByteSentFromJNI(1));

        SocketAddress mobile = server.session("alice").links[1];
        Host.network(1, false);
        exchange(5);
        // With network 1 down, this round falls back to link 0, which reaches 10 * 110 = 1100
        // while link 1 is marked dead.
        assertEquals(10 * 110, MainActivity.ByteSentFromJNI(0));
        assertFalse(MainActivity.SocketAlive[1]);
        Host.await(() -> text(app, R.id.Mobile_Active).equals("Mobile: Inactive"));
        assertEquals("Mobile: Inactive", text(app, R.id.Mobile_Active));

        Host.network(1, true);
        exchange(5);
        assertEquals(10 * 110, MainActivity.ByteSentFromJNI(1));
        // After network 1 comes back, this round is on link 1 again (1100), and the server sees a
        // different address for that link, so a new socket was opened.
        assertNotEquals(mobile, server.session("alice").links[1]);
    }
}

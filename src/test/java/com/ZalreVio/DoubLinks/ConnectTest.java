/*
 * Drives one whole session against a ZoneServer through the app's screens. connect opens the app,
 * brings both networks up, lets the caller change settings, creates and loads the account, presses
 * Start and waits for the connected prompt, keeping the started VPN service in the static service
 * field. exchange pushes packets from the phone's side of the tunnel and checks that each comes
 * back exactly once. The test then checks the connected screen, a recreated screen, the status
 * window, that STOP ends the process with status 1, and that a fresh start afterwards shows the
 * stored byte history and has to wait.
 */
package com.ZalreVio.DoubLinks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.widget.TextView;

import com.ZalreVio.DoubLinksLIB.Config;
import com.ZalreVio.DoubLinksLIB.MainActivity;
import com.ZalreVio.host.Host;
import com.ZalreVio.host.ShadowVpnBuilder;
import com.ZalreVio.host.ZoneServer;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketTimeoutException;
import java.security.Permission;
import java.util.function.Consumer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Start with an account, the status window, STOP and the wait before the next start. */
@RunWith(RobolectricTestRunner.class)
public class ConnectTest {
    /** The VPN service that the last connect brought up. */
    static MainActivity.MyVpnService service;

    /**
     * Shared with the other test classes through a static import; it throws ClassCastException if
     * the view is not a TextView and NullPointerException if the id is not on that screen.
     */
    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Opens the app with both networks up, applies the settings, creates the account at the server
     * with them, presses Start and waits for the connection.
     */
    static AppActivity connect(String zone, Consumer<AppActivity> settings) throws Exception {
        AppActivity app = Host.open();
        Host.network(0, true);
        Host.network(1, true);
        // Runs after both networks are up but before the account is created, loaded and started,
        // so this is where a test sets the mode, rates or switches its session starts with.
        settings.accept(app);
        MainActivity.getmInstanceActivity().VPN_Start_Create("alice", "s3cret", zone, "");
        MainActivity.getmInstanceActivity().LoadUPZFromAPP();
        app.findViewById(R.id.button_start).performClick();
        // Kept in the static field so RelayTest can end this same service; the foreground
        // notification must already exist before the connected prompt is awaited.
        service = Host.consent(app);
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        Host.await(() -> text(app, R.id.textPrompt).equals("DoubLinks Connected"));
        return app;
    }

    /** The phone's apps send count packets; each comes back into the tunnel once. */
    static void exchange(int count) throws Exception {
        // All count packets go out before any reply is read, so the replies may come back in any
        // order.
        DatagramSocket apps = ShadowVpnBuilder.apps.socket();
        for (int i = 0; i < count; i++) apps.send(new DatagramPacket(new byte[100], 100));
        for (int i = 0; i < count; i++) apps.receive(new DatagramPacket(new byte[2048], 2048));
        // The short timeout starts only after all count replies have arrived, so any packet that
        // shows up within 300 ms is a second copy of one already received.
        apps.setSoTimeout(300);
        try {
            apps.receive(new DatagramPacket(new byte[2048], 2048));
            throw new AssertionError("a packet came back twice");
        } catch (SocketTimeoutException once) {
            // Puts back a 3000 ms timeout for the receives of the next exchange in the same
            // session.
            apps.setSoTimeout(3000);
        }
    }

    @Test
    public void connectsShowsTheStatusAndStopsWithAWait() throws Exception {
        ZoneServer server = new ZoneServer(System.getenv("DOUBLINKS_SERVER"));
        // The 300000000-byte allowance comes back at the end of this test as the balance,
        // 300000000 minus what the session used.
        server.setAllowance("alice", 300000000);
        AppActivity app = connect("TW", none -> { });
        assertEquals("DoubLinks Connected", text(app, R.id.textPrompt));
        assertEquals("Location: TW", text(app, R.id.Location));
        assertEquals("STOP", text(app, R.id.button_start));
        // Both links of the session must have reached the server, one entry per network index.
        assertNotNull(server.session("alice").links[0]);
        assertNotNull(server.session("alice").links[1]);
        exchange(1);

        // Turning the phone makes each screen anew, and the new one keeps showing the session.
        app.recreate();
        Host.idle();
        AppActivity turned = AppActivity.getmInstanceActivity();
        ((TextView) app.findViewById(R.id.textPrompt)).setText("");
        // Waits over five seconds of real time before running the posted work. The cleared old
        // prompt staying empty shows that status updates go only to the new screen.
        Thread.sleep(5500);
        Host.idle();
        assertEquals("", text(app, R.id.textPrompt));
        // AppActivity.text_PromptText is a static reference that has to follow the newest screen's
        // prompt view after a recreate.
        assertSame(turned.findViewById(R.id.textPrompt), AppActivity.text_PromptText);
        assertEquals("DoubLinks Connected", text(turned, R.id.textPrompt));

        turned.findViewById(R.id.button_ShowDataFlow).performClick();
        Host.bringUp(turned).recreate();
        Host.idle();
        // The status window is read through the static NotificationWindow.context because it was
        // recreated, so the instance that bringUp returned is no longer the live one.
        NotificationWindow status = (NotificationWindow) NotificationWindow.context;
        assertEquals(" DoubLinks\n(connected)", text(status, R.id.sample_text));
        assertEquals("STOP", text(status, R.id.btn_vpn));
        Host.network(0, false);
        // Taking network 0 down must grey out switch1's text; await's result is asserted, so the
        // test fails if the colour never changes.
        assertTrue(Host.await(() -> ((TextView) status.findViewById(R.id.switch1)).getCurrentTextColor() == Color.GRAY));

        // This allows every permission but turns System.exit into a SecurityException that carries
        // the exit status, so the STOP click can be observed without ending the test JVM.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            status.findViewById(R.id.btn_vpn).performClick();
            throw new AssertionError("STOP did not end the process");
        } catch (SecurityException ended) {
            // STOP has to exit with status 1, not 0.
            assertEquals("exit 1", ended.getMessage());
        } finally {
            // Removed in finally so later tests in the same JVM can exit normally.
            System.setSecurityManager(null);
        }

        // The next process: the byte history is on Config, and Start waits.
        AppActivity.DoublinksMainStarted = false;
        // Clearing these static flags stands in for a fresh process, since statics would otherwise
        // survive into the next open.
        AppActivity.VPNStarted = false;
        AppActivity next = Host.open();
        next.findViewById(R.id.button_SystemSetting).performClick();
        Config config = Host.bringUp(next);
        assertSame(config, Config.getmInstanceActivity());
        long used = server.used("alice");
        assertTrue(used > 0);
        // DataLongToXB formats the byte count the same way the screen does, so the expected text
        // comes out of the app's own formatter and is not written by hand.
        assertEquals(config.DataLongToXB(used), text(config, com.ZalreVio.DoubLinksLIB.R.id.textBytes));
        assertEquals(config.DataLongToXB(300000000 - used), text(config, com.ZalreVio.DoubLinksLIB.R.id.textBytesHistory));
        assertTrue(text(config, com.ZalreVio.DoubLinksLIB.R.id.textNextRecursiveDate).matches("\\d{4}-\\d\\d-\\d\\d"));
        next.findViewById(R.id.button_start).performClick();
        // This Start comes right after the STOP, so it is refused with a wait prompt instead of
        // starting.
        assertTrue(text(next, R.id.textPrompt).startsWith("Please wait "));
    }
}

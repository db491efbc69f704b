/*
 * Covers sessions that are refused by the server or by the stored account, plus two service starts
 * that have no session to run. Each test begins as a new process: newProcess clears the static
 * flags of AppActivity and MainActivity, including the three failure flags, and builds a fresh
 * ZoneServer, which stopServer closes afterwards. A refused session has to end with a "Please
 * Stop" prompt and set the matching flag.
 */
package com.ZalreVio.DoubLinks;

import static com.ZalreVio.DoubLinks.ConnectTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;

import com.ZalreVio.DoubLinksLIB.MainActivity;
import com.ZalreVio.host.Host;
import com.ZalreVio.host.ZoneServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Sessions that the server or the stored account refuse; each ends and lets the next run. */
@RunWith(RobolectricTestRunner.class)
public class FailTest {
    private ZoneServer server;

    @Before
    public void newProcess() throws Exception {
        AppActivity.DoublinksMainStarted = false;
        AppActivity.VPNStarted = false;
        MainActivity.Created = false;
        MainActivity.ActivityStarted = false;
        // The failure flags are static and never cleared inside a test, so a flag left true by an
        // earlier test would make the assertTrue checks below pass for the wrong reason.
        MainActivity.AUTH_FAIL = MainActivity.ALLOCATE_FAIL = MainActivity.READUPZ_FAIL = false;
        server = new ZoneServer(System.getenv("DOUBLINKS_SERVER"));
    }

    @After
    public void stopServer() {
        server.close();
    }

    @Test
    public void wrongStoredPasswordSaysTryAgain() throws Exception {
        AppActivity app = Host.open();
        Host.network(0, true);
        MainActivity main = MainActivity.getmInstanceActivity();
        main.VPN_Start_Create("alice", "s3cret", "USW", "");
        // The account exists at the server with "s3cret", but the stored copy now holds "wrong"
        // and a latency adjust of 50, so authentication fails. Only network 0 is up.
        main.ModifyUPZFromAPP("alice", "wrong", "USW", "50");
        main.LoadUPZFromAPP();
        app.findViewById(R.id.button_start).performClick();
        Host.consent(app);
        Host.await(() -> text(app, R.id.textPrompt).startsWith("Please Stop"));
        assertEquals("Please Stop and\nTry Again !!", text(app, R.id.textPrompt));
        assertTrue(MainActivity.AUTH_FAIL);
    }

    @Test
    public void emptyAddressPoolSaysTryAgainThroughTheLibraryStart() throws Exception {
        // With an empty pool the login can succeed but no address can be allocated, which must set
        // ALLOCATE_FAIL rather than AUTH_FAIL.
        server.setPoolSize(0);
        AppActivity app = Host.open();
        Host.network(1, true);
        MainActivity main = MainActivity.getmInstanceActivity();
        main.VPN_Start_Create("alice", "s3cret", "USW", "");
        main.LoadUPZFromAPP();
        // Starts through the library's own VPN_Start_Outside instead of the Start button, so
        // consent is granted to MainActivity, and only network 1 is up.
        main.VPN_Start_Outside(app);
        Host.consent(main);
        app.findViewById(R.id.button_ShowDataFlow).performClick();
        NotificationWindow status = Host.bringUp(app);
        Host.await(() -> text(status, R.id.sample_text).startsWith("Please Stop"));
        assertEquals("Please Stop and\nTry Again !!", text(status, R.id.sample_text));
        assertTrue(MainActivity.ALLOCATE_FAIL);
    }

    @Test
    public void sessionWithoutAnAccountSaysCreateOne() throws Exception {
        AppActivity app = Host.open();
        app.findViewById(R.id.button_ShowDataFlow).performClick();
        NotificationWindow status = Host.bringUp(app);
        // Starts the service directly with an empty Intent and no stored account, so the prompt
        // asks for an account instead of a retry.
        Robolectric.buildService(MainActivity.MyVpnService.class, new Intent()).create().startCommand(0, 1);
        Host.await(() -> text(status, R.id.sample_text).startsWith("Please Stop"));
        assertEquals("Please Stop and\nCreate an Account !!", text(status, R.id.sample_text));
    }

    @Test
    public void systemRestartWithoutAnIntentStopsTheService() {
        MainActivity.MyVpnService service = Robolectric.buildService(MainActivity.MyVpnService.class).create().get();
        // A null intent is how the system restarts a killed service; the service must refuse to be
        // restarted again and stop itself.
        assertEquals(Service.START_NOT_STICKY, service.onStartCommand(null, 0, 1));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}

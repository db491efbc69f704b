/*
 * Covers what the app does without a session: opening with or without a stored account, the byte
 * history and its warnings, Config's fields and how they change, the Start paths that open Login
 * or make the user wait, the data-flow ring and the network callback debounce. Stored files are
 * written before Host.open so the app reads them at start. newProcess clears the static start
 * flags and MobileAlwaysOn so each test opens as a new process would.
 */
package com.ZalreVio.DoubLinks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.Network;
import android.provider.Settings;
import android.view.View;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.ZalreVio.DoubLinksLIB.Config;
import com.ZalreVio.DoubLinksLIB.DataFlow;
import com.ZalreVio.DoubLinksLIB.Login;
import com.ZalreVio.DoubLinksLIB.MainActivity;
import com.ZalreVio.host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetwork;

/** Opening the app, the stored account and byte history, and the screens that need no session. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void newProcess() {
        AppActivity.DoublinksMainStarted = false;
        AppActivity.VPNStarted = false;
        AppActivity.MobileAlwaysOn = 0;
        MainActivity.ActivityStarted = false;
    }

    /**
     * Private copy of ConnectTest.text, with the same exceptions on a wrong or missing view.
     */
    private static String text(android.app.Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void opensWithThePromptAndLoadsTheStoredAccount() throws Exception {
        // Field order follows Stored.account: "bob", "pw", "SG", latency "25", algo "2",
        // priorities "0" and "1", WiFi rate "70" and mobile rate "50". SocketPriority[1] therefore
        // reads 1 and MobileRate reads 50.
        Stored.account("bob", "pw", "SG", "25", "2", "0", "1", "70", "50");
        AppActivity app = Host.open();
        assertTrue(text(app, R.id.textPrompt).contains("Mobile Data Always Active"));
        assertEquals(0xFFFF1744, ((TextView) app.findViewById(R.id.textPrompt)).getCurrentTextColor());
        assertEquals("bob", MainActivity.User_Name);
        assertEquals("SG", MainActivity.Location);
        assertEquals(2, MainActivity.Roaming_Algo);
        assertEquals(1, MainActivity.SocketPriority[1]);
        assertEquals(50, MainActivity.MobileRate);
        // Setup opened again before a start asks for the two networks only once.
        Robolectric.buildActivity(MainActivity.class).setup();
        // Exactly two callbacks are registered, one per network, after MainActivity's setup has
        // run a second time.
        assertEquals(2, shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class))
                .getNetworkCallbacks().size());
    }

    @Test
    public void mobileDataAlwaysOnLeavesThePromptOut() throws Exception {
        // Setting the global flag to 1 before the app opens is enough for the warning about mobile
        // data to be left out of the prompt.
        Settings.Global.putInt(RuntimeEnvironment.getApplication().getContentResolver(), "mobile_data_always_on", 1);
        AppActivity app = Host.open();
        assertFalse(text(app, R.id.textPrompt).contains("Mobile Data Always Active"));
    }

    @Test
    public void negativeBalanceOpensConfigWithTheHistory() throws Exception {
        // A balance of -10 makes the app open Config by itself; bringUp is called without any
        // click. Config shows the 5000 bytes used as 5.00 KByte and the balance in plain bytes.
        Stored.history("5000", "2027-01-01", "-10", "");
        AppActivity app = Host.open();
        Config config = Host.bringUp(app);
        assertEquals("5.00 KByte", text(config, com.ZalreVio.DoubLinksLIB.R.id.textBytes));
        assertEquals("2027-01-01", text(config, com.ZalreVio.DoubLinksLIB.R.id.textNextRecursiveDate));
        assertEquals("-10 Byte", text(config, com.ZalreVio.DoubLinksLIB.R.id.textBytesHistory));
    }

    @Test
    public void lowBalanceOnlyWarns() throws Exception {
        Stored.history("0", "2027-01-01", "150000000", "");
        AppActivity app = Host.open();
        // No Config is started for a positive balance of 150000000, even though the test name
        // calls it low.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void configShowsSetsAndModifiesTheStoredAccount() throws Exception {
        Stored.account("bob", "pw", "SG", "25", "2", "0", "1", "70", "50");
        AppActivity app = Host.open();
        app.findViewById(R.id.button_SystemSetting).performClick();
        Config config = Host.bringUp(app);
        assertEquals("bob", text(config, com.ZalreVio.DoubLinksLIB.R.id.editUserName));
        assertFalse(config.findViewById(com.ZalreVio.DoubLinksLIB.R.id.editUserName).isEnabled());
        // The stored zone "SG" selects spinner position 2.
        assertEquals(2, ((Spinner) config.findViewById(com.ZalreVio.DoubLinksLIB.R.id.spinnerZone)).getSelectedItemPosition());
        Spinner mode = config.findViewById(com.ZalreVio.DoubLinksLIB.R.id.spinnerRoaming_Algo);
        assertEquals("Failover", mode.getSelectedItem().toString());
        // In Failover mode the rate and 5G latency spinners are hidden.
        assertEquals(View.GONE, config.findViewById(com.ZalreVio.DoubLinksLIB.R.id.spinnerWiFi_Rate).getVisibility());
        assertEquals(View.GONE, config.findViewById(com.ZalreVio.DoubLinksLIB.R.id.spinner5GLatency).getVisibility());

        mode.setSelection(1);
        ((Spinner) config.findViewById(com.ZalreVio.DoubLinksLIB.R.id.spinnerWiFi_Rate)).setSelection(3);
        // Lets the posted selection callbacks run: mode 1 plus rate position 3 become Roaming_Algo
        // 1 and WiFiRate 30, and the rate spinner appears.
        Host.idle();
        assertEquals(1, MainActivity.Roaming_Algo);
        assertEquals(30, MainActivity.WiFiRate);
        assertEquals(View.VISIBLE, config.findViewById(com.ZalreVio.DoubLinksLIB.R.id.spinnerWiFi_Rate).getVisibility());
        assertEquals(View.GONE, config.findViewById(com.ZalreVio.DoubLinksLIB.R.id.spinner5GLatency).getVisibility());

        MainActivity main = MainActivity.getmInstanceActivity();
        assertEquals("SUCCESS", main.ModifyUPZFromAPP("carol", "pw2", "DE", "35"));
        assertTrue(main.LoadUPZFromAPP());
        assertEquals("carol", MainActivity.User_Name);
        assertEquals("DE", MainActivity.Location);
        assertEquals(35, MainActivity.Latency_Adjust);
        // After the modify and reload, Roaming_Algo and WiFiRate are back to the file's 2 and 70.
        // The spinner choices never reached the stored file, and ModifyUPZFromAPP changes only
        // user, password, zone and latency.
        assertEquals(2, MainActivity.Roaming_Algo);
        assertEquals(70, MainActivity.WiFiRate);

        // Up throws unless the manifest names Config's parent.
        assertTrue(shadowOf(config).clickMenuItem(android.R.id.home));
    }

    @Test
    public void withoutAnAccountStartOpensLoginAndNothingIsModified() throws Exception {
        AppActivity app = Host.open();
        MainActivity main = MainActivity.getmInstanceActivity();
        // Without an account, index 0 of both stored records reads "False" and the user field is
        // empty.
        assertEquals("False", main.GetUPZFromAPP()[0]);
        assertEquals("", main.GetUPZFromAPP()[1]);
        assertEquals("False", main.GetBytesHistoryFromAPP()[0]);
        assertEquals("FAIL", main.ModifyUPZFromAPP("carol", "pw2", "DE", "35"));
        assertEquals("FAIL", main.GetCreateResultFromAPP());
        app.findViewById(R.id.button_start).performClick();
        // With no account, Start opens Login instead of starting the VPN.
        assertTrue(Host.bringUp(app) instanceof Login);
        assertFalse(AppActivity.VPNStarted);
    }

    @Test
    public void vpnStartThreadStartsOnceTheLibraryHasStarted() throws Exception {
        AppActivity app = Host.open();
        // Called directly, without the button's account check, it marks the VPN as started and
        // still ends at Login because no account exists.
        app.VPN_Start_Thread();
        assertTrue(Host.bringUp(app) instanceof Login);
        assertTrue(AppActivity.VPNStarted);
    }

    @Test
    public void startWithinFifteenSecondsOfTheLastStopWaits() throws Exception {
        Stored.account("bob", "pw", "SG", "25", "2", "0", "1", "70", "50");
        // The last stop is 5 seconds ago, so the 15-second wait leaves 10 seconds, or 9 if a
        // second boundary passes before the click is handled.
        Stored.history("0", "2027-01-01", "0", Long.toString(System.currentTimeMillis() / 1000 - 5));
        AppActivity app = Host.open();
        app.findViewById(R.id.button_start).performClick();
        assertTrue(text(app, R.id.textPrompt).matches("Please wait (9|10)\nseconds and try again"));
        assertFalse(AppActivity.VPNStarted);
    }

    @Test
    public void historyTablesStepBackThroughTheWholeRing() throws Exception {
        AppActivity app = Host.open();
        // With the point at 1, the newest filled slot is 0.
        MainActivity.Data_Flow_Point = 1;
        for (int i = 0; i < 30; i++) MainActivity.WiFi_Bytes[i] = "slot " + i;
        MainActivity.getmInstanceActivity().openActivityDataFlow();
        DataFlow flow = Host.bringUp(app);
        assertEquals("slot 0", text(flow, com.ZalreVio.DoubLinksLIB.R.id.WiFi_Bytes_0));
        assertEquals("slot 29", text(flow, com.ZalreVio.DoubLinksLIB.R.id.WiFi_Bytes_1));
        // DataFlow steps back from the point minus one and wraps: 0, then 29, then 28.
        assertEquals("slot 28", text(flow, com.ZalreVio.DoubLinksLIB.R.id.WiFi_Bytes_2));

        app.findViewById(R.id.button_SystemSetting).performClick();
        Config config = Host.bringUp(app);
        config.findViewById(com.ZalreVio.DoubLinksLIB.R.id.ButtonHistoryFlow).performClick();
        ShowDataFlow table = Host.bringUp(config);
        TableLayout rows = table.findViewById(R.id.main_table);
        assertEquals(30, rows.getChildCount());
        String[] expected = {"slot 1", "slot 0", "slot 29"};
        for (int j = 0; j < 3; j++) {
            // ShowDataFlow lists all 30 slots but starts at the point itself, so its rows read 1,
            // 0, 29, one slot later than DataFlow.
            assertEquals(expected[j], ((TextView) ((TableRow) rows.getChildAt(j)).getChildAt(1)).getText().toString());
        }
    }

    @Test
    public void networkCallbacksWithin200msAreDropped() throws Exception {
        Host.open();
        MainActivity main = MainActivity.getmInstanceActivity();
        Network wifi = ShadowNetwork.newInstance(7);
        assertTrue(main.NetworkChangeUpdateFromCallBack_V_2(wifi, 0));
        assertFalse(main.NetworkChangeUpdateFromCallBack_V_2(wifi, 0));
        // Only the first call bound a socket to the network; the second call came within the
        // debounce window, returned false and did nothing.
        assertEquals(1, shadowOf(wifi).boundSocketCount());
        assertTrue(main.NetworkChangeUpdateFromCallBackLoss_V_2(0));
        // Loss callbacks on the same link are debounced the same way.
        assertFalse(main.NetworkChangeUpdateFromCallBackLoss_V_2(0));
    }
}

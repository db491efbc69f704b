/*
 * Creates and logs in to accounts through the Login screen, which is reached from the app via
 * Config's Create button. create fills the zone, user name, password and confirmation switch,
 * presses Create and returns the prompt, so a test can call it again on the same screen. Tests
 * that need a server build a ZoneServer, and stopServer closes it only when one was built. The
 * last test runs a create on its own thread so that Config's polling can be seen while the result
 * is still pending.
 */
package com.ZalreVio.DoubLinksLIB;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.ZalreVio.DoubLinks.AppActivity;
import com.ZalreVio.DoubLinks.Stored;
import com.ZalreVio.host.Host;
import com.ZalreVio.host.ZoneServer;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** Creating or logging in to an account through Login's Create and the zone server. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private ZoneServer server;
    private AppActivity app;

    @Before
    public void newProcess() {
        AppActivity.DoublinksMainStarted = false;
        // Each test gets a freshly opened app with the library start flag cleared.
        app = Host.open();
    }

    @After
    public void stopServer() {
        if (server != null) server.close();
    }

    private Login login() throws Exception {
        app.findViewById(com.ZalreVio.DoubLinks.R.id.button_SystemSetting).performClick();
        Config config = Host.bringUp(app);
        config.findViewById(R.id.ButtonCreate).performClick();
        return Host.bringUp(config);
    }

    private static String create(Login login, String id, String password, int zone, boolean confirmed) {
        ((Spinner) login.findViewById(R.id.spinnerZone)).setSelection(zone);
        // Lets the posted selection callback for the zone run before the texts are typed.
        Host.idle();
        ((EditText) login.findViewById(R.id.editUserName)).setText(id);
        ((EditText) login.findViewById(R.id.editPW)).setText(password);
        ((Switch) login.findViewById(R.id.switch_MobileAlwaysOn)).setChecked(confirmed);
        login.findViewById(R.id.ButtonCreate).performClick();
        return text(login, R.id.textPrompt);
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void createsThenLogsInThenRefusesAnotherPassword() throws Exception {
        server = new ZoneServer(System.getenv("DOUBLINKS_SERVER"));
        Login login = login();
        assertTrue(create(login, "alice", "s3cret", 1, true).startsWith("You have successfully created an Account"));
        assertFalse(login.findViewById(R.id.editUserName).isEnabled());
        assertFalse(login.findViewById(R.id.spinnerZone).isEnabled());
        // Zone index 1 stores location "TW", which Config later shows as "Taiwan".
        assertEquals("TW", MainActivity.Location);

        app.findViewById(com.ZalreVio.DoubLinks.R.id.button_SystemSetting).performClick();
        Config config = Host.bringUp(app);
        assertEquals("alice", text(config, R.id.editUserName));
        assertEquals("Taiwan", ((Spinner) config.findViewById(R.id.spinnerZone)).getSelectedItem().toString());

        // A second create with the same password is reported as a login. A different password is
        // refused and leaves the stored password, index 2 of the record, at "s3cret".
        assertTrue(create(login(), "alice", "s3cret", 1, true).startsWith("You have successfully login an Account"));
        assertTrue(create(login(), "alice", "other", 1, true).startsWith("You have not successfully created or logined"));
        assertEquals("s3cret", MainActivity.getmInstanceActivity().GetUPZFromAPP()[2]);
    }

    @Test
    public void withoutTheServerCreateFails() throws Exception {
        // No ZoneServer is built in this test, so create fails, the result is "FAIL" and no
        // account is stored.
        assertTrue(create(login(), "alice", "s3cret", 0, true).startsWith("You have not successfully created or logined"));
        assertEquals("FAIL", MainActivity.GetCreateResult());
        assertEquals("False", MainActivity.getmInstanceActivity().GetUPZFromAPP()[0]);
    }

    @Test
    public void missingInputIsPromptedAndNothingIsCreated() throws Exception {
        server = new ZoneServer(System.getenv("DOUBLINKS_SERVER"));
        Login login = login();
        assertEquals("Please edit an Account ID", create(login, "", "s3cret", 0, true));
        assertEquals("Please edit a PassWord", create(login, "alice", "", 0, true));
        // With the switch off the create is refused with a pointer back to the store, and nothing
        // is stored; the same inputs with the switch on then succeed.
        assertTrue(create(login, "alice", "s3cret", 0, false).startsWith("Please go back to Google Play"));
        assertEquals("False", MainActivity.getmInstanceActivity().GetUPZFromAPP()[0]);
        assertTrue(create(login, "alice", "s3cret", 0, true).startsWith("You have successfully created an Account"));
    }

    @Test
    public void configCheckPollsWhileTheCreateIsPending() throws Exception {
        Stored.account("alice", "s3cret", "USW", "50", "0", "0", "0", "100", "100");
        app.findViewById(com.ZalreVio.DoubLinks.R.id.button_SystemSetting).performClick();
        Config config = Host.bringUp(app);
        // VPN_Start_Create runs on its own thread because the result has to be read as "PENDING"
        // while it is still in progress.
        Thread create = new Thread(() -> MainActivity.getmInstanceActivity().VPN_Start_Create("alice", "s3cret", "USW", ""));
        create.start();
        Host.await(() -> MainActivity.GetCreateResult().equals("PENDING"));
        // A check while the create is pending sets retry to 2.
        config.check();
        assertEquals(2, config.retry);
        create.join();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        // Retry is still 2 after the create has ended and two seconds of main-looper work have
        // run.
        assertEquals(2, config.retry);
    }
}

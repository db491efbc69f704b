// The start (see README.md): the app under Robolectric, the host here, walked through as a person
// would use it, printing what each screen shows. Input: -Dstart.args="ID PASSWORD ZONE [CODE]".
// It uses the zone server stand-in at DOUBLINKS_SERVER, and starts one there when none runs.
package com.ZalreVio.host;

import android.app.Activity;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.ZalreVio.DoubLinks.AppActivity;
import com.ZalreVio.DoubLinks.R;
import com.ZalreVio.DoubLinksLIB.MainActivity;

import java.net.BindException;
import java.nio.ByteBuffer;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void run() throws Exception {
        String[] given = System.getProperty("start.args", "").trim().split("\\s+");
        String[] input = given.length >= 3 ? given : new String[] {"demo", "demo-pass", "USW"};
        try {
            new ZoneServer(System.getenv("DOUBLINKS_SERVER"));
            System.out.println("zone server stand-in started at " + System.getenv("DOUBLINKS_SERVER"));
        } catch (BindException e) {
            System.out.println("using the zone server at " + System.getenv("DOUBLINKS_SERVER"));
        }
        AppActivity app = Host.open();
        System.out.println(Host.show(app));
        Host.network(0, true);
        Host.network(1, true);

        app.findViewById(R.id.button_SystemSetting).performClick();
        Activity config = Host.bringUp(app);
        config.findViewById(com.ZalreVio.DoubLinksLIB.R.id.ButtonCreate).performClick();
        Activity login = Host.bringUp(config);
        login(login, input);
        System.out.println(Host.show(login));

        app.findViewById(R.id.button_start).performClick();
        System.out.println(Host.show(app));
        if (!MainActivity.CREATE_VPN && !((TextView) app.findViewById(R.id.textPrompt)).getText().toString().startsWith("Please wait")) {
            Host.consent(app);
            Host.await(() -> MainActivity.CREATE_VPN || MainActivity.AUTH_FAIL || MainActivity.ALLOCATE_FAIL || MainActivity.READUPZ_FAIL);
            for (int i = 0; i < 5 && MainActivity.CREATE_VPN; i++) {
                ShadowVpnBuilder.apps.write(ByteBuffer.wrap(("packet " + i + " from the phone's apps").getBytes()));
                ByteBuffer back = ByteBuffer.allocate(2048);
                ShadowVpnBuilder.apps.socket().getChannel().receive(back);
                System.out.println("back in the tunnel: " + new String(Arrays.copyOf(back.array(), back.position())));
            }
            Host.await(() -> Host.show(app).matches("(?s).*chart WiFi:.*Byte.*"));
            System.out.println(Host.show(app));
        }
        app.findViewById(R.id.button_ShowDataFlow).performClick();
        System.out.println(Host.show(Host.bringUp(app)));
        app.findViewById(R.id.button_SystemSetting).performClick();
        config = Host.bringUp(app);
        System.out.println(Host.show(config));
        config.findViewById(com.ZalreVio.DoubLinksLIB.R.id.ButtonHistoryFlow).performClick();
        System.out.println(Host.show(Host.bringUp(config)));
        int sample = MainActivity.Data_Flow_Point;
        Host.await(() -> MainActivity.Data_Flow_Point != sample || !MainActivity.CREATE_VPN);
        MainActivity.getmInstanceActivity().openActivityDataFlow();
        System.out.println(Host.show(Host.bringUp(config)));
        System.out.println("STOP");
        app.findViewById(R.id.button_start).performClick();
    }

    /** Fills Login with ID, password, zone and code, confirms and presses Create. */
    static void login(Activity login, String[] input) {
        String[] zones = {"USW", "TW", "SG", "IN", "DE"};
        ((Spinner) login.findViewById(com.ZalreVio.DoubLinksLIB.R.id.spinnerZone)).setSelection(Arrays.asList(zones).indexOf(input[2]));
        Host.idle();
        ((EditText) login.findViewById(com.ZalreVio.DoubLinksLIB.R.id.editUserName)).setText(input[0]);
        ((EditText) login.findViewById(com.ZalreVio.DoubLinksLIB.R.id.editPW)).setText(input[1]);
        ((EditText) login.findViewById(com.ZalreVio.DoubLinksLIB.R.id.editPromotionCode)).setText(input.length > 3 ? input[3] : "");
        ((Switch) login.findViewById(com.ZalreVio.DoubLinksLIB.R.id.switch_MobileAlwaysOn)).setChecked(true);
        login.findViewById(com.ZalreVio.DoubLinksLIB.R.id.ButtonCreate).performClick();
    }
}

/*
 * Checks that Fix Rate mode (roaming algo "1") splits packets between the links by
 * WiFiRate:MobileRate, with the ZoneServer built only so the session can connect.
 */
package com.ZalreVio.DoubLinks;

import static com.ZalreVio.DoubLinks.ConnectTest.connect;
import static com.ZalreVio.DoubLinks.ConnectTest.exchange;
import static org.junit.Assert.assertEquals;

import com.ZalreVio.DoubLinksLIB.MainActivity;
import com.ZalreVio.host.ZoneServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Aggregate Fix Rate splits packets in the ratio WiFiRate:MobileRate. */
@RunWith(RobolectricTestRunner.class)
public class FixRateTest {
    @Test
    public void wifiCarriesTwiceWhatMobileDoesAt100To50() throws Exception {
        new ZoneServer(System.getenv("DOUBLINKS_SERVER"));
        connect("USW", screen -> {
            MainActivity main = MainActivity.getmInstanceActivity();
            main.SetRoaming_Algo("1");
            main.SetWiFi_Rate("100");
            main.SetMobile_Rate("50");
        });
        exchange(30);
        // At 100:50 the 30 packets split 20 to 10, so WiFi sends 20 * 110 = 2200 bytes and mobile
        // sends 10 * 110 = 1100.
        assertEquals(20 * 110, MainActivity.ByteSentFromJNI(0));
        assertEquals(10 * 110, MainActivity.ByteSentFromJNI(1));
    }
}

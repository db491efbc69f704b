package com.ZalreVio.DoubLinks;

import static org.junit.Assert.assertTrue;

import com.ZalreVio.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void opens() throws Exception {
        AppActivity app = Host.open();
        String screen = Host.show(app);
        System.out.println(screen);
        assertTrue(screen.contains("Mobile Data Always Active"));
    }
}

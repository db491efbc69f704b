// Host stand-in (Robolectric is the host): on a phone VpnService.Builder makes the tunnel; under
// Robolectric its String overloads call an Android-only InetAddress method and establish() gives
// null. This shadow takes the same calls, and establish() gives a tunnel stand-in: a connected
// pair of UDP sockets on the loopback, one end for MyVpnService and the other, apps, standing for
// the phone's other apps. It is a global shadow, named in robolectric.properties.
package com.ZalreVio.host;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.channels.DatagramChannel;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(VpnService.Builder.class)
public class ShadowVpnBuilder {
    public static DatagramChannel apps;
    static DatagramChannel tunnel;

    @RealObject
    VpnService.Builder realObject;

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        return realObject;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        return realObject;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        return realObject;
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws Exception {
        tunnel = DatagramChannel.open().bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        apps = DatagramChannel.open().bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        tunnel.connect(apps.getLocalAddress());
        apps.connect(tunnel.getLocalAddress());
        apps.socket().setSoTimeout(3000);
        int fd = (Integer) Class.forName("sun.nio.ch.SelChImpl").getMethod("getFDVal").invoke(tunnel);
        return new ParcelFileDescriptor((ParcelFileDescriptor) null) {
            @Override
            public int getFd() {
                return fd;
            }

            @Override
            public void close() throws IOException {
                tunnel.close();
            }
        };
    }
}

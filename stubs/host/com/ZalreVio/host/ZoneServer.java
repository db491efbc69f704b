// Stand-in for the zone's VPN server (the maker's servers can't be had): a small UDP server on
// this machine that speaks native-lib's messages (see src/main/cpp/session.c). It keeps accounts
// (create, log in, wrong password), hands out tunnel addresses from a small pool and refuses when
// it is empty, learns each link's address, sends each tunnel packet back over the link it came
// on, and counts the bytes of each account against an allowance that is 0 (unpaid) unless a test
// sets it. Run alone: java com.ZalreVio.host.ZoneServer host:port
package com.ZalreVio.host;

import java.io.Closeable;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.Map;

public class ZoneServer implements Closeable {
    static final String TAG = "ZoneServer";

    public static class Account {
        final String password;
        final String zone;
        final String promotionCode;
        final LocalDate created = LocalDate.now();
        long used;

        Account(String password, String zone, String promotionCode) {
            this.password = password;
            this.zone = zone;
            this.promotionCode = promotionCode;
        }

        /** The first 30-day renewal after today. */
        String nextRenewal() {
            LocalDate next = created.plusDays(30);
            while (!next.isAfter(LocalDate.now())) next = next.plusDays(30);
            return next.toString();
        }
    }

    public static class Session {
        final int id;
        final String user;
        public final String address;
        public final SocketAddress[] links = new SocketAddress[2];

        Session(int id, String user, String address) {
            this.id = id;
            this.user = user;
            this.address = address;
        }
    }

    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<Integer, Session> sessionsById = new HashMap<>();
    private final Map<String, Long> allowances = new HashMap<>();
    private final DatagramSocket socket;
    private int poolSize = 4;

    public ZoneServer(String hostPort) throws Exception {
        int colon = hostPort.lastIndexOf(':');
        socket = new DatagramSocket(null);
        socket.bind(new InetSocketAddress(hostPort.substring(0, colon), Integer.parseInt(hostPort.substring(colon + 1))));
        Thread thread = new Thread(this::serve, TAG);
        thread.setDaemon(true);
        thread.start();
    }

    /** Only a test's own call pays for bytes; every account has none otherwise. */
    public synchronized void setAllowance(String user, long bytes) {
        allowances.put(user, bytes);
    }

    public synchronized void setPoolSize(int addresses) {
        poolSize = addresses;
    }

    public synchronized Session session(String user) {
        return sessions.get(user);
    }

    public synchronized long used(String user) {
        return accounts.get(user).used;
    }

    @Override
    public void close() {
        socket.close();
    }

    private void serve() {
        byte[] buffer = new byte[65536];
        while (!socket.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                byte[] reply = handle(packet);
                if (reply != null) socket.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
            } catch (Exception e) {
                if (!socket.isClosed()) e.printStackTrace();
            }
        }
    }

    private synchronized byte[] handle(DatagramPacket packet) {
        byte[] data = java.util.Arrays.copyOf(packet.getData(), packet.getLength());
        if (data.length >= 10 && data[0] == 'D') {
            Session session = sessionsById.get(ByteBuffer.wrap(data, 1, 4).getInt());
            if (session == null) return null;
            session.links[data[9] & 1] = packet.getSocketAddress();
            accounts.get(session.user).used += 2L * data.length;
            return data;
        }
        String[] f = new String(data, StandardCharsets.UTF_8).split("\\|", -1);
        if (f[0].equals("CREATE") && f.length >= 6) return text(create(f[1], f[2], f[3], f[4]));
        if (f[0].equals("HELLO") && f.length >= 10) return text(hello(Integer.parseInt(f[1]), f[2], f[3], packet.getSocketAddress()));
        return null;
    }

    private String create(String user, String password, String zone, String promotionCode) {
        Account account = accounts.get(user);
        if (account == null) {
            accounts.put(user, new Account(password, zone, promotionCode));
            return "SUCCESS";
        }
        return account.password.equals(password) ? "LOGINSUCCESS" : "FAIL";
    }

    private String hello(int link, String user, String password, SocketAddress from) {
        Account account = accounts.get(user);
        if (account == null || !account.password.equals(password)) return "AUTHFAIL";
        Session session = sessions.get(user);
        if (session == null) {
            if (sessions.size() >= poolSize) return "ALLOCATEFAIL";
            int id = sessions.size() + 1;
            session = new Session(id, user, "10.8.0." + (id + 1));
            sessions.put(user, session);
            sessionsById.put(id, session);
        }
        session.links[link & 1] = from;
        return "OK|" + session.id + "|" + session.address + "|" + account.used + "|" + account.nextRenewal()
                + "|" + (allowances.getOrDefault(user, 0L) - account.used);
    }

    private static byte[] text(String answer) {
        return answer.getBytes(StandardCharsets.UTF_8);
    }

    public static void main(String[] args) throws Exception {
        new ZoneServer(args[0]);
        System.out.println(TAG + " listening on " + args[0]);
        Thread.sleep(Long.MAX_VALUE);
    }
}

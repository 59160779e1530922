/*
 * Stand-in for the dispatcher server (outside, not to be had here): serves the dispatcher host list
 * and a version text, and answers relay-list requests from its own accounts and relay set.
 */
package com.zaldarel.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.zaldarel.config.ServerConfig;
import com.zaldarel.config.ServerLocation;
import com.zaldarel.core.model.IpInfo;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the dispatcher, the outside server the client asks for its relays (not to be had
 * here). An HTTP server on 127.0.0.1, ephemeral port, serving:
 * - GET /hosts: the host list read through the account_rd setting, one "version host" line per
 *   client version it serves; GET /hosts-without-version: the same list without CLIENT_VERSION;
 * - POST /: a relay-list request (ConnectionRecord JSON: "c" credentials un/p, "ai" device),
 *   answered with Response JSON computed from its accounts and relay set: rc (0 ok, 1 wrong user
 *   or password, 2 expired, 3 not activated), ae (account expiry, 0 with rc 1), and with rc 0
 *   ct (session ticket made from the account) and r (its relays);
 * - GET /version: the latest client version text (VersionCheckTask).
 * Its accounts, relays, hosts and latestVersion may be changed while it runs.
 */
public class DispatcherStandIn {

    /** The version the client looks its dispatcher host up under. */
    public static final String CLIENT_VERSION = "0.8.0.4";
    public static final String FREE_USER = "free@vpn.example";
    public static final String PREMIUM_USER = "premium@vpn.example";
    public static final String WRONG_PASSWORD_USER = "locked@vpn.example";
    public static final String EXPIRED_USER = "expired@vpn.example";
    public static final String INACTIVE_USER = "new@vpn.example";
    /** Password of every account but WRONG_PASSWORD_USER's (so the app's default free login works). */
    public static final String PASSWORD = "free";
    private static final long DAY = 24L * 3600 * 1000;

    /** An account: password, expiry, activation, and the ticket's fresh flag (free) and maxUses. */
    public static class Account {
        public String password;
        public long expireTime;
        public boolean activated;
        public boolean free;
        public int maxUses;

        public Account(String password, long expireTime, boolean activated, boolean free, int maxUses) {
            this.password = password;
            this.expireTime = expireTime;
            this.activated = activated;
            this.free = free;
            this.maxUses = maxUses;
        }
    }

    public final Map<String, Account> accounts = new ConcurrentHashMap<>();
    public final List<ServerConfig> relays = new CopyOnWriteArrayList<>();
    /** Client version to dispatcher host ("127.0.0.1:port"). */
    public final Map<String, String> hosts = new ConcurrentHashMap<>();
    public volatile String latestVersion = "0.8.35";
    private HttpServer server;

    public static DispatcherStandIn start(byte[] relayPublicKey, int relayUdpPort, int relayHttpsPort) throws Exception {
        DispatcherStandIn d = new DispatcherStandIn();
        long now = System.currentTimeMillis();
        d.accounts.put(FREE_USER, new Account(PASSWORD, now + 30 * DAY, true, true, 30));
        d.accounts.put(PREMIUM_USER, new Account(PASSWORD, now + 365 * DAY, true, false, 720));
        d.accounts.put(WRONG_PASSWORD_USER, new Account("other-" + PASSWORD, now + 30 * DAY, true, false, 720));
        d.accounts.put(EXPIRED_USER, new Account(PASSWORD, now - DAY, true, false, 720));
        d.accounts.put(INACTIVE_USER, new Account(PASSWORD, now + 30 * DAY, false, true, 30));
        // country, region number (index of region_code_array, 0 none), city
        String[][] places = {{"US", "6", "New York"}, {"US", "4", "San Francisco"}, {"DE", "0", "Frankfurt"},
                {"JP", "0", "Tokyo"}, {"GB", "0", "London"}};
        List<ServerLocation> exits = new ArrayList<>();
        for (String[] p : places) {
            // Exit records name country and region only, as the map's marker table keys them.
            exits.add(new ServerLocation(p[0], Integer.parseInt(p[1]), null));
        }
        for (String[] p : places) {
            IpInfo geo = new IpInfo();
            geo.setIp4("127.0.0.1");
            geo.setCountryCode(p[0]);
            geo.setRegionCode(Integer.parseInt(p[1]));
            geo.setLocation(p[2]);
            ServerConfig relay = new ServerConfig();
            relay.setServerName("relay-" + p[0] + p[1]);
            relay.setGeoInfo(geo);
            relay.setUdpPort(relayUdpPort);
            relay.setHttpsPort(relayHttpsPort);
            relay.setPublicKey(relayPublicKey);
            relay.setServerRecords(new ArrayList<>(exits));
            d.relays.add(relay);
        }
        d.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        d.hosts.put("0.8.0.3", "127.0.0.1:" + d.server.getAddress().getPort());
        d.hosts.put(CLIENT_VERSION, "127.0.0.1:" + d.server.getAddress().getPort());
        d.server.createContext("/hosts", ex -> reply(ex, 200, d.hostList(false)));
        d.server.createContext("/hosts-without-version", ex -> reply(ex, 200, d.hostList(true)));
        d.server.createContext("/version", ex -> reply(ex, 200, d.latestVersion));
        d.server.createContext("/", ex -> {
            try {
                reply(ex, 200, d.answer(new JSONObject(read(ex.getRequestBody()))).toString());
            } catch (Exception e) {
                reply(ex, 400, String.valueOf(e));
            }
        });
        d.server.start();
        return d;
    }

    private String hostList(boolean withoutClientVersion) {
        StringBuilder sb = new StringBuilder("# version host\n");
        for (Map.Entry<String, String> e : hosts.entrySet()) {
            if (!(withoutClientVersion && e.getKey().equals(CLIENT_VERSION))) {
                sb.append(e.getKey()).append(' ').append(e.getValue()).append('\n');
            }
        }
        return sb.toString();
    }

    /** Computes the Response JSON for a relay-list request. */
    JSONObject answer(JSONObject request) throws Exception {
        JSONObject c = request.optJSONObject("c");
        String user = c == null ? null : c.optString("un", null);
        Account account = user == null ? null : accounts.get(user);
        long now = System.currentTimeMillis();
        JSONObject res = new JSONObject();
        int rc;
        if (account == null || !account.password.equals(c.optString("p", null))) {
            rc = 1;
        } else if (!account.activated) {
            rc = 3;
        } else if (account.expireTime < now) {
            rc = 2;
        } else {
            rc = 0;
        }
        res.put("rc", rc).put("ae", rc == 1 ? 0L : account.expireTime);
        if (rc != 0) {
            return res;
        }
        JSONObject ticket = new JSONObject();
        ticket.put("v", 1).put("tc", now).put("te", account.expireTime).put("sv", true).put("sg", false)
                .put("f", account.free).put("m", account.maxUses).put("u", user);
        res.put("ct", ticket);
        JSONArray r = new JSONArray();
        for (ServerConfig relay : relays) {
            r.put(relay.toJson());
        }
        return res.put("r", r);
    }

    public String hostListUrl() {
        return url() + "/hosts";
    }

    public String hostListUrlWithoutVersion() {
        return url() + "/hosts-without-version";
    }

    public String versionUrl() {
        return url() + "/version";
    }

    public void close() {
        server.stop(0);
    }

    private String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private static String read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) != -1; ) {
            out.write(buf, 0, n);
        }
        return out.toString("UTF-8");
    }

    private static void reply(HttpExchange ex, int code, String body) throws java.io.IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }
}

/*
 * Runs an Android VPN service that owns at most one tunnel at a time and builds the TUN interface
 * that tunnel uses. start spawns a worker thread that picks a UdpTunnel or HttpTunnel from the
 * profile's protocol, hands it the current listener and blocks in its run. The tunnel calls back
 * into establishInterface to get the device. Clients bind through LocalBinder to reach the service
 * directly and must set a StatusListener before starting. stop, revoke and destroy all tear the
 * tunnel down. The tunnel and worker fields are shared between the worker thread and callers.
 */
package com.zaldarel.client.android.service;

import android.app.PendingIntent;
import android.content.Intent;
import android.net.VpnService;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.system.OsConstants;

import com.zaldarel.client.Protocol;
import com.zaldarel.client.android.service.download.HttpTunnel;
import com.zaldarel.client.android.service.relay.UdpTunnel;
import com.zaldarel.net.HttpFetcher;
import com.zaldarel.net.Packet;
import com.zaldarel.config.ServerConfig;

import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.LinkedList;
import java.util.List;

/**
 * Extends VpnService so establishInterface can use its Builder, and so onRevoke runs when the
 * system withdraws VPN permission.
 */
public class DmVpnService extends VpnService {
    /**
     * Candidate interface addresses, one per private IPv4 range; selectLocalAddress returns the
     * first whose range no local interface already uses.
     */
    private String privateAddress10 = "10.137.231.108";
    private String privateAddress172 = "172.25.72.193";
    private String privateAddress192 = "192.168.159.247";
    private String ipv6Address = "fd10:1010:1010:1010:1010:1010:1010:1010";

    // Picks a private address from a range that no local interface is using yet.
    private String selectLocalAddress() {
        List<InetAddress> addrs;
        try {
            addrs = HttpFetcher.getLocalAddresses();
        } catch (SocketException e) {
            // If interfaces can't be listed, no range counts as used and the 10.x candidate is
            // returned.
            addrs = new LinkedList<>();
            e.printStackTrace();
        }

        // Each flag records that some site-local interface address already lies in that private
        // range.
        boolean contains10 = false;
        boolean contains172 = false;
        boolean contains192 = false;
        for (InetAddress addr : addrs) {
            if (addr.isSiteLocalAddress()) {
                if (addr.getHostAddress().startsWith("172.")) {
                    contains172 = true;
                    continue;
                }
                if (addr.getHostAddress().startsWith("10.")) {
                    contains10 = true;
                    continue;
                }
                if (addr.getHostAddress().startsWith("192.168.")) {
                    contains192 = true;
                    continue;
                }
            }
        }
        if (!contains10) {
            return privateAddress10;
        }
        if (!contains172) {
            return privateAddress172;
        }
        if (!contains192) {
            return privateAddress192;
        }
        // When all three ranges are in use, the 10.x candidate is used anyway.
        return privateAddress10;
    }


    /**
     * Returned by onBind; getService gives in-process clients a direct reference to this service.
     */
    public class LocalBinder extends Binder {
        private void revokeVpn() {
            onRevoke();
        }

        public DmVpnService getService() {
            return DmVpnService.this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Transaction code LAST_CALL_TRANSACTION runs the revoke path; every other code gets
            // the default Binder handling.
            if (code == IBinder.LAST_CALL_TRANSACTION)
                revokeVpn();
            else
                return super.onTransact(code, data, reply, flags);
            // Returning true reports the revoke transaction as handled.
            return true;
        }
    }

    /**
     * Both resolvers are added to the interface; the IPv6 one is the IPv4-mapped form of the same
     * IPv4 address.
     */
    private String dnsServer = "8.8.8.8";
    private String ipv6DnsServer = "::ffff:8.8.8.8";

    /**
     * Called from VpnTunnel.createInterface with a label for the system VPN UI; returns whatever
     * establish returns, including null.
     */
    public ParcelFileDescriptor establishInterface(String session) {
        Builder builder = new Builder();
        // A running UdpTunnel sets the MTU from its protocol version; any other tunnel, or none
        // yet, uses the fixed argument 128.
        builder.setMtu(tunnel != null && tunnel instanceof UdpTunnel ? Packet.getMaxSize(2, tunnel.getVersion()) : Packet.getMaxSize(2, 128));
        // allowFamily exists only from API 21; allowing both families keeps neither IPv4 nor IPv6
        // blocked outside the tunnel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.allowFamily(OsConstants.AF_INET);
            builder.allowFamily(OsConstants.AF_INET6);
        }
        // The /30 prefix gives the interface a four-address subnet inside the range chosen by
        // selectLocalAddress.
        builder.addAddress(selectLocalAddress(), 30);
        builder.addAddress(ipv6Address, 64);
        builder.addDnsServer(dnsServer);
        builder.addDnsServer(ipv6DnsServer);

        // Split routes: all IPv4 traffic below 224.0.0.0 except the private
        // networks 10.0.0.0/8, 172.16.0.0/12 and 192.168.0.0/16.
        builder.addRoute("0.0.0.0", 5);
        builder.addRoute("8.0.0.0", 7);
        builder.addRoute("11.0.0.0", 8);
        builder.addRoute("12.0.0.0", 6);
        builder.addRoute("16.0.0.0", 4);
        builder.addRoute("32.0.0.0", 3);
        builder.addRoute("64.0.0.0", 2);
        builder.addRoute("128.0.0.0", 3);
        builder.addRoute("160.0.0.0", 5);
        builder.addRoute("168.0.0.0", 6);
        builder.addRoute("172.0.0.0", 12);
        builder.addRoute("172.32.0.0", 11);
        builder.addRoute("172.64.0.0", 10);
        builder.addRoute("172.128.0.0", 9);
        builder.addRoute("173.0.0.0", 8);
        builder.addRoute("174.0.0.0", 7);
        builder.addRoute("176.0.0.0", 4);
        builder.addRoute("192.0.0.0", 10);
        builder.addRoute("192.64.0.0", 10);
        builder.addRoute("192.128.0.0", 11);
        builder.addRoute("192.160.0.0", 13);

        builder.addRoute("192.169.0.0", 16);

        builder.addRoute("192.170.0.0", 15);
        builder.addRoute("192.172.0.0", 14);
        builder.addRoute("192.176.0.0", 12);
        builder.addRoute("192.192.0.0", 10);
        builder.addRoute("193.0.0.0", 8);
        builder.addRoute("194.0.0.0", 7);

        builder.addRoute("196.0.0.0", 6);
        builder.addRoute("200.0.0.0", 5);
        builder.addRoute("208.0.0.0", 4);
        try {
            // A ::/0 route sends every IPv6 destination into the tunnel; a literal address needs
            // no lookup, but the checked exception must still be caught.
            builder.addRoute(InetAddress.getByName("::0"), 0);
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }

        return builder.setSession(session).setConfigureIntent(configureIntent).establish();
    }

    /**
     * Read by the worker thread when it builds a tunnel; it must be non-null before start, because
     * the worker calls it directly.
     */
    protected StatusListener listener;
    private final IBinder binder = new LocalBinder();

    /**
     * Written on the worker thread in start, and cleared by stop and clear on the caller's thread.
     */
    private VpnTunnel tunnel = null;
    private Thread worker;
    /**
     * -1 until the first start that creates a worker.
     */
    private long startTime = -1L;

    private ServerConfig profile = null;

    public ServerConfig getProfile() {
        return profile;
    }

    private PendingIntent configureIntent;

    /**
     * Stored by setLastPing and read back by getLastPing; 0 until first set.
     */
    private int lastPing = 0;

    public void setLastPing(int ping) {
        this.lastPing = ping;
    }

    /**
     * Forwards the listener to a live tunnel and reports the current status at once, 0 when no
     * tunnel exists, so a newly bound client is in sync.
     */
    public void setListener(StatusListener listener) {
        this.listener = listener;
        if (tunnel != null) tunnel.setListener(listener);
        listener.onStatus(tunnel != null ? tunnel.getStatus() : 0);
    }

    /**
     * profile is stored even when a worker already exists, so getProfile shows the latest request
     * while the running tunnel keeps its own.
     */
    public void start(final ServerConfig profile, final byte version, final boolean isNewProfileConnection) {
        this.profile = profile;
        if (this.worker != null) return;
        worker = new Thread(new Runnable() {
            @Override
            public void run() {
                // The worker exits early on a null profile, yet worker stays non-null, so later
                // starts are ignored until stop or clear.
                if (profile == null) return;
                try {
                    // A profile with no protocol is set to UDP in place, which the caller's
                    // ServerConfig also sees.
                    if (profile.getProtocol() == null) profile.setProtocol(Protocol.UDP);
                    if (profile.getProtocol().equals(Protocol.UDP)) {
                        tunnel = new UdpTunnel(DmVpnService.this, profile, version, isNewProfileConnection);
                    } else if (profile.getProtocol().equals(Protocol.HTTPS)) {
                        tunnel = new HttpTunnel(DmVpnService.this, profile, version, true);
                    } else if (!profile.getProtocol().equals(Protocol.HTTP) && !profile.getProtocol().equals(Protocol.TCP)) {
                        return;
                    } else {
                        // No tunnel carries HTTP or TCP: stopped is reported, so a start can follow.
                        DmVpnService.this.listener.onStatus(0);
                        return;
                    }
                    // run blocks this worker thread for the tunnel's lifetime; any exception it
                    // throws is only printed.
                    tunnel.setListener(DmVpnService.this.listener);
                    tunnel.run();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, "ExampleTunnelThread");
        worker.start();
        // Set as soon as the thread is launched, even if the worker then returns without a tunnel.
        startTime= System.currentTimeMillis();
    }

    public long getStartTime() {
        return startTime;
    }

    public int getLastPing() {
        return lastPing;
    }

    /**
     * Asks the live tunnel to reset and prints any failure; does nothing when no tunnel exists.
     */
    public void restartTunnel() {
        if (this.tunnel != null)
            try {
                tunnel.reset();
            } catch (Exception e) {
                e.printStackTrace();
            }
    }

    public void revoke() {
        onRevoke();
    }

    /**
     * Drops both references without disconnecting the tunnel or interrupting the worker, unlike
     * stop; afterwards start can launch a new worker.
     */
    public void clear() {
        if (this.tunnel != null) {
            tunnel = null;
        }
        if (this.worker != null) {
            worker = null;
        }
    }

    /**
     * If disconnect throws, tunnel is still cleared, but the exception leaves stop before the
     * worker is interrupted.
     */
    public void stop() {
        if (this.tunnel != null) {
            try {
                tunnel.disconnect();
            } finally {
                tunnel = null;
            }
        }
        if (this.worker != null)
            try {
                worker.interrupt();
            } catch (Exception e) {
            } finally {
                worker = null;
            }
    }

    /**
     * START_STICKY asks the system to recreate the service after it is killed; the intent itself
     * is ignored.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // stop runs here and in onRevoke, so destruction and permission loss both disconnect the
        // tunnel.
        stop();
    }

    @Override
    public void onRevoke() {
        super.onRevoke();
        stop();
    }
}

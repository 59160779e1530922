// PLACEHOLDER written by the lead only so that the whole tree compiles while the tunnel helper
// works; the tunnel helper replaces this whole file with the real tunnel.
package com.zaldarel.client.android.service.relay;

import com.zaldarel.client.Protocol;
import com.zaldarel.client.android.service.DmVpnService;
import com.zaldarel.client.android.service.VpnTunnel;
import com.zaldarel.config.ServerConfig;

public class UdpTunnel extends VpnTunnel {

    public UdpTunnel(DmVpnService service, ServerConfig profile, byte version, boolean flag) {
        super(service, profile, version);
    }

    public UdpTunnel(ServerConfig profile) {
        super(null, profile, (byte) 1);
    }

    public void close() { }
    public void disconnect() { }
    public void reset() { }
    protected Protocol getProtocol() { return Protocol.UDP; }
    protected void connect() { }
    protected void runTunnel() { }
}

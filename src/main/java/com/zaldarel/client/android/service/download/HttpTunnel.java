// PLACEHOLDER written by the lead only so that the whole tree compiles while the tunnel helper
// works; the tunnel helper replaces this whole file with the real tunnel.
package com.zaldarel.client.android.service.download;

import com.zaldarel.client.Protocol;
import com.zaldarel.client.android.service.DmVpnService;
import com.zaldarel.client.android.service.VpnTunnel;
import com.zaldarel.config.ServerConfig;

public class HttpTunnel extends VpnTunnel {
    public static boolean sslAllowed = false;
    public HttpTunnel(DmVpnService service, ServerConfig profile, byte version, boolean flag) {
        super(service, profile, version);
    }

    public HttpTunnel(ServerConfig profile, boolean flag) {
        super(null, profile, (byte) 1);
    }

    public void close() { }
    public void disconnect() { }
    public void reset() { }
    protected Protocol getProtocol() { return Protocol.HTTPS; }
    protected void connect() { }
    protected void runTunnel() { }
}

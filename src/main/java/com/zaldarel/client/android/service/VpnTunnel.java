/*
 * Base class for the service's tunnels, created by DmVpnService.start with the service, profile
 * and protocol version. createInterface asks the service for the TUN descriptor and wraps it in
 * input and output streams that subclasses read and write. Status lives in an atomic integer and
 * is pushed to the listener through updateStatus, so setListener must be called before any status
 * change. verifyServerCertificate accepts a server certificate only by subject fields plus a fixed
 * signature found in its built chain.
 */
package com.zaldarel.client.android.service;

import pki.chain.builder.CertChains;

import android.os.ParcelFileDescriptor;

import com.zaldarel.client.Protocol;
import com.zaldarel.codec.HexCodec;
import com.zaldarel.crypto.CertificateStore;
import com.zaldarel.config.ServerConfig;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class VpnTunnel {
    /**
     * Compared byte for byte with the signature of each certificate in the chain that
     * verifyServerCertificate builds.
     */
    private static final byte[] expectedSignature = HexCodec.fromHex("59C7EB6587E8273E90389C7400A02311531A4AC6575CAC56375EFE9442A475D5B3D6D0E0C5D0622E68BC03EBF4B72732B63CB9B2A6C40F94839D2B138752E64CCBBFCD53DE69CC281C2F29C7FD46D394B24B14A3DDF82CFA73E67334ED7DBFE8E379614A080CDE658F640A97725EF2B154A2BAECAE452D7DB30434E8D6B7922C9E5B6DF748DBEF9D3C848E2962348D1B7C517386E3D8458E1549EF34CFFBE2A2DBD6987F471F5157B224327576482565BB9D03F445617255779A6DAF04A65FDEE3732164C7F02F29ECD91FC5AD405F6E43E2E97917A89638989F652F237835DAD413C2333FADEA1DBF609D456A4D9791DBD43DF1A70F5FDEE3BAF05D00B50B57CEEC68B8A4D4390345D9299C45A5F98FE392E54EB8AB37B34AA5BD31E97F2D1280BDD4160E0592CABD6F307179BED5C70168E51A6F719CEB904E455CF2A360D76FF2DA5B3F094B2A72A394D6FCE7A16967842EB4B4359BAD7BC2F680732498E46F840AD1BB7D6C8263550DA3F248F50325EC9C595FA7B1007A6F3C5955BD35693D82170C3F46EE2FE324B8F8E8BBB12B9AFB711AD53D26E564AE6D8CE02DE4B153447A0D5589450C32DD4916BC4DEBB4CE610843279963DF43AB47C7B3AA32A6CC7E0D9C80380FC2F9BF196DD2D9CA29B047E1E310B6E9716117750FCFA6B220EF6711E4CE9F6FEFABEA84CDFE1CB61D69D00C0FA5A2846746F7122E1A9D2543");

    /**
     * Set from the settings before each connect: when true a lost network stops the tunnel,
     * otherwise the tunnel reconnects to the relay.
     */
    public static volatile boolean secureMode = false;

    /**
     * Set by createInterface; input and output both wrap this one descriptor.
     */
    protected ParcelFileDescriptor tunInterface;
    protected FileInputStream input;
    protected FileOutputStream output;
    protected DmVpnService service = null;

    protected ServerConfig profile = null;
    private byte version = 1;
    protected int connectAttempts = 0;

    public abstract void run();
    public abstract void disconnect();

    /**
     * Atomic so getStatus on other threads sees the latest value; the initial 0 matches what
     * DmVpnService reports when no tunnel exists.
     */
    private AtomicInteger status = new AtomicInteger(0);

    public int getStatus() {
        return status.get();
    }

    protected StatusListener listener;

    /**
     * The value is stored before the listener is notified, so a listener that calls getStatus sees
     * the new code; a null listener fails here.
     */
    protected void updateStatus(int status) {
        this.status.set(status);
        listener.onStatus(status);
    }

    protected abstract Protocol getProtocol();

    protected InetSocketAddress serverAddress = null;

    /**
     * version is also read by DmVpnService.establishInterface to size the MTU when this is a
     * UdpTunnel.
     */
    protected VpnTunnel(DmVpnService service, ServerConfig profile, byte version) {
        this.service = service;
        this.profile = profile;
        this.version = version;
    }

    protected abstract void connect() throws MalformedURLException, SocketException;

    protected void createInterface() {
        // Country codes become display names in the default locale, e.g. UDP with codes US and DE
        // under English gives the session label "UDP United States -> Germany".
        String country = new Locale("", profile.getGeoInfo().getCountryCode()).getDisplayCountry();
        String server = new Locale("", profile.getSelectedServer().getCountryCode()).getDisplayCountry();
        tunInterface = service.establishInterface(getProtocol().name() + " " + country + " -> " + server);
        // establishInterface returns null when the app is not prepared or permission is revoked.
        if (tunInterface == null) throw new IllegalStateException("Cannot create interface");

        input = new FileInputStream(tunInterface.getFileDescriptor());
        output = new FileOutputStream(tunInterface.getFileDescriptor());
    }

    public void setListener(StatusListener listener) {
        this.listener = listener;
    }

    public byte getVersion() {
        return version;
    }

    public abstract void reset();

    /**
     * Returns false on any exception, including a chain that can't be built from
     * CertificateStore's certificates.
     */
    protected boolean verifyServerCertificate(X509Certificate cert) {
        try {
            String dn = cert.getSubjectDN().getName();
            // Plain substring checks: all three fields must appear in the subject DN, in any order
            // and alongside other fields.
            if (dn.contains("O=Example Systems") && dn.contains("OU=Server") && dn.contains("CN=Exit Relay")) {
                List<? extends Certificate> certs = CertChains.buildChain(cert, CertificateStore.getCertificates()).getCertPath().getCertificates();
                for (Certificate c : certs) {
                    if (c instanceof X509Certificate) {
                        X509Certificate x509 = (X509Certificate) c;
                        // One matching certificate anywhere in the built path, leaf or issuer, is
                        // enough to accept.
                        if (Arrays.equals(x509.getSignature(), expectedSignature)) {
                            System.out.println(x509);
                            return true;
                        }
                    }
                }
                // Reached when the subject matched but no certificate in the path carries the
                // expected signature.
                System.out.println(certs.size() + " certificates");
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    protected abstract void runTunnel() throws InterruptedException;
}

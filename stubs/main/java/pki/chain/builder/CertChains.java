/*
 * Stand-in for the outside library class pki.chain.builder.CertChains (no served package), written
 * from its one caller, service.VpnTunnel.verifyServerCertificate. buildChain builds the path from a
 * certificate to the given trusted certificates with the JDK's PKIX CertPathBuilder, revocation
 * off: the self-signed ones are the trust anchors, the others intermediates that may join the path.
 */
package pki.chain.builder;

import java.security.GeneralSecurityException;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertStore;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.PKIXCertPathBuilderResult;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CertChains {

    /**
     * Throws GeneralSecurityException (CertPathBuilderException) when no valid path exists.
     */
    public static PKIXCertPathBuilderResult buildChain(X509Certificate cert, Collection<X509Certificate> trusted)
            throws GeneralSecurityException {
        Set<TrustAnchor> anchors = new HashSet<>();
        List<X509Certificate> others = new ArrayList<>();
        others.add(cert);
        for (X509Certificate c : trusted) {
            if (c.getSubjectX500Principal().equals(c.getIssuerX500Principal()) && verifiesItself(c))
                anchors.add(new TrustAnchor(c, null));
            else
                others.add(c);
        }
        X509CertSelector target = new X509CertSelector();
        target.setCertificate(cert);
        PKIXBuilderParameters params = new PKIXBuilderParameters(anchors, target);
        params.setRevocationEnabled(false);
        params.addCertStore(CertStore.getInstance("Collection", new CollectionCertStoreParameters(others)));
        return (PKIXCertPathBuilderResult) CertPathBuilder.getInstance("PKIX").build(params);
    }

    private static boolean verifiesItself(X509Certificate c) {
        try {
            c.verify(c.getPublicKey());
            return true;
        } catch (GeneralSecurityException e) {
            return false;
        }
    }
}

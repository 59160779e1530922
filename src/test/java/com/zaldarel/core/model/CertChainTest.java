/*
 * Feeds the first certificate of CertificateStore, as base64 JSON, to CertChain.fromJson and
 * checks that toString writes the same base64 back; an empty store makes next() throw.
 */
package com.zaldarel.core.model;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.zaldarel.crypto.CertificateStore;

import org.junit.Test;

import java.util.Base64;

public class CertChainTest {

    @Test
    public void certificatesReadFromJsonAndWrittenBack() throws Exception {
        String encoded = Base64.getEncoder().encodeToString(CertificateStore.getCertificates().iterator().next().getEncoded());
        CertChain chain = CertChain.fromJson("{\"certificates\":[{\"encoded\":\"" + encoded + "\"}]}");
        assertNotNull(chain);
        assertTrue(chain.toString(), chain.toString().contains(encoded));
    }
}

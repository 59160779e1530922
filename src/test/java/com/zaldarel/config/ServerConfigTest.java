/*
 * Round-trips a fully filled ServerConfig through toJsonString and fromJsonString, for version 1
 * and version 2, and checks that the key bytes, geo info, server records, selected server, ticket,
 * protocol and name all come back.
 */
package com.zaldarel.config;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.zaldarel.client.Protocol;
import com.zaldarel.core.model.IpInfo;
import com.zaldarel.util.time.SessionTicket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Base64;

@RunWith(RobolectricTestRunner.class)
public class ServerConfigTest {

    @Test
    public void toJsonIsReadBackWithKeyGeoRecordsSelectionAndTicket() {
        // Builds a 294-byte key whose bytes follow i*7 cut to a byte, so any byte lost or moved by
        // the encoding fails assertArrayEquals.
        byte[] key = new byte[294];
        for (int i = 0; i < key.length; i++)
            key[i] = (byte) (i * 7);
        // Parses the ticket from JSON that includes a base64 s field of four bytes, so the
        // credentials carry binary data that must also survive the round trip.
        SessionTicket ticket = SessionTicket.parse("{\"v\":1,\"tc\":1000,\"te\":2000,\"sv\":true,\"f\":false,\"m\":5,\"u\":\"bob\",\"s\":\""
                + Base64.getEncoder().encodeToString(new byte[] {1, 2, 3, -4}) + "\"}");

        for (int version = 1; version <= 2; version++) {
            // Builds a fresh config on each pass, so nothing from the version 1 pass can leak into
            // the version 2 check.
            ServerConfig cfg = new ServerConfig();
            cfg.setVersion(version);
            cfg.setPublicKey(key);
            IpInfo geo = new IpInfo();
            geo.setCountryCode("de");
            geo.setRegionCode(2);
            geo.setLocation("Frankfurt");
            cfg.setGeoInfo(geo);
            cfg.setServerRecords(Arrays.asList(new ServerLocation("us", 1, "Dallas"), new ServerLocation("jp", 3, null)));
            cfg.setSelectedServer(new ServerLocation("us", 1, "Dallas"));
            cfg.setCredentials(ticket);
            cfg.setProtocol(Protocol.HTTPS);
            cfg.setServerName("relay-" + version);

            ServerConfig back = ServerConfig.fromJsonString(cfg.toJsonString());

            assertEquals(version, back.getVersion());
            assertArrayEquals(key, back.getPublicKeyBytes());
            // Geo info and the ticket have no equality check here and are compared by toString, so
            // this rests on toString writing every field that matters.
            assertEquals(geo.toString(), back.getGeoInfo().toString());
            // ServerLocation lists are compared with equals, which also covers the null city of
            // the jp record.
            assertEquals(cfg.getServerRecords(), back.getServerRecords());
            assertEquals(cfg.getSelectedServer(), back.getSelectedServer());
            assertEquals(ticket.toString(), back.getCredentials().toString());
            assertEquals(Protocol.HTTPS, back.getProtocol());
            assertEquals("relay-" + version, back.getServerName());
        }
    }
}

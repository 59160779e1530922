/*
 * Static cache that groups relay configs by country code plus region code. Each initialize call
 * rebuilds it, keeping one location per distinct group in first-seen order. Protocols and the
 * server list are taken from the first config only. The getters return null before the first
 * initialize.
 */
package com.zaldarel.client.android.ui;

import com.zaldarel.client.Protocol;
import com.zaldarel.config.ServerConfig;
import com.zaldarel.config.ServerLocation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RelayCache {

    private static List<ServerConfig> relays;

    private static List<Protocol> enabledProtocols;
    private static List<ServerLocation> countries;
    private static List<ServerLocation> serverList;


    /**
     * Keys join the country code and the region number as strings, so "us" with region 2 gives
     * "us2"; getRelays must build the same form.
     */
    private static Map<String, List<ServerConfig>> relayMap; // points to relays  with country code

    public static List<ServerLocation> getCountries(){
        return countries;
    }

    /**
     * Returns null for a pair that initialize did not see.
     */
    public static List<ServerConfig> getRelays(String countryCode, int regionCode) {
        return relayMap.get(countryCode + regionCode);
    }

    public static void initialize(List<ServerConfig> relays) {
        RelayCache.relays = relays;
        countries = new ArrayList<>();
        relayMap = new HashMap<>();
        int i = 0;
        List<ServerConfig> relaysForKey;
        for (ServerConfig relay: relays) {
            if (i == 0) { // get the first one to obtain supported protocols.
                enabledProtocols = relay.getEnabledProtocols();
                serverList = relay.getServerRecords();
            }
            // Each relay gets a fresh location. Only the first one for a key is added to
            // countries; later relays with that key just join its list.
            ServerLocation country = new ServerLocation();
            country.setRegionCode(relay.getGeoInfo().getRegionCode());
            country.setCountryCode(relay.getGeoInfo().getCountryCode());
            // add all nodes to a list.
            String key = country.getCountryCode() + country.getRegionCode();
            relaysForKey = relayMap.get(key);
            if (relaysForKey == null) {
                relaysForKey = new ArrayList<ServerConfig>();
                relayMap.put(key, relaysForKey);
                countries.add(country);
            }
            relaysForKey.add(relay);
            i++;
        }
    }

    public static List<ServerLocation> getServerList() {
        return serverList;
    }
}

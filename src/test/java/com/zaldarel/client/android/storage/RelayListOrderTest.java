/*
 * Checks under Robolectric the order in which PrefsStore hands back saved connectors, and how
 * RelayCache groups relays. The first test saves connectors to the app's store preferences with
 * saveConnectors and reads them back with loadConnectors. It expects country-code order, with
 * connectors that have no geo info first. The second test feeds four relays to
 * RelayCache.initialize, then reads back the distinct places, the relays at each place and the
 * server list.
 */
package com.zaldarel.client.android.storage;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.SharedPreferences;

import com.zaldarel.client.android.ui.RelayCache;
import com.zaldarel.config.ServerConfig;
import com.zaldarel.config.ServerLocation;
import com.zaldarel.core.model.IpInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RelayListOrderTest {

    /**
     * Builds a named relay; a null country leaves geo info unset (and the region unused), which is
     * how the unlocated relays x and y are made.
     */
    private static ServerConfig relay(String name, String country, int region) {
        ServerConfig cfg = new ServerConfig();
        cfg.setServerName(name);
        if (country != null) {
            IpInfo geo = new IpInfo();
            geo.setCountryCode(country);
            geo.setRegionCode(region);
            cfg.setGeoInfo(geo);
        }
        return cfg;
    }

    /**
     * Reduces configs to their names, so order is compared as plain strings.
     */
    private static List<String> names(List<ServerConfig> cfgs) {
        List<String> ret = new ArrayList<>();
        for (ServerConfig c : cfgs)
            ret.add(c.getServerName());
        return ret;
    }

    @Test
    public void loadConnectorsSortsByGeoNameThenNumberWithUnlocatedFirst() {
        // Both saves write to the same preferences, so the second saveConnectors must replace the
        // first list, not add to it: the second assertion expects only its four names.
        SharedPreferences prefs = RuntimeEnvironment.getApplication()
                .getSharedPreferences(PrefsStore.PREFS_NAME_STORE, Context.MODE_PRIVATE);

        PrefsStore.saveConnectors(prefs, new ServerConfig[] {
                relay("us1", "us", 1), relay("de2", "de", 2), relay("jp1", "jp", 1), relay("de1", "de", 1) });
        // Input us1, de2, jp1, de1 comes back grouped by country de, jp, us, with de1 ahead of de2
        // inside de.
        assertEquals(Arrays.asList("de1", "de2", "jp1", "us1"), names(PrefsStore.loadConnectors(prefs)));

        PrefsStore.saveConnectors(prefs, new ServerConfig[] {
                relay("x", null, 0), relay("y", null, 0), relay("us1", "us", 1), relay("de1", "de", 1) });
        // x and y have no geo info and lead in their saved order, ahead of the located de1 and
        // us1.
        assertEquals(Arrays.asList("x", "y", "de1", "us1"), names(PrefsStore.loadConnectors(prefs)));
    }

    @Test
    public void relayCacheGroupsByCountryAndRegion() {
        ServerConfig first = relay("a", "de", 1);
        List<ServerLocation> servers = Arrays.asList(new ServerLocation("us", 2, null));
        // Only relay a carries server records, and its (us, 2) record must not show up among the
        // grouped places.
        first.setServerRecords(servers);
        ServerConfig b = relay("b", "us", 1), c = relay("c", "de", 1), d = relay("d", "de", 2);

        RelayCache.initialize(Arrays.asList(first, b, c, d));

        // Each distinct country and region pair appears once, in the order first met: a and c give
        // (de,1), b gives (us,1), d gives (de,2).
        assertEquals(Arrays.asList(new ServerLocation("de", 1, null), new ServerLocation("us", 1, null),
                new ServerLocation("de", 2, null)), RelayCache.getCountries());
        assertEquals(Arrays.asList(first, c), RelayCache.getRelays("de", 1));
        assertEquals(Arrays.asList(b), RelayCache.getRelays("us", 1));
        assertEquals(Arrays.asList(d), RelayCache.getRelays("de", 2));
        // The server list equals relay a's records, the only records any of the four relays set.
        assertEquals(servers, RelayCache.getServerList());
    }
}

/*
 * Static helpers that save client state in SharedPreferences and read it back, committing each
 * write synchronously. Server configs live in two lists. One is numbered, with entries under
 * PREF_KEY_AR plus an index and the count under PREF_KEY_AR_NUM. The other holds recent connectors
 * keyed by server name, with all names joined into one tab-delimited index string that starts and
 * ends with a tab. Single values cover the account, the last connector, the session ticket, the
 * device UUID and the RSA key pair stored as hex.
 */
package com.zaldarel.client.android.storage;

import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.zaldarel.client.android.ConnectorConfig;
import com.zaldarel.codec.HexCodec;
import com.zaldarel.config.ServerConfig;
import com.zaldarel.util.time.SessionTicket;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class PrefsStore {
	
	/**
	 * Splitting the index on tabs yields an empty first token, which looks up the bare prefix key,
	 * and only an empty server name would set that key. Each config is inserted at the front,
	 * which reverses the order so the most recently appended name comes first: "\ta\tb\t" yields
	 * [b, a].
	 */
	public static List<ServerConfig> loadRecentConnectors(SharedPreferences prefs) {
		List<ServerConfig> configs = new ArrayList<ServerConfig>();
		String conStrNames = prefs.getString(PREF_KEY_MR_NAMES, null);
		if (conStrNames != null) {
			//split
			String[] tokens = conStrNames.split("\t");
			for (String token : tokens) {
				String conStr = prefs.getString(PREF_KEY_MR_CON+token, null);
				if ((conStr != null) && (conStr.trim().length() > 0)) { 
					try {
						ServerConfig cfg = ServerConfig.fromJsonString(conStr.trim());
						if (cfg != null) {
							configs.add(0, cfg);
						}
					} catch (Exception e) {	
						e.printStackTrace();
					}
				}//not null
			}//loop
		}//names
		return configs;
	}//loadRecentConnectors
	
	public static void saveConfig(SharedPreferences prefs, SessionTicket cfg) {
		if (cfg != null) {
			Editor editor = prefs.edit();
			editor.putString(PREF_KEY_CLIENT_CONFIG, cfg.toString());
			editor.commit();
		}
	}//saveconfig	
	
	public static void saveAccount(SharedPreferences prefs, ConnectorConfig acc) {
		Editor editor = prefs.edit();
		editor.putString(PREF_KEY_ACCOUNT, acc.toString());
		editor.commit();
	}//saveAccount

	public static void saveString(SharedPreferences prefs, String key, String val) {
		Editor editor = prefs.edit();
		editor.putString(key, val);
		editor.commit();
	}//saveString	
	
	public static void saveKeyPair(SharedPreferences prefs, java.security.KeyPair kp) {
		if (kp != null) {
			Editor editor = prefs.edit();
			editor.putString(PrefsStore.PREF_KEY_PRIVATE, HexCodec.toHex(kp.getPrivate().getEncoded()));
			editor.putString(PrefsStore.PREF_KEY_PUBLIC, HexCodec.toHex(kp.getPublic().getEncoded()));
			editor.commit();
		}
	}//saveKeyPair
	
	/**
	 * Marks every given config for auto-select, which changes the caller's objects, then writes
	 * them at indexes 0 to n-1 and stores n as the count. Entries at higher indexes left by an
	 * earlier, longer save stay in the store but are never read, since loading stops at the count.
	 * A null or empty array writes nothing.
	 */
	public static void saveConnectors(SharedPreferences prefs, ServerConfig[] cfgs) {
		if ((cfgs != null) && (cfgs.length > 0)) {
			Editor editor = prefs.edit();
			//save servers
			int i = 0;
			for (ServerConfig cfg : cfgs) {
				cfg.setAutoSelect(true); //set auto select for new config
				editor.putString(PREF_KEY_AR+i, cfg.toJsonString());
				i++;
			}
			editor.putString(PREF_KEY_AR_NUM, String.valueOf(cfgs.length));
			editor.commit();
		}
	}//saveConnectors

	/**
	 * The check wraps the name in tabs so one name cannot match inside another: "b" is not found
	 * in "\tab\t". A known name only has its JSON entry rewritten, and an unknown one is appended.
	 * Returns true on both paths.
	 */
	public static boolean saveRecentConnector(SharedPreferences prefs, ServerConfig cfg) {
		boolean rc = false;
		String concatNames = prefs.getString(PREF_KEY_MR_NAMES, null);
		if ((concatNames != null) && concatNames.contains("\t"+cfg.getServerName()+"\t")) {
			saveRecentConnectorEntry(prefs, cfg);
			rc = true;
		} else { //append
			rc = appendRecentConnector(prefs, cfg);
		}
		return rc;
	}//saveRecentConnector	

	public static boolean removeRecentConnector(SharedPreferences prefs, String name) {
		boolean rc = false;
		String concatNames = prefs.getString(PREF_KEY_MR_NAMES, null);
		Editor editor = prefs.edit();
		if (concatNames != null) {
			// Replacing tab-name-tab with a single tab keeps the delimiters intact. Removing a
			// from "\ta\tb\t" gives "\tb\t", and removing the only name leaves "\t", which trims
			// to empty.
			concatNames = concatNames.replace("\t"+name+"\t", "\t");
			if (concatNames.trim().length() < 1) { //empty
				// Putting null removes a key in SharedPreferences, so both the empty index and the
				// connector's entry are deleted rather than stored empty.
				editor.putString(PREF_KEY_MR_NAMES, null);
			} else {
				editor.putString(PREF_KEY_MR_NAMES, concatNames);
			}
			editor.putString(PREF_KEY_MR_CON+name, null);
			editor.commit();
		}
		// Returns true even when no index existed and nothing was written.
		rc = true;
		return rc;
	}//removeRecentConnector
	
	/**
	 * Integer.parseInt throws NumberFormatException if the stored count is not a number.
	 */
	public static int getConnectorCount(SharedPreferences prefs) {
		return Integer.parseInt(prefs.getString(PREF_KEY_AR_NUM, "0"));
	}//getConnectorCount
	
	public static String getString(SharedPreferences pref, String key, String defval) {
		return pref.getString(key, defval);
	}//getString
	
	public static void saveLastConnector(SharedPreferences prefs, ServerConfig cfg) {
		Editor editor = prefs.edit();
		editor.putString(PREF_KEY_R, cfg.toJsonString());
		editor.commit();
	}//saveLastConnector	
	
	public static void saveUuid(SharedPreferences prefs, String deviceUuid) {
		Editor editor = prefs.edit();
		editor.putString(PREF_KEY_UUID, deviceUuid);
		editor.commit();
	}//saveUuid	
	
	/**
	 * Reads indexes 0 to count-1, skipping missing, blank or unparsable entries. Sorts by geo
	 * name, then geo number. Those lacking a geo name come first, in their load order.
	 */
	public static List<ServerConfig> loadConnectors(SharedPreferences prefs) {
		List<ServerConfig> configs = new ArrayList<ServerConfig>();
		//connectors
		int numConnectors = Integer.parseInt(prefs.getString(PREF_KEY_AR_NUM, "0")); 
		for (int i=0; i<numConnectors; i++) {
			String conStr = prefs.getString(PREF_KEY_AR+i, null);
			if ((conStr != null) && (conStr.trim().length() > 0)) { 
				try {
					ServerConfig cfg = ServerConfig.fromJsonString(conStr.trim());
					if (cfg != null) {
						configs.add(cfg);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}//loop
		//sort connectors
		Collections.sort(configs, new Comparator<ServerConfig>() {
			
			// When both configs have a country code, they compare by that code and then by
			// region-code difference, so regions 3 and 7 give -4. Otherwise Boolean.compare puts
			// the config lacking a code first, because false sorts before true. Two configs
			// without codes compare equal, so the stable sort keeps their order.
			public int compareConnectors(ServerConfig c1, ServerConfig c2) {
				int rc = 0;
				if ((c1.getGeoInfo() != null) && (c1.getGeoInfo().getCountryCode() != null) && 
							(c2.getGeoInfo() != null) && (c2.getGeoInfo().getCountryCode() != null)) {
					if (c1.getGeoInfo().getCountryCode().compareTo(c2.getGeoInfo().getCountryCode()) != 0) {
						rc = c1.getGeoInfo().getCountryCode().compareTo(c2.getGeoInfo().getCountryCode());
					} else { //by geo number
						rc = (c1.getGeoInfo().getRegionCode() - c2.getGeoInfo().getRegionCode());
					}
				} else { // those without a country code first
					rc = Boolean.compare(c1.getGeoInfo() != null && c1.getGeoInfo().getCountryCode() != null,
							c2.getGeoInfo() != null && c2.getGeoInfo().getCountryCode() != null);
				}
				return rc;
			}		
			
			@Override
			public int compare(ServerConfig c1, ServerConfig c2) {
				return compareConnectors(c1, c2);
			}
			
		});
		return configs;
	}//loadConnectors
	
	public static void saveRecentConnectorEntry(SharedPreferences prefs, ServerConfig cfg) {
		Editor editor = prefs.edit();
		editor.putString(PREF_KEY_MR_CON+cfg.getServerName(), cfg.toJsonString());
		editor.commit();
	}//saveRecentConnectorEntry
	
	/**
	 * Keeps the index starting and ending with a tab. The first name gives "\ta\t", and a later
	 * one goes after the last tab, so "\ta\t" plus b gives "\ta\tb\t". That shape lets every name
	 * be found as tab-name-tab.
	 */
	private static boolean appendRecentConnector(SharedPreferences prefs, ServerConfig cfg) {
		boolean rc = false;
		Editor editor = prefs.edit();
		String concatNames = cfg.getServerName()+"\t";
		String prevConcatNames = prefs.getString(PREF_KEY_MR_NAMES, null);
		if (prevConcatNames == null) {
			concatNames = "\t"+concatNames;
		} else {
			concatNames = prevConcatNames+concatNames;
		}
		editor.putString(PREF_KEY_MR_NAMES, concatNames);
		editor.putString(PREF_KEY_MR_CON+cfg.getServerName(), cfg.toJsonString());
		editor.commit();
		rc = true;		
		return rc;
	}//appendRecentConnector	
	
	public static String getUuid(SharedPreferences prefs) {
		return prefs.getString(PREF_KEY_UUID, null);
	}//getUuid
	
	public static ConnectorConfig loadAccount(SharedPreferences prefs) {
		String accStr = prefs.getString(PREF_KEY_ACCOUNT, null);
		ConnectorConfig cfg = null;
		if (accStr != null) {
			cfg = ConnectorConfig.parse(accStr);
		}
		return cfg;
	}//loadAccount
	
	public static ServerConfig loadLastConnector(SharedPreferences prefs) {
		String cfgStr = prefs.getString(PREF_KEY_R, null);
		if (cfgStr != null) {
			return ServerConfig.fromJsonString(cfgStr);
		} else {
			return null;
		}
	}//loadLastConnector	
	
	public static SessionTicket loadConfig(SharedPreferences prefs) {
		String cfgStr = prefs.getString(PREF_KEY_CLIENT_CONFIG, null);
		SessionTicket cfg = null;
		if (cfgStr != null) {
			cfg = SessionTicket.parse(cfgStr);
		}
		return cfg;
	}//loadConfig

	/**
	 * Rebuilds the RSA pair written by saveKeyPair, decoding the public hex as X.509 and the
	 * private hex as PKCS#8, the standard encoded forms of Java RSA keys. Returns null if either
	 * value is missing or if any decoding fails.
	 */
	public static java.security.KeyPair loadKeyPair(SharedPreferences prefs) {
		try {
			String pubKey = prefs.getString(PrefsStore.PREF_KEY_PUBLIC, null);
			java.security.KeyFactory factory = java.security.KeyFactory.getInstance("RSA");
			java.security.PublicKey publicKey = null;
			if (pubKey != null) {
				java.security.spec.X509EncodedKeySpec pks = new java.security.spec.X509EncodedKeySpec(HexCodec.fromHex(pubKey));
				publicKey = factory.generatePublic(pks);
			} else {
				return null;
			}
			String privKey = prefs.getString(PrefsStore.PREF_KEY_PRIVATE, null);
			java.security.PrivateKey privateKey = null;
			if (privKey != null) {
				java.security.spec.PKCS8EncodedKeySpec pks = new java.security.spec.PKCS8EncodedKeySpec(HexCodec.fromHex(privKey));
				privateKey = factory.generatePrivate(pks);
			} else {
				return null;
			}
			java.security.KeyPair keyPair = new java.security.KeyPair(publicKey, privateKey);
			return keyPair;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}//loadKeyPair	
	
	/**
	 * Appended to the store name and to the count and account keys, so those names differ from the
	 * same keys without it.
	 */
	private static final String PREFS_SUFFIX = "_2";
	
	public final static String PREFS_NAME_STORE = "ADAMAS_CONNECTORS"+PREFS_SUFFIX;
	
	public final static String PREF_KEY_CLIENT_CONFIG = "ct_"; 
	
	public final static String PREF_KEY_AR_NUM = "arn"+PREFS_SUFFIX;	
	public final static String PREF_KEY_AR = "2_ar_";
	
	public final static String PREF_KEY_ACCOUNT = "ac"+PREFS_SUFFIX;	
	public final static String PREF_KEY_R = "rr";
	
	public final static String PREF_KEY_PRIVATE = "privatekey";
	public final static String PREF_KEY_PUBLIC = "publickey";
	
	public final static String PREF_KEY_UUID = "uuid";

	public final static String PREF_KEY_MR_NAMES = "mrns";
	public final static String PREF_KEY_MR_CON = "mr_";
	
	public PrefsStore() {
	}//PrefsStore
	
}//PrefsStore

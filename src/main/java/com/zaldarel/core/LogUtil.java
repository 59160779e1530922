/*
 * Logging switches read once from system properties at class load, plus a console print helper.
 * The fields are not final, so code may change them at run time.
 */
package com.zaldarel.core;

public class LogUtil {

  public static boolean logAsymmetricDecryptException = Boolean
      .parseBoolean(System.getProperty("LOG_Asymmetric_decrypt_exception", "false"));

  /**
   * Unlike the other switches, this one defaults to on and turns off only when its property holds
   * anything other than "true".
   */
  public static boolean logPacketSrcDstIpTimestamp = Boolean
          .parseBoolean(System.getProperty("LOG_packet_src_dst_ip_timestamp", "true"));

  public static boolean debugHandshakeEnabled =
          Boolean.parseBoolean(System.getProperty("debug.handshake.enabled", "false"));

  public static boolean debugDataEnabled =
          Boolean.parseBoolean(System.getProperty("debug.data.enabled", "false"));

  public static boolean logEnabled = true;

  public static void print(String tag, String message) {
    System.out.printf("%s: %s\n", tag, message);
  }

}

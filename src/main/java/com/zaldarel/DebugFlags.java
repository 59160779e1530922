/*
 * Two debug switches read once at class load from system properties; each is false unless its
 * property is set to "true".
 */
package com.zaldarel;

public class DebugFlags {

  public final static boolean printStackTrace
          = Boolean.parseBoolean(System.getProperty("print.stack.trace", "false"));

  public final static boolean logRequestIp
          = Boolean.parseBoolean(System.getProperty("log.request.ip", "false"));

}

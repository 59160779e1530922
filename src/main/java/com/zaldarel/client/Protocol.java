/*
 * Four transports a connector can use, saved and read back by constant name.
 */
package com.zaldarel.client;

/**
 * Transports a connector can be reached by; stored by name ("sp").
 */
public enum Protocol {
    UDP, TCP, HTTP, HTTPS
}

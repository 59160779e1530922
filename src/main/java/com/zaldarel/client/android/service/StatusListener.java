/*
 * Callback for tunnel status codes and progress updates from the service.
 */
package com.zaldarel.client.android.service;

public interface StatusListener {
    void onStatus(int status);

    void onProgress(int what, int arg);
}

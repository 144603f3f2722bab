/*
 * Callbacks for the three outcomes that ReconnectManager reports after a reconnect attempt.
 */
package com.torbetec.android.basis.peak;

public interface ReconnectListener {
    void onReconnected();
    void onConnectFailed();
    void onUpdateFailed();
}

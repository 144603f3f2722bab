package com.torbetec.android.basis.peak.web;

import org.apache.http.client.methods.HttpUriRequest;

/**
 * Request helpers shared by the web layer.
 */
public class WebUtil {

    /**
     * Asks the server and any proxy for a fresh response (used with the cache-bypass flag 0x2).
     */
    public static void applyNoCache(HttpUriRequest request) {
        request.setHeader("Cache-Control", "no-cache");
        request.setHeader("Pragma", "no-cache");
    }
}

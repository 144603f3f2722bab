package com.torbetec.android.basis.peak.web.data;

/**
 * Data object representing response for server login request from the cloud service.
 */
public class WebLoginResponse {
    public String refresh_token;
    public String access_token;
}

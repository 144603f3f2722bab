package com.torbetec.android.basis.peak.web.data;

/**
 * Web service output data object indicating that an email is available or not
 */
public class WebEmailAvailable {
    /**
     * Defaults to false if the field is missing.
     */
    public boolean available;
}

/*
 * Wraps an upload result whose only field is the upload's id.
 */
package com.torbetec.android.basis.peak.web.data;

public class WebUploadData {
    private static final String LOG_TAG = "WebUploadData";

    public static class Upload {
        public String id;
    }

    public Upload upload;
}

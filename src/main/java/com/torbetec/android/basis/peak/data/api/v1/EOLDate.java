/*
 * Holds an end date exactly as the JSON string gives it, unparsed.
 */
package com.torbetec.android.basis.peak.data.api.v1;

public class EOLDate {
    public String end_date;
}

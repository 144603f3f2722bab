/*
 * Response metadata: a next string and an integer response code.
 */
package com.torbetec.android.basis.peak.data.api.v2;

public class Meta {
	public String next;
	public int response_code;
}

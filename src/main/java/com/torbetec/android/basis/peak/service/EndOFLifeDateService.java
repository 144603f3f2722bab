/*
 * Supplies one end-of-life date, wrapped in a Promise.
 */
package com.torbetec.android.basis.peak.service;

import com.torbetec.android.basis.peak.util.Promise;

import java.util.Date;

public interface EndOFLifeDateService {
    Promise<Date> getEndOfLifeDate();
}

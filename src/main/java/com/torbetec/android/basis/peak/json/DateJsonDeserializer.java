/*
 * Turns a JSON number of seconds since the epoch into a Date by scaling it to milliseconds; for
 * example, 1500 becomes a Date 1,500,000 ms after the epoch.
 */
package com.torbetec.android.basis.peak.json;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;
import java.util.Date;

public class DateJsonDeserializer extends JsonDeserializer<Date> {

    @Override
    public Date deserialize(final JsonParser paramJsonParser, final DeserializationContext paramDeserializationContext) throws IOException {
        long timeInSec = paramJsonParser.getLongValue();

        return new Date(timeInSec * 1000);
    }
}

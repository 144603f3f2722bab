/*
 * Orders sleep activities by ascending start timestamp, returning 0 when two starts are equal;
 * both arguments are cast to SleepActivity, so any other element type throws ClassCastException.
 */
package com.torbetec.android.basis.peak.activity;

import com.torbetec.android.basis.peak.web.data.WebActivityContent;

import java.util.Comparator;

class SleepActivityStartComparator implements Comparator
    {
    @Override
    public int compare(Object o1, Object o2)
        {
        WebActivityContent.SleepActivity val1 = (WebActivityContent.SleepActivity)o1;
        WebActivityContent.SleepActivity val2 = (WebActivityContent.SleepActivity)o2;

        return val1.start_time.timestamp == val2.start_time.timestamp ? 0 :
                val1.start_time.timestamp < val2.start_time.timestamp ? -1 : 1;
        }
    }

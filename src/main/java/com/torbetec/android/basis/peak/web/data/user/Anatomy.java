/*
 * Holds birth date, height, weight and gender with value equality; equals and hashCode use the
 * same four fields, so equal instances always hash alike.
 */
package com.torbetec.android.basis.peak.web.data.user;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

public class Anatomy {
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("dob", dob)
                .add("height", height)
                .add("weight", weight)
                .add("gender", gender)
                .toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Anatomy)) return false;
        Anatomy anatomy = (Anatomy) o;
        // Float.compare, not ==, makes NaN equal itself and tells 0.0 from -0.0, which matches the
        // boxed Float hashing in hashCode.
        return dob == anatomy.dob &&
                Float.compare(anatomy.height, height) == 0 &&
                Float.compare(anatomy.weight, weight) == 0 &&
                Objects.equal(gender, anatomy.gender);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(dob, height, weight, gender);
    }

    public long dob;
    public float height;
    public float weight;

    /**
     * With NON_NULL, Jackson leaves gender out of the JSON when it is null; the three primitive
     * fields are always written.
     */
    @JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
    public String gender;
}

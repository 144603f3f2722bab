/*
 * Contract for recording a user id and checking whether one is stored.
 */
package com.torbetec.android.basis.peak.data.db.tables;

public interface UserTableOps {
    void saveUser(String id);

    boolean hasUser(String id);
}

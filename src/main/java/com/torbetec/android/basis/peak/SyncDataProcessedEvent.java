/*
 * Declares a class with no fields or methods, so its instances carry only their type.
 */
package com.torbetec.android.basis.peak;

public class SyncDataProcessedEvent {
}

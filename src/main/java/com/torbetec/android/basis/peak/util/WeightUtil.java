/*
 * Converts kilograms to pounds: for example, 10 kg gives 22.0462 lb.
 */
package com.torbetec.android.basis.peak.util;

public class WeightUtil {
	
	public static float kgToPounds(float kilograms){
		return kilograms * 2.20462f;
	}
}

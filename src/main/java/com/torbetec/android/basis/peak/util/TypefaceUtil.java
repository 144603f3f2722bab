package com.torbetec.android.basis.peak.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;

import com.torbetec.android.basis.peak.R;

import java.util.Hashtable;

public class TypefaceUtil {
	/**
	 * Cache of loaded typefaces, keyed by asset path.
	 */
	private static final Hashtable<String, Typeface> fontCache = new Hashtable<>();

	/**
	 * This field and bookFontFile are public and not final. Assigning a new value changes the path
	 * that later calls load, and that path becomes a separate cache entry.
	 */
	public static String condExtraLightFontFile = "Pragmatica Cond Extra Light.ttf";
	private static String extraLightFontFile = "Pragmatica Extra Light.ttf";

	public static String bookFontFile = "Pragmatica Book.ttf";
	private static String condBookFontFile = "Pragmatica Cond Book.ttf";

	private static String mediumFontFile = "Pragmatica Medium.ttf";
	private static String condMediumFontFile = "Pragmatica Cond Medium.ttf";

	private static String fontDirectory = "fonts";
	
	public static Typeface getCondExtraLightTypeface(Context context, AttributeSet attributeSet){
		return loadTypeface(context, attributeSet, fontDirectory + "/" + condExtraLightFontFile);
	}

	public static Typeface getExtraLightTypeface(Context context, AttributeSet attributeSet){
		return loadTypeface(context, attributeSet, fontDirectory + "/" + extraLightFontFile);
	}

	public static Typeface getBookTypeface(Context context, AttributeSet attributeSet){
		return loadTypeface(context, attributeSet, fontDirectory + "/" + bookFontFile);
	}

	public static Typeface getCondBookTypeface(Context context, AttributeSet attributeSet){
		return loadTypeface(context, attributeSet, fontDirectory + "/" + condBookFontFile);
	}

	public static Typeface getMediumTypeface(Context context, AttributeSet attributeSet){
		return loadTypeface(context, attributeSet, fontDirectory + "/" + mediumFontFile);
	}

	public static Typeface getCondMediumTypeface(Context context, AttributeSet attributeSet){
		return loadTypeface(context, attributeSet, fontDirectory + "/" + condMediumFontFile);
	}
	
	/**
	 * The attribute set is read and then released, and it does not change which font is returned;
	 * the choice of face depends only on the path argument.
	 */
	private static Typeface loadTypeface(Context context, AttributeSet attributeSet, String typeface){
		if(attributeSet != null && attributeSet.getAttributeCount() > 0){
			TypedArray typedArray = context.obtainStyledAttributes(attributeSet, R.styleable.BasisTextViewStyle);
			// The TypedArray is not needed further, so release it right away.
			typedArray.recycle();
		}
		// Create each typeface only once per asset path.
		synchronized(fontCache) {
			// The check and the insert happen together under the lock, so two threads asking for
			// the same new path create it only once.
			if(!fontCache.containsKey(typeface)) {
				Typeface tf = Typeface.createFromAsset(context.getAssets(), typeface);
				fontCache.put(typeface, tf);
			}
		}
		// This read is outside the synchronized block. Hashtable.get is itself synchronized, and
		// entries are only ever added, so a path stored above is found here.
		return fontCache.get(typeface);
	}
}

/*
 * Picks the app's language from the phone locale and keeps it in step with the watch firmware and
 * the server. The set of supported locale strings is built lazily and once, under a lock, from the
 * system's available locales. getSupportedLocale checks the phone language against that set and
 * falls back to US English. The other methods use that result to detect a language change, to
 * check it against the watch's firmware language codes, to post it to the server, or to compare it
 * with an app language index.
 */
package com.torbetec.android.basis.peak.util;

import android.text.TextUtils;

import com.google.common.collect.ImmutableMap;
import com.torbetec.android.basis.peak.Global;
import com.torbetec.android.basis.peak.manager.WatchManager;
import com.torbetec.android.basis.peak.web.WebController;
import com.torbetec.android.core.Log;

import org.apache.http.auth.AuthenticationException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class i18nUtil {
	private static String logTag = i18nUtil.class.getSimpleName();
	private static Locale defaultLocale = Locale.US;
	private static Set<String> supportedLanguages;
	private static final Object initLock = new Object();
	private static volatile boolean supportedLocalesInitialized = false;

	public static void initSupportedLocales() {
		
		// Fast path that skips the lock. supportedLanguages is filled before the volatile flag is
		// written, so a thread that sees the flag as true also sees the finished set.
		if (supportedLocalesInitialized && supportedLanguages != null) {
			return;
		}

		synchronized(initLock) {
			// A caller that waited here while another finished the build returns without rebuilding.
			if (supportedLocalesInitialized) {
				return;
			}
			// A new set is assigned before it is filled. If the build throws below, the flag stays
			// false and the next call starts over.
			supportedLanguages = new HashSet<>();

			// Matching uses startsWith on Locale.toString(), so "en", "en_US" and "en_GB" all
			// qualify, and so does a longer code that begins with the same letters.
			String[] supportedCountryStrings = "en,de,fr,it,es".split(",");
			
			Locale[] systemLocales = Locale.getAvailableLocales();
			
			for (Locale systemLocale: systemLocales){
				for (String supportedCountryString : supportedCountryStrings) {
					// Compares the first two characters; a shorter locale string, such as the
					// empty root locale, matches none.
					if (systemLocale.toString().startsWith(supportedCountryString)) {
						supportedLanguages.add(systemLocale.toString());
						break;
					}
				}
			}
			
			// The flag is never set when no locale matched, so every later call repeats the scan
			// and throws again.
			if (supportedLanguages.isEmpty())
				throw new IllegalStateException("Could not find any supported languages");
			
			supportedLocalesInitialized = true;
		}
	}
	
	public static String getLanguage(){
		return getSupportedLocale().getLanguage();
	}

	/**
	 * The phone language, for example "de", is supported only if a locale whose full string is
	 * exactly "de" was collected, because contains compares whole strings. Otherwise, or when the
	 * language code is empty, the result is Locale.US.
	 */
	public static Locale getSupportedLocale() {
		Locale supportedLocale;
		Locale localeOfPhone = Locale.getDefault();
		String languageCodeOfPhone = localeOfPhone.getLanguage();
		Boolean isPhoneLanguageSupported;
		
		if (TextUtils.isEmpty(languageCodeOfPhone))
			isPhoneLanguageSupported=false;
		else { 
			if (!supportedLocalesInitialized) {
				initSupportedLocales();
			}
			isPhoneLanguageSupported =supportedLanguages.contains(languageCodeOfPhone);
		}
		
		if (isPhoneLanguageSupported)
			supportedLocale = localeOfPhone;
		else
			supportedLocale = defaultLocale;
		
		return supportedLocale;
	}

	/**
	 * This has a side effect: on a mismatch it stores the new language, so calling it twice in a
	 * row returns true and then false. The comparison ignores case, and a stored value of null
	 * always counts as a change.
	 */
	public static boolean hasLanguageChanged(){
		String appLangauge = getSupportedLocale().getLanguage();
		String lastAppLanguage= Global.INSTANCE.persistent.getLastAppLanguage();

		if (appLangauge.equalsIgnoreCase(lastAppLanguage)) {
			return false;
		} else { 
			Global.INSTANCE.persistent.setLastAppLanguage(appLangauge);
			return true;
		}
	}

	// language code used for Spanish
	private static String fallbackLanguage = "es";

	/**
	 * Firmware language codes run from 1 to 5 in a different order from appLanguageNames. For
	 * example, firmware code 4 means "de", while app index 3 means "de".
	 */
	private static ImmutableMap<Integer,String> fwLanguageNames = 
		 ImmutableMap.<Integer,String>builder()
			.put(1, Locale.ENGLISH.getLanguage())
			.put(4, Locale.GERMAN.getLanguage())
			.put(2,  Locale.FRENCH.getLanguage())
			.put(3, Locale.ITALIAN.getLanguage())
			.put(5, fallbackLanguage)
			.build();

	/**
	 * App language indexes run from 0 to 4 and are used only by isCurrentLanguage.
	 */
	private static ImmutableMap<Integer, String> appLanguageNames = 
		 ImmutableMap.<Integer,String>builder()
		 .put(0, Locale.ENGLISH.getLanguage())
		 .put(1, Locale.FRENCH.getLanguage())
		 .put(2, Locale.ITALIAN.getLanguage())
		 .put(3, Locale.GERMAN.getLanguage())
		 .put(4, fallbackLanguage)
		 .build();

	/**
	 * Both conditions must hold: the app language is one of the firmware's supported codes, and
	 * the code returned by WatchManager.getAttemptCount maps to that same language. For example,
	 * with app language "fr", supported codes {1, 2} and a current code of 2, the result is true;
	 * a current code of 1 gives false.
	 */
	public static boolean isLanguageSupportedByWatch() { 
		String appLanguage = getSupportedLocale().getLanguage();
		boolean isSupportedLanguageByFW = false;

		for (int fwSupportedLanguage: WatchManager.getSupportedLanguages()) {
			if (fwLanguageNames.get(fwSupportedLanguage).equalsIgnoreCase(appLanguage)) {
				isSupportedLanguageByFW = true;
				break;
			}
		}
		
		boolean isCorrectFirmwareVersion = false;
		//if supported, make sure we are using the correct FW version mapping to app language
		if (isSupportedLanguageByFW) {
			// A value of 0 here, or a code missing from fwLanguageNames, leaves the result false.
			int watchLanguageCode = WatchManager.getAttemptCount();
			if (watchLanguageCode != 0) { 
				String watchLanguage = fwLanguageNames.get(watchLanguageCode);
				if (watchLanguage != null) { 
					if (watchLanguage.equalsIgnoreCase(appLanguage)){
						isCorrectFirmwareVersion = true;
					}
				}
			}
		}
		
		return isSupportedLanguageByFW && isCorrectFirmwareVersion;
	}

	/**
	 * Sends the current language as a one-element list. Success clears the pending flag, and an IO
	 * or authentication failure sets it, so the update can be tried again later.
	 */
	public static void sendLocaleToServer(){
		String language = getSupportedLocale().getLanguage();

		ArrayList<String> languageList = new ArrayList<>();
		languageList.add(language);
		WebController.Caller caller = Global.INSTANCE.web.newCaller();
		try {
			caller.postStringList(languageList);
			Global.INSTANCE.persistent.setLocaleUpdatePending(false);
		} catch (IOException | AuthenticationException e) {
			Log.error(logTag, "Error updating server locale (language)", e);
			Global.INSTANCE.persistent.setLocaleUpdatePending(true);
		}
	}

	/**
	 * An index outside 0 to 4 makes get return null, and equals(null) returns false.
	 */
	public static boolean isCurrentLanguage(int language) {
		return getSupportedLocale().getLanguage().equals(appLanguageNames.get(language));
	}

}

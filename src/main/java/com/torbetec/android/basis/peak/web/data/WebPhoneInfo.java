/*
 * Describes this phone and app to the cloud service, filled in as soon as the object is
 * constructed. The constructor reads the ANDROID_ID secure setting and the version code and name
 * through Global.INSTANCE. The nested PhoneDetails copies its fields from android.os.Build.
 * Because of this, Global.INSTANCE must already be set up before the constructor runs.
 */
package com.torbetec.android.basis.peak.web.data;

import android.provider.Settings;

import com.torbetec.android.basis.peak.Global;

/**
 * Data object representing phone/application metadata for this app.
 *
 */
public class WebPhoneInfo {

    public class PhoneDetails {
        public String model;
        public String product;
        public String manufacturer;
        public String brand;
        public String display;
        public String serial;
        public String fingerprint;

        public PhoneDetails() {
            model = android.os.Build.MODEL;
            product = android.os.Build.PRODUCT;
            manufacturer = android.os.Build.MANUFACTURER;
            brand = android.os.Build.BRAND;
            display = android.os.Build.DISPLAY;
            serial = android.os.Build.SERIAL;
            fingerprint = android.os.Build.FINGERPRINT;
        }
    }

    public String android_id;
    public PhoneDetails phone_details;
    public int app_version_code;
    public String app_version_number;
    /**
     * The constructor does not set this, so it stays null until assigned elsewhere.
     */
    public String gcm_registration_id; // Android push notification registration ID

    public WebPhoneInfo() {
        // The lookup goes through the application context's content resolver held by
        // Global.INSTANCE.
        android_id = Settings.Secure.getString(Global.INSTANCE.appContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        // PhoneDetails is an inner class, so it is created here, inside the enclosing instance.
        phone_details = new PhoneDetails();
        app_version_code = Global.INSTANCE.getVersionCode();
        app_version_number = Global.INSTANCE.getVersionName();
    }

}

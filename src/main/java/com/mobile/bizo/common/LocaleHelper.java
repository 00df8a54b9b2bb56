/*
 * Reports the device locale as a compact language code and finds the user's country from the SIM
 * or mobile network, returning null when neither is available.
 */
package com.mobile.bizo.common;

import android.content.Context;
import android.telephony.TelephonyManager;

import java.util.Locale;

public class LocaleHelper {

    public static String getCurrentLanguage() {
        // Lowercasing with Locale.US avoids locale-specific case rules such as those for Turkish.
        String language = Locale.getDefault().getLanguage().toLowerCase(Locale.US);
        String country = Locale.getDefault().getCountry().toLowerCase(Locale.US);
        String result;
        // E.g. "en" and "US" give "enus", "pl" and "PL" give just "pl", and a locale without a
        // country gives "en" + "" = "en".
        if(!language.equals(country)) {
            result = language+country;
        } else {
            result = language;
        }
        return result;
    }

    public static String getUserCountryFromTelephony(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String simCountry = tm.getSimCountryIso();

            // The length check rejects empty or malformed codes, so only a two-letter ISO code is
            // returned.
            if (simCountry != null && simCountry.length() == 2) { // SIM country code is available
                return simCountry.toLowerCase(Locale.US);
            }
            else if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) { // device is not CDMA
                String networkCountry = tm.getNetworkCountryIso();
                if (networkCountry != null && networkCountry.length() == 2) { // network country code is available
                    return networkCountry.toLowerCase(Locale.US);
                }
            }
        }
        catch (Exception e) {
            // Any failure, such as a missing telephony service, is logged and falls through to
            // return null.
            Log.e("LocaleHelper", "Failed to get country");
        }

        return null;
    }

}

package com.selmetix.tools;

import android.content.Context;
import android.location.LocationManager;
import android.os.LocaleList;

import java.util.Locale;
import java.util.regex.Pattern;

public class Utils {

    /**
     * Tone frequencies in the order of the device's band index: 125 Hz is 0, 8000 Hz is 6 (the
     * order the SoundInfo.sound arrays and the report charts use).
     */
    private static final int[] FREQUENCIES = {125, 250, 500, 1000, 2000, 4000, 8000};

    private static final Pattern EMAIL = Pattern.compile("^[A-Za-z0-9._%+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}$");
    /** Digits only, 6 to 15 of them (the country code is chosen apart). */
    private static final Pattern MOBILE = Pattern.compile("^[0-9]{6,15}$");

    private static Locale locale(Context context) {
        LocaleList locales = context.getResources().getConfiguration().getLocales();
        // First locale of the app's configuration; an empty list falls back to the JVM default.
        return locales.isEmpty() ? Locale.getDefault() : locales.get(0);
    }

    /**
     * True when the app runs in Chinese (locale language "zh").
     */
    public static boolean isZH(Context context) {
        // Every Chinese variant counts, mainland and Taiwan locales alike give "zh".
        return "zh".equals(locale(context).getLanguage());
    }

    /**
     * The area the app works for, from the locale language: 0 Chinese ("zh": login, reports
     * uploaded), 1 English ("en": no login, reports kept on the phone), 2 Polish ("pl": no login,
     * shortened test without the discomfort levels), 3 any other language (login, reports
     * uploaded).
     */
    public static int getAreaType(Context context) {
        String language = locale(context).getLanguage();
        if ("zh".equals(language)) {
            return 0;
        } else if ("en".equals(language)) {
            return 1;
        } else if ("pl".equals(language)) {
            return 2;
        }
        return 3;
    }

    /**
     * True when GPS or network location is switched on (BLE scans need it).
     */
    public static boolean isLocServiceEnable(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // No LocationManager counts as switched off.
        return lm != null && (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
    }

    public static boolean isEmail(String email) {
        return email != null && EMAIL.matcher(email).matches();
    }

    public static boolean isMobile(String mobile) {
        // A leading + or any space makes it fail.
        return mobile != null && MOBILE.matcher(mobile).matches();
    }

    /**
     * Band index of a tone frequency for frame 0x3B: 125 Hz gives 0 ... 8000 Hz gives 6; any
     * other frequency gives -1.
     */
    public static byte feToindex(int hz) {
        for (int i = 0; i < FREQUENCIES.length; i++) {
            if (FREQUENCIES[i] == hz) {
                return (byte) i;
            }
        }
        // Written into a frame, -1 is the byte 0xFF.
        return -1;
    }
}

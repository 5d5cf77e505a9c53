package com.caltanix.sdk.utils;

import android.text.TextUtils;
import android.util.Patterns;

import java.util.regex.Pattern;

/**
 * String checks.
 */
public class LibStringUtil {

    /**
     * Two or more dot-separated numbers, e.g. "1.0" or "2.3.15".
     */
    private static final Pattern MORE_DIGIT_VERSION = Pattern.compile("^\\d+(\\.\\d+)+$");

    private LibStringUtil() {
    }

    /**
     * Whether the text is a dotted version of at least two numeric parts, such as "1.2" or
     * "1.2.3". A single number ("3"), suffixes ("1.2-beta") and empty text give false.
     *
     * @param version the version text, may be null
     * @return true for a dotted numeric version
     */
    public static boolean isMoreDigitVersion(String version) {
        // matches() needs the whole text to fit, so leading or trailing spaces give false; \d
        // takes ASCII digits only.
        return !TextUtils.isEmpty(version) && MORE_DIGIT_VERSION.matcher(version).matches();
    }

    /**
     * Whether the text looks like an e-mail address ({@link Patterns#EMAIL_ADDRESS}).
     *
     * @param email the text, may be null
     * @return true for an e-mail address
     */
    public static boolean isEmail(String email) {
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches();
    }
}

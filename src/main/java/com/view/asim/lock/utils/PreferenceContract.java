/*
 * Preference keys and their default values for the lock screen's theme, stored pattern SHA-1 and
 * pattern visibility.
 */
package com.view.asim.lock.utils;

public class PreferenceContract {
    //key
    public static final String KEY_THEME = "pref_key_theme";
    public static final String KEY_PATTERN_SHA1 = "pref_key_pattern_sha1";
    public static final String KEY_PATTERN_VISIBLE = "pref_key_pattern_visible";

    //value
    public static final String DEFAULT_THEME = "0";
    /**
     * A null default means a lookup made with it returns null when no pattern hash has been saved.
     */
    public static final String DEFAULT_PATTERN_SHA1 = null;
    public static final Boolean DEFAULT_PATTERN_VISIBLE = true;
}

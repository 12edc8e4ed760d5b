/*
 * Builds log tags from a fixed prefix plus a class's simple name, cut to 23 characters, so a
 * 20-character name keeps only its first 14.
 */
package com.calritro.tools;

/**
 * Builds log tags for android.util.Log.
 */
public class LogUtil {

    private static final String LOG_PREFIX = "calritro_";
    private static final int MAX_LOG_TAG_LENGTH = 23;

    public static String makeLogTag(Class<?> cls) {
        String tag = LOG_PREFIX + cls.getSimpleName();
        return tag.length() > MAX_LOG_TAG_LENGTH ? tag.substring(0, MAX_LOG_TAG_LENGTH) : tag;
    }
}

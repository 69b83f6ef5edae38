package com.dralelor.beehive.core.capi.domain;

/**
 * Stand-in for the platform's legacy helpers.
 */
public class LegacyUtils
{
    /**
     * @return the given text, or an empty text for null
     */
    public static String safeGet(String text)
    {
        return text == null ? "" : text;
    }
}

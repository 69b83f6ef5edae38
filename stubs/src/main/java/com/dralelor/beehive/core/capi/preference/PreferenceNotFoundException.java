package com.dralelor.beehive.core.capi.preference;

/**
 * Stand-in for the platform's exception for a preference that has no value.
 */
public class PreferenceNotFoundException extends PreferenceException
{
    public PreferenceNotFoundException(String message)
    {
        super(message);
    }
}

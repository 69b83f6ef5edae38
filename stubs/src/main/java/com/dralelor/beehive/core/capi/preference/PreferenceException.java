package com.dralelor.beehive.core.capi.preference;

/**
 * Stand-in for the platform's exception for a preference that cannot be read.
 */
public class PreferenceException extends Exception
{
    public PreferenceException(String message)
    {
        super(message);
    }
}

package com.dralelor.beehive.core.capi.preference;

/**
 * Stand-in for the platform's exception for a preference value of the wrong type.
 */
public class ValueTypeViolationException extends PreferenceException
{
    public ValueTypeViolationException(String message)
    {
        super(message);
    }
}

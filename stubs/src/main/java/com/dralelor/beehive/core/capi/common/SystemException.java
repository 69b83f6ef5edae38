package com.dralelor.beehive.core.capi.common;

/**
 * Stand-in for the platform's exception for a failure of the system, such as an unreadable file.
 */
public class SystemException extends Exception
{
    public SystemException(String message)
    {
        super(message);
    }
}

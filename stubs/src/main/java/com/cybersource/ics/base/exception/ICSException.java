package com.cybersource.ics.base.exception;

/**
 * Replacement for the CyberSource ICS client's exception: a request that could not be sent or
 * answered.
 */
public class ICSException extends Exception
{
    public ICSException(String message)
    {
        super(message);
    }

    public ICSException(String message, Throwable cause)
    {
        super(message, cause);
    }
}

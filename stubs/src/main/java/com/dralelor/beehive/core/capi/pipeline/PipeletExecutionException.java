package com.dralelor.beehive.core.capi.pipeline;

/**
 * Stand-in for the platform's exception that ends a pipelet call.
 */
public class PipeletExecutionException extends Exception
{
    public PipeletExecutionException(String message)
    {
        super(message);
    }

    public PipeletExecutionException(String message, Throwable cause)
    {
        super(message, cause);
    }
}

package com.dralelor.beehive.core.capi.pipeline;

/**
 * Stand-in for the platform's exception that stops a pipelet from being initialized.
 */
public class PipelineInitializationException extends Exception
{
    public PipelineInitializationException(String message)
    {
        super(message);
    }
}

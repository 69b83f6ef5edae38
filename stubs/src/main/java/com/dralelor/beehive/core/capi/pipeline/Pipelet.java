package com.dralelor.beehive.core.capi.pipeline;

/**
 * Stand-in for the platform's pipelet base class. The platform calls init() once, then
 * execute(dict) for each call, and follows the exit that execute returns.
 */
public abstract class Pipelet
{
    /** Exit taken when the pipelet succeeds. */
    public static final int PIPELET_NEXT = 1;

    /** Exit taken when the pipelet fails. */
    public static final int PIPELET_ERROR = 2;

    public abstract int execute(PipelineDictionary dict) throws PipeletExecutionException;

    public void init() throws PipelineInitializationException
    {
    }
}

package com.dralelor.beehive.core.capi.pipeline;

import java.util.HashMap;

/**
 * Stand-in for the platform's pipeline dictionary: the named inputs and outputs of a pipeline.
 */
public class PipelineDictionary extends HashMap<String, Object>
{
}

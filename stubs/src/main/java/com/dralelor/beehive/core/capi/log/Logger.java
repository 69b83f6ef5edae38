package com.dralelor.beehive.core.capi.log;

import org.slf4j.LoggerFactory;

/**
 * Stand-in for the platform's logger, handing on to SLF4J under the class of the logging object.
 * Messages take {} placeholders; a trailing Throwable argument is logged with its stack trace.
 */
public class Logger
{
    public static void log(LogScope scope, String category, Object source, String key, String message)
    {
        log(scope, source, message, null);
    }

    public static void log(LogScope scope, String category, Object source, String key, Throwable thrown)
    {
        log(scope, source, thrown.toString(), thrown);
    }

    public static void error(Object source, String message, Object[] args)
    {
        LoggerFactory.getLogger(source.getClass()).error(message, args);
    }

    public static void warn(Object source, String message, Object[] args)
    {
        LoggerFactory.getLogger(source.getClass()).warn(message, args);
    }

    public static void debug(Object source, String message, Object[] args)
    {
        LoggerFactory.getLogger(source.getClass()).debug(message, args);
    }

    private static void log(LogScope scope, Object source, String message, Throwable thrown)
    {
        if (scope == LogScope.ERROR)
        {
            LoggerFactory.getLogger(source.getClass()).error(message, thrown);
        }
        else
        {
            LoggerFactory.getLogger(source.getClass()).debug(message, thrown);
        }
    }
}

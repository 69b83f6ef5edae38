package com.dralelor.beehive.core.capi.log;

/**
 * Stand-in for the platform's log levels.
 */
public enum LogScope
{
    ERROR, DEBUG
}

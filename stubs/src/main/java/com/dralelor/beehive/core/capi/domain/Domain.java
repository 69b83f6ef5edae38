package com.dralelor.beehive.core.capi.domain;

/**
 * Stand-in for the platform's domain: the one site whose preferences the pipelets read.
 */
public class Domain
{
}

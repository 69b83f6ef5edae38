package com.dralelor.beehive.core.capi.domain;

/**
 * Stand-in for the platform's domain provider, serving the one site's preference domain.
 */
public class DomainProvider
{
    private static final DomainProvider INSTANCE = new DomainProvider();

    private final Domain sitePreferenceDomain = new Domain();

    public static DomainProvider getInstance()
    {
        return INSTANCE;
    }

    public Domain getSitePreferenceDomain()
    {
        return sitePreferenceDomain;
    }
}

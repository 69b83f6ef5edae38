package com.dralelor.beehive.core.capi.request;

import java.util.Map;

/**
 * Stand-in for the platform's current request, which the host sets. It serves as its own servlet
 * request, holding the request headers.
 */
public class Request
{
    private static volatile Request current;

    private final Map<String, String> headers;

    public Request(Map<String, String> headers)
    {
        this.headers = headers;
    }

    public static Request getCurrent()
    {
        return current;
    }

    public static void setCurrent(Request request)
    {
        current = request;
    }

    public Request getServletRequest()
    {
        return this;
    }

    public String getHeader(String name)
    {
        return headers.get(name);
    }
}

package com.dralelor.beehive.core.capi.naming;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the platform's naming manager: the managers that the host registered, by name.
 */
public class NamingMgr
{
    private static final NamingMgr INSTANCE = new NamingMgr();

    private final Map<String, Object> managers = new ConcurrentHashMap<>();

    public static NamingMgr getInstance()
    {
        return INSTANCE;
    }

    public Object lookupManager(String name)
    {
        return managers.get(name);
    }

    public void registerManager(String name, Object manager)
    {
        managers.put(name, manager);
    }
}

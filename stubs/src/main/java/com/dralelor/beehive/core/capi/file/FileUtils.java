package com.dralelor.beehive.core.capi.file;

import java.io.File;

/**
 * Stand-in for the platform's file helpers. The system settings folder is named by the system
 * property "settings.dir" (default "settings"), the share data folder by "sharedata.dir" (default
 * the temporary folder); an entry is the file or folder of that name in them.
 */
public class FileUtils
{
    public static String getFileFromSystemSettingsAsString(String name)
    {
        return new File(System.getProperty("settings.dir", "settings"), name).getPath();
    }

    public static String getFileFromShareDataAsString(String name)
    {
        return new File(System.getProperty("sharedata.dir", System.getProperty("java.io.tmpdir")), name).getPath();
    }

    public static String getDirectoryFromShareDataAsString(String name)
    {
        return getFileFromShareDataAsString(name);
    }
}

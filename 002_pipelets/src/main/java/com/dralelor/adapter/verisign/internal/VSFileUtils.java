package com.dralelor.adapter.verisign.internal;

import com.dralelor.beehive.core.capi.file.FileUtils;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * Loads the Verisign settings.
 */
public class VSFileUtils
{

	/**
	 * Loads verisign.properties from the system settings: the
	 * connection keys test.Host, test.Port, test.Timeout, the same with
	 * prefix prod., and ProxyHost, ProxyPort, ProxyUser, ProxyPassword.
	 * 
	 * @return the settings, or null if the file cannot be read
	 */
	public static Properties loadVerisignProperties()
	{
		Properties properties = new Properties();
		try (FileInputStream fis = new FileInputStream(
				FileUtils.getFileFromSystemSettingsAsString("verisign.properties")))
		{
			properties.load(fis);
		}
		catch (IOException e)
		{
			return null;
		}
		return properties;
	}

}

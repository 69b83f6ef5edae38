package com.dralelor.beehive.core.capi.preference;

import com.dralelor.beehive.core.capi.common.SystemException;
import com.dralelor.beehive.core.capi.domain.Domain;
import com.dralelor.beehive.core.capi.file.FileUtils;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * Stand-in for the platform's preference manager. The site preferences are read from
 * site-preferences.properties in the system settings folder at each call, so a change takes effect
 * at once; an empty value counts as no value.
 */
public class PreferenceMgr
{
    /**
     * @return the preference's value, or null when it has none
     */
    public String getStringPreference(String name, Domain domain) throws SystemException
    {
        Properties preferences = new Properties();
        try (FileInputStream in = new FileInputStream(
                FileUtils.getFileFromSystemSettingsAsString("site-preferences.properties")))
        {
            preferences.load(in);
        }
        catch (IOException e)
        {
            throw new SystemException("Site preferences not readable: " + e);
        }
        String value = preferences.getProperty(name, "");
        return value.isEmpty() ? null : value;
    }

    public int getIntPreference(String name, Domain domain)
            throws PreferenceNotFoundException, ValueTypeViolationException, SystemException
    {
        String value = getStringPreference(name, domain);
        if (value == null)
        {
            throw new PreferenceNotFoundException("Preference '" + name + "' has no value.");
        }
        try
        {
            return Integer.parseInt(value.trim());
        }
        catch (NumberFormatException e)
        {
            throw new ValueTypeViolationException("Preference '" + name + "' is not an integer: " + value);
        }
    }
}

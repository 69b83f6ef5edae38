package com.cybersource.ics.base.message;

import java.util.Properties;
import java.util.TreeSet;

/**
 * Replacement for the CyberSource ICS client's reply: the fields that the gateway answered.
 */
public class ICSReply
{
    private final Properties fields;

    public ICSReply(Properties fields)
    {
        this.fields = fields;
    }

    public String getField(String name)
    {
        return fields.getProperty(name);
    }

    /**
     * @return the fields one a line, leaving out card numbers
     */
    public String toString()
    {
        StringBuilder text = new StringBuilder();
        for (String name : new TreeSet<>(fields.stringPropertyNames()))
        {
            if (!name.toLowerCase().endsWith("cc_number"))
            {
                text.append(name).append('=').append(fields.getProperty(name)).append('\n');
            }
        }
        return text.toString();
    }
}

package com.cybersource.ics.client.message;

import java.util.LinkedHashMap;

/**
 * Replacement for the CyberSource ICS client's offer: the fields of one line item.
 */
public class ICSClientOffer extends LinkedHashMap<String, String>
{
    public void setField(String name, String value)
    {
        put(name, value);
    }
}

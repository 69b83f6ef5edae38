package com.cybersource.ics.client.message;

import java.util.LinkedHashMap;

/**
 * Replacement for the CyberSource ICS client's request: its fields by name, a null value standing
 * for no value. The fields of the n-th offer are held as "offer" n "." name.
 */
public class ICSClientRequest extends LinkedHashMap<String, String>
{
    private int offers = 0;

    public void setField(String name, String value)
    {
        put(name, value);
    }

    public void addOffer(ICSClientOffer offer)
    {
        String prefix = "offer" + offers++ + ".";
        offer.forEach((name, value) -> put(prefix + name, value));
    }
}

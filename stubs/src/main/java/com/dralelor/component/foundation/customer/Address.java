/*
 * Keeps an address as a map of fields, and each getter returns the value under its fixed key, or
 * null when that key is absent.
 */
package com.dralelor.component.foundation.customer;

import java.util.Map;

/**
 * Stand-in for the platform's address, holding its fields by name (FirstName, City, ...).
 */
public class Address
{
    private final Map<String, String> fields;

    public Address(Map<String, String> fields)
    {
        this.fields = fields;
    }

    public String getFirstName()
    {
        return fields.get("FirstName");
    }

    public String getLastName()
    {
        return fields.get("LastName");
    }

    public String getAddress1()
    {
        return fields.get("Address1");
    }

    public String getAddress2()
    {
        return fields.get("Address2");
    }

    public String getCity()
    {
        return fields.get("City");
    }

    public String getStateCode()
    {
        return fields.get("StateCode");
    }

    public String getPostalCode()
    {
        return fields.get("PostalCode");
    }

    public String getCountryCode()
    {
        return fields.get("CountryCode");
    }

    public String getPhone()
    {
        return fields.get("Phone");
    }
}

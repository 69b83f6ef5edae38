package com.dralelor.component.foundation.customer;

/**
 * Stand-in for the platform's customer: whether it is registered, and how many orders it has on
 * record.
 */
public class Customer
{
    private final boolean registered;

    private final int ordersOnRecord;

    public Customer(boolean registered, int ordersOnRecord)
    {
        this.registered = registered;
        this.ordersOnRecord = ordersOnRecord;
    }

    public boolean isRegistered()
    {
        return registered;
    }

    public int getOrdersOnRecord()
    {
        return ordersOnRecord;
    }
}

package com.dralelor.beehive.bts.capi.orderprocess;

import com.dralelor.component.foundation.customer.Customer;

/**
 * Stand-in for the platform's order process manager, answering from the orders on record that the
 * customer stand-in holds.
 */
public class OrderProcessMgr
{
    public int getOrdersCount(Customer customer)
    {
        return customer.getOrdersOnRecord();
    }
}

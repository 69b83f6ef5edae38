package com.dralelor.beehive.foundation.quantity;

import java.math.BigDecimal;

/**
 * Stand-in for the platform's money value: an amount in a currency.
 */
public class Money
{
    private final String currencyMnemonic;

    private final BigDecimal value;

    public Money(String currencyMnemonic, BigDecimal value)
    {
        this.currencyMnemonic = currencyMnemonic;
        this.value = value;
    }

    public String getCurrencyMnemonic()
    {
        return currencyMnemonic;
    }

    public BigDecimal getValue()
    {
        return value;
    }
}

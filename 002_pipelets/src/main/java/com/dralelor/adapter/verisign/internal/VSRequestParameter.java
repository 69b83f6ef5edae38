/*
 * Collects the values of one Payflow Pro request through setters and turns them into a single
 * name-value string in encode. Every field starts as null, meaning unset. encode writes nine
 * required parameters first and the optional ones after, in a fixed order, passing each to append.
 * append throws on the first required value that is missing; otherwise it joins parameters with
 * '&' and adds a length tag to values that contain '&' or '='.
 */
package com.dralelor.adapter.verisign.internal;

import java.util.Locale;

/**
 * The parameters of a Payflow Pro request, encoded as its name-value list.
 */
public class VSRequestParameter implements VSParameterConstants
{

	private String transactionType;

	private String tender;

	private String partner;

	private String vendor;

	private String user;

	private String password;

	/**
	 * Boxed so that null means the value was never set. setAccount takes a primitive, so once set
	 * it cannot be cleared.
	 */
	private Long account;

	private String expirationDate;

	/**
	 * Boxed for the same reason as account: null means unset, and encode then throws.
	 */
	private Double amount;

	private String cVN;

	private String origID;

	private String customRef;

	private String name;

	private String street;

	private String zipCode;

	private String city;

	private String state;

	private String comment1;

	public void setTransactionType(String transactionType)
	{
		this.transactionType = transactionType;
	}

	public void setTender(String tender)
	{
		this.tender = tender;
	}

	public void setPartner(String partner)
	{
		this.partner = partner;
	}

	public void setVendor(String vendor)
	{
		this.vendor = vendor;
	}

	public void setUser(String user)
	{
		this.user = user;
	}

	public void setPassword(String password)
	{
		this.password = password;
	}

	public void setAccount(long account)
	{
		this.account = account;
	}

	/**
	 * @param expirationDate
	 *            the expiration date as MMYY
	 */
	public void setExpirationDate(String expirationDate)
	{
		this.expirationDate = expirationDate;
	}

	public void setAmount(double amount)
	{
		this.amount = amount;
	}

	public void setCVN(String cVN)
	{
		this.cVN = cVN;
	}

	public void setOrigID(String origID)
	{
		this.origID = origID;
	}

	public void setCustomRef(String customRef)
	{
		this.customRef = customRef;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public void setStreet(String street)
	{
		this.street = street;
	}

	public void setZipCode(String zipCode)
	{
		this.zipCode = zipCode;
	}

	public void setCity(String city)
	{
		this.city = city;
	}

	public void setState(String state)
	{
		this.state = state;
	}

	public void setComment1(String comment1)
	{
		this.comment1 = comment1;
	}

	/**
	 * Encodes the parameters as the Payflow name-value list, e.g.
	 * "TRXTYPE=A&TENDER=C&...&AMT=49.99". Unset values are left out. A value
	 * holding '&' or '=' is sent with its length, as in "STREET[9]=1st & Main".
	 * 
	 * @return the encoded request
	 * 
	 * @throws VSParameterException
	 *             if a credential, the tender, the transaction type, the
	 *             account, the expiration date or the amount is missing
	 */
	public String encode() throws VSParameterException
	{
		// The order of these calls is the order of the output, and it sets which missing parameter
		// is reported: a missing TRXTYPE is reported before a missing PWD.
		StringBuilder out = new StringBuilder();
		append(out, TRXTYPE, transactionType, true);
		append(out, TENDER, tender, true);
		append(out, PARTNER, partner, true);
		append(out, VENDOR, vendor, true);
		append(out, USER, user, true);
		append(out, PWD, password, true);
		// The account is written as plain decimal digits, e.g. 4111111111111111. A leading zero
		// cannot survive, because the value is stored as a long.
		append(out, ACCT, account == null ? null : account.toString(), true);
		append(out, EXPDATE, expirationDate, true);
		// Locale.US keeps the decimal point a dot in every default locale. %.2f rounds half-up to
		// two places, so 49.9 becomes "49.90".
		append(out, AMT, amount == null ? null : String.format(Locale.US,
				"%.2f", amount), true);
		append(out, CVV2, cVN, false);
		append(out, ORIGID, origID, false);
		append(out, CUSTREF, customRef, false);
		append(out, NAME, name, false);
		append(out, STREET, street, false);
		append(out, ZIP, zipCode, false);
		append(out, CITY, city, false);
		append(out, STATE, state, false);
		append(out, COMMENT1, comment1, false);
		return out.toString();
	}

	private static void append(StringBuilder out, String parameter,
			String value, boolean required) throws VSParameterException
	{
		// Only null counts as missing. An empty string is written as "NAME=".
		if (value == null)
		{
			if (required)
			{
				throw new VSParameterException("Required parameter '"
						+ parameter + "' is missing.");
			}
			return;
		}
		// Puts the separator before every parameter except the first.
		if (out.length() > 0)
		{
			out.append('&');
		}
		out.append(parameter);
		// The bracketed number is the value's character count and the value itself is written
		// unescaped. For example, "1st & Main" has 10 characters, which gives "STREET[10]=1st &
		// Main".
		if (value.indexOf('&') >= 0 || value.indexOf('=') >= 0)
		{
			out.append('[').append(value.length()).append(']');
		}
		out.append('=').append(value);
	}

}

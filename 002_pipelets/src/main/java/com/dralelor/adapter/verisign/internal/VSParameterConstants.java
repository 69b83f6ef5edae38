package com.dralelor.adapter.verisign.internal;

/**
 * Names of the Payflow Pro request parameters that {@link VSRequestParameter}
 * writes.
 */
public interface VSParameterConstants
{

	/** Transaction type, e.g. "A" for authorization */
	public static final String TRXTYPE = "TRXTYPE";

	/** Tender, e.g. "C" for credit card */
	public static final String TENDER = "TENDER";

	public static final String PARTNER = "PARTNER";

	public static final String VENDOR = "VENDOR";

	public static final String USER = "USER";

	/** Password */
	public static final String PWD = "PWD";

	/** Credit card number */
	public static final String ACCT = "ACCT";

	/** Expiration date as MMYY */
	public static final String EXPDATE = "EXPDATE";

	/** Amount with two decimals */
	public static final String AMT = "AMT";

	/** Card verification number */
	public static final String CVV2 = "CVV2";

	/** Original transaction id */
	public static final String ORIGID = "ORIGID";

	/** Customer reference */
	public static final String CUSTREF = "CUSTREF";

	/** Card holder name */
	public static final String NAME = "NAME";

	public static final String STREET = "STREET";

	public static final String ZIP = "ZIP";

	public static final String CITY = "CITY";

	public static final String STATE = "STATE";

	public static final String COMMENT1 = "COMMENT1";

}

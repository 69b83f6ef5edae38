package com.dralelor.adapter.verisign.pipelets;

import com.codahale.metrics.MetricRegistry;
import com.dralelor.adapter.verisign.internal.VSFileUtils;
import com.dralelor.adapter.verisign.internal.VSParameterConstants;
import com.dralelor.adapter.verisign.internal.VSParameterException;
import com.dralelor.adapter.verisign.internal.VSRequestParameter;
import com.dralelor.beehive.core.capi.domain.Domain;
import com.dralelor.beehive.core.capi.domain.DomainProvider;
import com.dralelor.beehive.core.capi.log.Logger;
import com.dralelor.beehive.core.capi.pipeline.Pipelet;
import com.dralelor.beehive.core.capi.pipeline.PipeletExecutionException;
import com.dralelor.beehive.core.capi.pipeline.PipelineDictionary;
import com.dralelor.beehive.core.capi.pipeline.PipelineInitializationException;
import com.dralelor.beehive.core.capi.preference.PreferenceMgr;
import com.dralelor.beehive.foundation.quantity.Money;
import com.dralelor.component.foundation.customer.Address;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Properties;

import org.springframework.beans.factory.annotation.Autowired;

import paypal.payflow.PayflowAPI;
import paypal.payflow.PayflowUtility;

/**
 * The VSAuthorizeCreditCard pipelet authorizes credit card payment using
 * Payflow Pro from Verisign.
 */
@Deprecated
public class VSAuthorizeCreditCard extends Pipelet implements
		VSParameterConstants
{

	/**
	 * Name of the pipeline dictionary entry holding authorization amount
	 * <p>
	 * <b>Expected value type: </b> {@link Money}
	 */
	public static final String DN_AUTHORIZATION_AMOUNT = "AuthorizationAmount";

	/**
	 * Name of the pipeline dictionary entry holding billing address
	 * <p>
	 * <b>Expected value type: </b> {@link Address}
	 */
	public static final String DN_BILLING_ADDRESS = "BillingAddress";

	/**
	 * Name of the pipeline dictionary entry holding CVN (card verification
	 * number)
	 * <p>
	 * <b>Expected value type: </b> {@link String}
	 */
	public static final String DN_CVN = "CVN";

	/**
	 * Name of the pipeline dictionary entry holding order or customer reference
	 * number
	 * <p>
	 * <b>Expected value type: </b> {@link String}
	 */
	public static final String DN_REFERENCE_NUMBER = "ReferenceNumber";

	/**
	 * Name of the pipeline dictionary entry holding credit card holder name
	 * <p>
	 * <b>Expected value type: </b> {@link String}
	 */
	public static final String DN_CREDIT_CARD_HOLDER = "CreditCardHolder";

	/**
	 * Name of the pipeline dictionary entry holding credit card number
	 * <p>
	 * <b>Expected value type: </b> {@link String}
	 */
	public static final String DN_CREDIT_CARD_NUMBER = "CreditCardNumber";

	/**
	 * Name of the pipeline dictionary entry holding credit card expiration year
	 * <p>
	 * <b>Expected value type: </b> {@link String}
	 */
	public static final String DN_CREDIT_CARD_EXPIRATION_YEAR = "CreditCardExpirationYear";

	/**
	 * Name of the pipeline dictionary entry holding credit card expiration
	 * month
	 * <p>
	 * <b>Expected value type: </b> {@link String}
	 */
	public static final String DN_CREDIT_CARD_EXPIRATION_MONTH = "CreditCardExpirationMonth";

	/**
	 * Name of the pipeline dictionary entry for the authorization result map
	 */
	public static final String DN_RESULT_MAP = "ResultMap";

	/**
	 * Name of the pipeline dictionary entry whose output is the authorization
	 * result
	 */
	public static final String DN_RESULT = "Result";

	/**
	 * Name of the pipeline dictionary entry whose output is the authorization
	 * result message
	 */
	public static final String DN_RESPMSG = "RespMsg";

	/**
	 * Name of the pipeline dictionary entry whose output is the authorization
	 * PNRef
	 */
	public static final String DN_PNREF = "PNRef";

	/**
	 * Name of the pipeline dictionary entry whose output is the authorization
	 * AVSAddr
	 */
	public static final String DN_AVSADDR = "AVSAddr";

	/**
	 * Name of the pipeline dictionary entry whose output is the authorization
	 * AuthCode
	 */
	public static final String DN_AUTHCODE = "AuthCode";

	/**
	 * Name of the pipeline dictionary entry whose output is the authorization
	 * AVSZip
	 */
	public static final String DN_AVSZIP = "AVSZip";

	/**
	 * Name of the pipeline dictionary entry whose output is the authorization
	 * CVV2Match
	 */
	public static final String DN_CVV2MATCH = "CVV2Match";

	/**
	 * Name of the pipeline dictionary entry whose output is the authorization
	 * IAVS
	 */
	public static final String DN_IAVS = "IAVS";

	/**
	 * Name of the pipeline dictionary entry whose output is the authorization
	 * CardSecure
	 */
	public static final String DN_CARDSECURE = "CardSecure";

	/**
	 * Name of the sending mode setting.
	 * <ul>
	 * <li>If set to true the request is sent to the Verisign production
	 * server
	 * <li>Otherwise the request is sent to the Verisign test server.
	 * </ul>
	 */
	public static final String PN_SEND_TO_PRODUCTION = "SendToProduction";

	/** Prefix used for dedicated property entry for production */
	private static final String PN_PROD_PREFIX = "prod.";

	/** Prefix used for dedicated property entry for testing */
	private static final String PN_TEST_PREFIX = "test.";

	/** Property name for VSServer Host address */
	public static final String PN_HOST = "Host";

	/** Property name for VSServer port */
	public static final String PN_PORT = "Port";

	/** Property name for VSServer communication timeout */
	public static final String PN_TIMEOUT = "Timeout";

	/** Property name for Proxy host address */
	public static final String PN_PROXY_HOST = "ProxyHost";

	/** Property name for Proxy host port */
	public static final String PN_PROXY_PORT = "ProxyPort";

	/** Property name for Proxy logon user */
	public static final String PN_PROXY_USER = "ProxyUser";

	/** Property name for Proxy logon password */
	public static final String PN_PROXY_PASSWORD = "ProxyPassword";

	@Autowired
	private MetricRegistry metricRegistry;

	@Autowired
	private PreferenceMgr preferenceMgr;

	/**
	 * This field is filled by init. createRequest reads it without a null check, so init must
	 * complete before execute is called.
	 */
	private Properties vsProps = null;

	/**
	 * Every mandatory input is checked before preferences or the network are touched. A missing
	 * input or preference throws. Configuration, connection and response problems return
	 * PIPELET_ERROR instead, and PIPELET_NEXT is returned only after the result entries are
	 * written.
	 */
	public int execute(PipelineDictionary dict) throws PipeletExecutionException
	{
		// The meter is marked on every call, including calls that later fail validation.
		metricRegistry.meter(
				"api.pipelet.execution.ac_verisign."
						+ this.getClass().getSimpleName()).mark();

		// Get input parameters from PipelineDictionary
		String creditCardExpirationMonth = (String) dict
				.get(DN_CREDIT_CARD_EXPIRATION_MONTH);
		if (null == creditCardExpirationMonth)
		{
			throw new PipeletExecutionException(
					"Mandatory input parameter '"
							+ DN_CREDIT_CARD_EXPIRATION_MONTH
							+ "' not available in pipeline dictionary.");
		}

		String creditCardExpirationYear = (String) dict
				.get(DN_CREDIT_CARD_EXPIRATION_YEAR);
		if (null == creditCardExpirationYear)
		{
			throw new PipeletExecutionException(
					"Mandatory input parameter '"
							+ DN_CREDIT_CARD_EXPIRATION_YEAR
							+ "' not available in pipeline dictionary.");
		}

		String creditCardNumber = (String) dict.get(DN_CREDIT_CARD_NUMBER);
		if (null == creditCardNumber)
		{
			throw new PipeletExecutionException("Mandatory input parameter '"
					+ DN_CREDIT_CARD_NUMBER
					+ "' not available in pipeline dictionary.");
		}

		String creditCardHolder = (String) dict.get(DN_CREDIT_CARD_HOLDER);
		if (null == creditCardHolder)
		{
			throw new PipeletExecutionException("Mandatory input parameter '"
					+ DN_CREDIT_CARD_HOLDER
					+ "' not available in pipeline dictionary.");
		}

		String referenceNumber = (String) dict.get(DN_REFERENCE_NUMBER);
		if (null == referenceNumber)
		{
			throw new PipeletExecutionException("Mandatory input parameter '"
					+ DN_REFERENCE_NUMBER
					+ "' not available in pipeline dictionary.");
		}

		// Optional parameter
		String cVN = (String) dict.get(DN_CVN);

		Address billingAddress = (Address) dict.get(DN_BILLING_ADDRESS);
		if (null == billingAddress)
		{
			throw new PipeletExecutionException("Mandatory input parameter '"
					+ DN_BILLING_ADDRESS
					+ "' not available in pipeline dictionary.");
		}

		Money authorizationAmount = (Money) dict.get(DN_AUTHORIZATION_AMOUNT);
		if (null == authorizationAmount)
		{
			throw new PipeletExecutionException("Mandatory input parameter '"
					+ DN_AUTHORIZATION_AMOUNT
					+ "' not available in pipeline dictionary.");
		}

		// Keep only the digits of the card number
		StringBuffer normalizedCardNoStr = new StringBuffer();
		// The card number may contain spaces or dashes, so "4111-1111 1111 1111" becomes
		// "4111111111111111". The result must hold at least one digit and fit in a long, or
		// Long.parseLong below throws NumberFormatException.
		for (int i = 0; i < creditCardNumber.length(); i++)
		{
			if (Character.isDigit(creditCardNumber.charAt(i)))
			{
				normalizedCardNoStr.append(creditCardNumber.charAt(i));
			}
		}

		// Get mandatory request parameter from preferences
		VSRequestParameter vsParams = createRequestParameter();

		// Set ORIGIN parameters
		vsParams.setAccount(Long.parseLong(normalizedCardNoStr.toString()));
		// The amount is converted to a double before encoding.
		vsParams.setAmount(authorizationAmount.getValue().doubleValue());
		String yy = "";
		// Only a four-digit year is cut to its last two digits, so "2027" gives "27". Any other
		// length is passed as is. A one-digit month is padded, so month "8" with year "27"
		// gives "0827", the same as "08".
		if (creditCardExpirationYear.length() == 4)
		{
			yy = creditCardExpirationYear.substring(2);
		}
		else
		{
			yy = creditCardExpirationYear;
		}
		vsParams.setExpirationDate((creditCardExpirationMonth.length() == 1 ? "0" : "")
				+ creditCardExpirationMonth + yy);
		// The reference number is sent three times: as OrigID, as CustomRef and, further down, as
		// Comment1.
		vsParams.setOrigID(referenceNumber);
		vsParams.setCustomRef(referenceNumber);

		// 2. CVN is optional
		if (cVN != null)
		{
			vsParams.setCVN(cVN);
		}

		// 3. Parameters for Address Verification System (AVS)
		String name = billingAddress.getFirstName() + " "
				+ billingAddress.getLastName();
		// Java concatenation turns a null address line into the text "null". An empty second line
		// leaves a trailing space.
		String street = billingAddress.getAddress1() + " "
				+ billingAddress.getAddress2();

		vsParams.setName(name);
		vsParams.setStreet(street);
		vsParams.setZipCode(billingAddress.getPostalCode());
		vsParams.setCity(billingAddress.getCity());
		vsParams.setState(billingAddress.getStateCode());

		// 4. Set comment parameter
		vsParams.setComment1(referenceNumber);

		String requestString = null;

		// 5. Encode Parameter into string
		try
		{
			// credit card tender, authorization transaction
			vsParams.setTender("C");
			vsParams.setTransactionType("A");
			requestString = vsParams.encode();
		}
		catch (VSParameterException e1)
		{
			Logger.error(this,
					"Verisign request parameter misconfiguration: ",
					new Object[] { e1 });
			// PIPELET_ERROR is the exit of every non-throwing failure path.
			return PIPELET_ERROR;
		}

		PayflowAPI vsRequest = createRequest();
		// Null means the connection settings or the SendToProduction preference could not be used;
		// the reason has already been logged.
		if (vsRequest == null)
		{
			return PIPELET_ERROR;
		}

		// 6. Submit request
		String result = vsRequest.submitTransaction(requestString,
				PayflowUtility.getRequestId());
		// The full response text is written at debug level.
		Logger.debug(this, "Verisign Payment Result: {}", new Object[] { result });

		// 7. Analyze result
		Properties respParams = new Properties();
		// Swapping '&' for line breaks lets Properties.load read NAME=VALUE pairs. For example,
		// "RESULT=0&PNREF=V1&RESPMSG=Approved" gives three entries. Properties rules still apply:
		// a line starting with '#' or '!' is skipped, and a backslash acts as an escape.
		try
		{
			// Turn the '&' separated response into one entry per line
			String separatedList = result.replace("&", "\n");

			// Use properties loaded from String
			respParams.load(new ByteArrayInputStream(separatedList.getBytes()));

			// Check if there are response parameters
			if (respParams.keySet().isEmpty())
			{
				// An empty response is turned into an IOException so that it shares the logging
				// and PIPELET_ERROR path of a read failure.
				throw new IOException("There are no request parameter defined.");
			}
		}
		catch (IOException e)
		{
			Logger.error(this, "Verisign request parameter error: ",
					new Object[] { e });
			return PIPELET_ERROR;
		}

		// Only RESULT and RESPMSG are required. Properties.get returns null for the other keys
		// when they are absent, and that null is what gets stored in the dictionary.
		if (!respParams.containsKey("RESULT")
				|| !respParams.containsKey("RESPMSG"))
		{
			Logger.error(this, "Verisign response missing result information", new Object[0]);
			return PIPELET_ERROR;
		}

		// RESULT parameter
		dict.put(DN_RESULT, respParams.get("RESULT"));
		// RESPMSG parameter
		dict.put(DN_RESPMSG, respParams.get("RESPMSG"));
		// get reference number
		dict.put(DN_PNREF, respParams.get("PNREF"));
		// get AVS address match
		dict.put(DN_AVSADDR, respParams.get("AVSADDR"));
		// get AVS zip match
		dict.put(DN_AVSZIP, respParams.get("AVSZIP"));
		// get authorization code
		dict.put(DN_AUTHCODE, respParams.get("AUTHCODE"));
		// get CVV2 match
		dict.put(DN_CVV2MATCH, respParams.get("CVV2MATCH"));
		// get IAVS response parameter
		dict.put(DN_IAVS, respParams.get("IAVS"));
		// get CardSecure response parameter
		dict.put(DN_CARDSECURE, respParams.get("CARDSECURE"));

		return PIPELET_NEXT;
	}

	/**
	 * Creates a {@link VSRequestParameter} object and initializes parameter
	 * with values stored in Dralelor site preferences.
	 * 
	 * @return initialized VSRequestParamter
	 * 
	 * @throws PipeletExecutionException
	 *             if preference is not defined
	 */
	private VSRequestParameter createRequestParameter()
			throws PipeletExecutionException
	{

		Domain preferenceDomain = DomainProvider.getInstance()
				.getSitePreferenceDomain();

		// Create request object
		VSRequestParameter vsParams = new VSRequestParameter();

		// If a preferences value is required and not provided an exception is
		// thrown.
		try
		{
			// Any failure while reading a credential preference is rethrown as a
			// PipeletExecutionException, so execute aborts instead of returning 2.
			vsParams.setVendor(preferenceMgr.getStringPreference(
					"VERISIGN_CREDIT.Vendor", preferenceDomain));
		}
		catch (Exception e)
		{
			throw new PipeletExecutionException(
					"Expected preference 'VERISIGN_CREDIT.Vendor' not found.", e);
		}
		try
		{
			vsParams.setPartner(preferenceMgr.getStringPreference(
					"VERISIGN_CREDIT.Partner", preferenceDomain));
		}
		catch (Exception e)
		{
			throw new PipeletExecutionException(
					"Expected preference 'VERISIGN_CREDIT.Partner' not found.", e);
		}

		try
		{
			vsParams.setUser(preferenceMgr.getStringPreference(
					"VERISIGN_CREDIT.User", preferenceDomain));
		}
		catch (Exception e)
		{
			throw new PipeletExecutionException(
					"Expected preference 'VERISIGN_CREDIT.User' not found.", e);
		}

		try
		{
			vsParams.setPassword(preferenceMgr.getStringPreference(
					"VERISIGN_CREDIT.Password", preferenceDomain));
		}
		catch (Exception e)
		{
			throw new PipeletExecutionException(
					"Expected preference 'VERISIGN_CREDIT.Password' not found.", e);
		}
		return vsParams;
	}

	/**
	 * Creates an {@link PayflowAPI} object and initializes with properties
	 * loaded in {@link #init()}.
	 * 
	 * The Dralelor site preference 'VERISIGN_CREDIT.SendToProduction'
	 * decides whether the production or the test settings are used.
	 * 
	 * @return initialized Verisign API handle, or null if the settings are
	 *         missing or invalid
	 */
	public PayflowAPI createRequest()
	{
		// Test settings are the default. Only the exact lowercase value "true" selects production.
		// A failed preference lookup makes this method return null instead of guessing a mode.
		boolean send2prod = false;

		// Check if send to production is requested
		try
		{
			Domain preferenceDomain = DomainProvider.getInstance()
					.getSitePreferenceDomain();
			String prod = preferenceMgr.getStringPreference(
					"VERISIGN_CREDIT.SendToProduction", preferenceDomain);
			if ("true".equals(prod))
			{
				send2prod = true;
			}
		}
		catch (Exception e)
		{
			Logger.warn(
					this,
					"Expected preference 'VERISIGN_CREDIT.SendToProduction' not found.", new Object[] { e });
			return null;
		}

		// The keys take the mode prefix, as in "prod.Host" or "test.Timeout". The proxy settings
		// below are read without a prefix, so both modes share them.
		String sHost = null;
		String sPort = null;
		String sTimeout = null;
		if (send2prod)
		{
			sHost = vsProps
					.getProperty(PN_PROD_PREFIX + PN_HOST);
			sPort = vsProps
					.getProperty(PN_PROD_PREFIX + PN_PORT);
			sTimeout = vsProps.getProperty(PN_PROD_PREFIX
					+ PN_TIMEOUT);
		}
		else
		{
			sHost = vsProps
					.getProperty(PN_TEST_PREFIX + PN_HOST);
			sPort = vsProps
					.getProperty(PN_TEST_PREFIX + PN_PORT);
			sTimeout = vsProps.getProperty(PN_TEST_PREFIX
					+ PN_TIMEOUT);
		}

		// These defaults apply only when the property is absent. A value that is present but
		// cannot be decoded makes the method return null rather than fall back to the default.
		int port = 443;
		int timeout = 30;
		if (sPort != null)
		{
			try
			{
				// Integer.decode reads a leading "0x" or "#" as hex and a leading "0" as octal, so
				// a port written "0443" becomes 291, not 443. The same applies to the timeout and
				// proxy port.
				port = Integer.decode(sPort).intValue();
			}
			catch (Exception e)
			{
				Logger.warn(this, "Verisign port setting invalid: {}", new Object[] { sPort });
				return null;
			}
		}
		if (sTimeout != null)
		{
			try
			{
				timeout = Integer.decode(sTimeout).intValue();
			}
			catch (Exception e)
			{
				Logger.warn(this, "Verisign timeout setting invalid: {}", new Object[] { sTimeout });
				return null;
			}
		}

		// proxy host is not mandatory
		String proxyHost = vsProps.getProperty(PN_PROXY_HOST);
		// proxy port is not mandatory
		String sProxyPort = vsProps.getProperty(PN_PROXY_PORT);
		// A proxy port of 0 is passed when no proxy port is configured.
		int proxyPort = 0;
		if (sProxyPort != null)
		{
			try
			{
				proxyPort = Integer.decode(sProxyPort).intValue();
			}
			catch (Exception e)
			{
				Logger.warn(this, "Verisign proxy port setting invalid: {}", new Object[] { sProxyPort });
				return null;
			}
		}

		// Either value may be null when no proxy login is configured.
		String proxyUser = vsProps.getProperty(PN_PROXY_USER);
		String proxyPassword = vsProps.getProperty(PN_PROXY_PASSWORD);

		// API to communicate with Verisign
		return new PayflowAPI(sHost, port, timeout, proxyHost, proxyPort,
				proxyUser, proxyPassword);
	}

	public void init() throws PipelineInitializationException
	{
		// load the Verisign project properties and check their validity

		vsProps = VSFileUtils.loadVerisignProperties();
		// Failing here stops initialization, so no execute call runs without properties.
		if (vsProps == null)
		{
			throw new PipelineInitializationException(
					"Could not load Verisign properties");
		}
	}

}

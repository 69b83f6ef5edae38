/*
 * Authorizes a credit card through the CyberSource ICS client and reports the outcome in the
 * pipeline dictionary. init loads the live and test connection property files into the two fields.
 * Each execute call reads the card, amount, reference, e-mail and address inputs, and fails with
 * PipeletExecutionException when a mandatory one is absent. execute then has createCCAuthRequest
 * fill an ICS request, and sendRequest picks live or test settings from site preferences and
 * transmits it. The reply flag is mapped to ReturnCode 1, 0 or -1, and onCODE preferences can turn
 * three specific flags into approvals. init has to run before execute, because sendRequest layers
 * its settings over the loaded property sets.
 */
package com.dralelor.adapter.cybersource.pipelets;

import com.cybersource.ics.base.exception.ICSException;
import com.cybersource.ics.base.message.ICSReply;
import com.cybersource.ics.client.ICSClient;
import com.cybersource.ics.client.message.ICSClientRequest;
import com.dralelor.beehive.core.capi.common.SystemException;
import com.dralelor.beehive.core.capi.domain.Domain;
import com.dralelor.beehive.core.capi.domain.DomainProvider;
import com.dralelor.beehive.core.capi.domain.LegacyUtils;
import com.dralelor.beehive.core.capi.file.FileUtils;
import com.dralelor.beehive.core.capi.log.LogScope;
import com.dralelor.beehive.core.capi.log.Logger;
import com.dralelor.beehive.core.capi.naming.NamingMgr;
import com.dralelor.beehive.core.capi.pipeline.Pipelet;
import com.dralelor.beehive.core.capi.pipeline.PipeletExecutionException;
import com.dralelor.beehive.core.capi.pipeline.PipelineDictionary;
import com.dralelor.beehive.core.capi.preference.PreferenceException;
import com.dralelor.beehive.core.capi.preference.PreferenceMgr;
import com.dralelor.beehive.core.capi.preference.PreferenceNotFoundException;
import com.dralelor.beehive.foundation.quantity.Money;
import com.dralelor.component.foundation.customer.Address;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Properties;

/**
 * A pipelet to use the Cybersource ICS API to authorize a credit card.
 * This pipelet provides the Cybersource technical name "ics_auth".
 * 
 * The test or live connection properties are loaded from the system settings
 * files "cybersource-test.properties" and "cybersource-live.properties"; the
 * key directory and the debug log file are taken from share data.
 * 
 * This pipelet accepts the following input parameters:
 * - CreditCardNumber
 * - CreditCardExpirationMonth
 * - CreditCardExpirationYear
 * - CreditCardHolder
 * - CVN
 * - AuthorizationAmount (Money)
 * - ReferenceNumber (usually the order number)
 * - CustomerEmail
 * - BillingAddress
 * - ShippingAddress
 * 
 * This pipelet produces the following output parameters in the pipeline
 * dictionary:
 * - ReturnCode - contains code 1 (AUTHORIZED), 0 (DECLINED/OTHER) or -1 (system error/timeout)
 * - ReturnFlag - contains Cybersource received flag response
 * - ReturnMessage - contains human readable description of result
 * - RequestID - contains the Cybersource ReqestID
 * - RequestToken - contains the Cybersource RequestToken
 */
public class CSAuthorizeCreditCard extends Pipelet
{
    /**
     * Output names written by execute. RequestID and RequestToken are set only on the PIPELET_NEXT
     * path, while ESYSTEM or ETIMEOUT replies set just ReturnCode, ReturnMessage and ReturnFlag.
     */
    public static final String DN_REQUEST_ID = "RequestID";
    public static final String DN_REQUEST_TOKEN = "RequestToken";
    public static final String DN_RETURN_MESSAGE = "ReturnMessage";
    public static final String DN_RETURN_FLAG = "ReturnFlag";

    // Definition of required dictionary names used for the CyberSource request.

    public static final String DN_AUTHORIZATION_AMOUNT = "AuthorizationAmount";
    public static final String DN_SHIPPING_ADDRESS = "ShippingAddress";
    public static final String DN_BILLING_ADDRESS = "BillingAddress";
    public static final String DN_CVN = "CVN";
    public static final String DN_PAYMENT_TRANSACTION = "PaymentTransaction";
    public static final String DN_REFERENCE_NUMBER = "ReferenceNumber";
    public static final String DN_CUSTOMER_EMAIL = "CustomerEmail";

    // Definition of the dictionary name used to respond with the result code.
    public static final String DN_RETURN_CODE = "ReturnCode";

    /**
     * Connection settings loaded by init. They stay null until init runs or when the file cannot
     * be opened, and on each call sendRequest uses one of them as the defaults of a fresh
     * Properties object.
     */
    protected Properties testProperties = null;
    protected Properties liveProperties = null;

    // Definition of required dictionary names used to describe the different parts of a credit card.
    public static final String DN_CREDIT_CARD_HOLDER = "CreditCardHolder";
    public static final String DN_CREDIT_CARD_NUMBER = "CreditCardNumber";
    public static final String DN_CREDIT_CARD_EXPIRATION_YEAR = "CreditCardExpirationYear";
    public static final String DN_CREDIT_CARD_EXPIRATION_MONTH = "CreditCardExpirationMonth";
    /**
     * Optional card details: execute passes them through unchecked, and createCCAuthRequest sets
     * the matching request fields only when they are non-null.
     */
    public static final String DN_CREDIT_CARD_START_MONTH = "CreditCardStartMonth";
    public static final String DN_CREDIT_CARD_START_YEAR = "CreditCardStartYear";
    public static final String DN_CREDIT_CARD_ISSUE_NUMBER = "CreditCardIssueNumber";

    public int execute(PipelineDictionary dict) throws PipeletExecutionException {
        // CVN is not checked; a null value simply leaves customer_cc_cv_number out of the request.
        String cVN = (String) dict.get(DN_CVN);

        // Expiration month and year are both mandatory.
        String creditCardExpirationMonth = (String) dict
                    .get(DN_CREDIT_CARD_EXPIRATION_MONTH);
        // Checks run in a fixed order, so when several inputs are missing the exception names only
        // the first one reached. Because of the casts, a value of another type fails with
        // ClassCastException rather than with this message.
        if (null == creditCardExpirationMonth) {
            throw new PipeletExecutionException("Mandatory input parameter '"
                        + DN_CREDIT_CARD_EXPIRATION_MONTH
                        + "' not available in pipeline dictionary.");
        }

        String creditCardExpirationYear = (String) dict
                    .get(DN_CREDIT_CARD_EXPIRATION_YEAR);
        if (null == creditCardExpirationYear) {
            throw new PipeletExecutionException("Mandatory input parameter '"
                        + DN_CREDIT_CARD_EXPIRATION_YEAR
                        + "' not available in pipeline dictionary.");
        }

        // Start month and year and issue number are not mandatory.
        String creditCardStartMonth = (String) dict
                    .get(DN_CREDIT_CARD_START_MONTH);
        String creditCardStartYear = (String) dict
                    .get(DN_CREDIT_CARD_START_YEAR);
        String creditCardIssueNumber = (String) dict
                    .get(DN_CREDIT_CARD_ISSUE_NUMBER);

        // Card number and owner are mandatory.
        String creditCardNumber = (String) dict.get(DN_CREDIT_CARD_NUMBER);
        if (null == creditCardNumber) {
            throw new PipeletExecutionException("Mandatory input parameter '"
                        + DN_CREDIT_CARD_NUMBER
                        + "' not available in pipeline dictionary.");
        }

        // The holder is later split into first and last name in createCCAuthRequest, with the
        // billing address names as fallback when it has no space.
        String creditCardHolder = (String) dict.get(DN_CREDIT_CARD_HOLDER);
        if (null == creditCardHolder) {
            throw new PipeletExecutionException("Mandatory input parameter '"
                        + DN_CREDIT_CARD_HOLDER
                        + "' not available in pipeline dictionary.");
        }

        // Get Money object and reference number.
        Money authorizationAmount = (Money) dict
                    .get(DN_AUTHORIZATION_AMOUNT);
        // The amount must be a Money instance, since its currency mnemonic and value become the
        // request's currency and grand_total_amount.
        if (null == authorizationAmount) {
            throw new PipeletExecutionException("Mandatory input parameter '"
                        + DN_AUTHORIZATION_AMOUNT
                        + "' not available in pipeline dictionary.");
        }

        String refNumber = (String) dict.get(DN_REFERENCE_NUMBER);
        if (null == refNumber) {
            throw new PipeletExecutionException("Mandatory input parameter '"
                        + DN_REFERENCE_NUMBER
                        + "' not available in pipeline dictionary.");
        }

        // The e-mail is required here even though createCCAuthRequest only copies it into
        // customer_email.
        String email = (String) dict.get(DN_CUSTOMER_EMAIL);
        if (null == email) {
            throw new PipeletExecutionException("Mandatory input parameter '"
                        + DN_CUSTOMER_EMAIL
                        + "' not available in pipeline dictionary.");
        }

        // Retrieve merchant ID
        Domain preferenceDomain = DomainProvider.getInstance()
                    .getSitePreferenceDomain();
        // The same manager and site preference domain serve the merchant ID here and the onDAVSNO,
        // onDCALL and onDCV lookups after the reply.
        PreferenceMgr prefMgr = (PreferenceMgr) NamingMgr.getInstance().lookupManager("PreferenceMgr");

        String merchantID = null;
        // Any exception from the lookup is replaced by a PipeletExecutionException with a fixed
        // message, so the original cause is not kept.
        try {
            merchantID = prefMgr.getStringPreference("CYBERSOURCE_CREDIT.MerchantID",
                        preferenceDomain);
        } catch (Exception e) {
            throw new PipeletExecutionException(
                        "Expected preference 'CYBERSOURCE_CREDIT.MerchantID' not found.");
        }

        // Get Address objects.
        Address billingAddress = (Address) dict.get(DN_BILLING_ADDRESS);
        // The addresses are validated only after the merchant ID lookup, so a failing preference
        // is reported before a missing address.
        if (null == billingAddress) {
            throw new PipeletExecutionException("Mandatory input parameter '"
                        + DN_BILLING_ADDRESS
                        + "' not available in pipeline dictionary.");
        }
        Address shippingAddress = (Address) dict.get(DN_SHIPPING_ADDRESS);
        if (null == shippingAddress) {
            throw new PipeletExecutionException("Mandatory input parameter '"
                        + DN_SHIPPING_ADDRESS
                        + "' not available in pipeline dictionary.");
        }

        ICSClientRequest request = null;
        ICSReply reply = null;

        // start of the cybersource part 
        try {
            // A failure while building the request returns PIPELET_ERROR with no outputs written.
            // The ESYSTEM/ETIMEOUT case is different, because it sets ReturnCode -1.
            request = createCCAuthRequest(cVN, creditCardNumber, creditCardHolder,
                        creditCardExpirationMonth,
                        creditCardExpirationYear, creditCardStartMonth,
                        creditCardStartYear, creditCardIssueNumber,
                        refNumber, authorizationAmount, email,
                        shippingAddress, billingAddress);
        } catch (ICSException ex) {
            Logger.log(LogScope.DEBUG, "core", this, "core.StdInfo1", "Cybersource request generation failed!");
            Logger.log(LogScope.DEBUG, "core", this, "core.StdInfo1", ex);
            return PIPELET_ERROR;
        }
        try {
            // The broad catch also covers the preference exceptions that sendRequest declares and
            // any transport failure. All of them end in PIPELET_ERROR, again without a ReturnCode
            // in the dictionary.
            reply = sendRequest(merchantID, request);
            Logger.log(LogScope.DEBUG, "core", this, "core.StdInfo1", "Received response:\n" + reply.toString() + "\n");
        } catch (Exception ex) {
            Logger.log(LogScope.DEBUG, "core", this, "core.StdInfo1", "Cybersource request failed: " + ex.toString());
            return PIPELET_ERROR;
        }

        // end of the cybersource part 

        String returnFlag = reply.getField("ics_rflag");
        String returnMessage = reply.getField("ics_rmsg");

        Logger.log(LogScope.DEBUG, "core", this, "core.StdInfo1", " got the following Cybersource reply: ");
        Logger.log(LogScope.DEBUG, "core", this, "core.StdInfo1", "return flag: " + returnFlag);
        Logger.log(LogScope.DEBUG, "core", this, "core.StdInfo1", "return message: " + returnMessage);

        // System errors and timeouts are the only flags that yield ReturnCode -1 together with
        // PIPELET_ERROR; every other flag continues to PIPELET_NEXT.
        if ("ESYSTEM".equals(returnFlag) || "ETIMEOUT".equals(returnFlag)) {
            dict.put(DN_RETURN_CODE, new Integer(-1));
            dict.put(DN_RETURN_MESSAGE, returnMessage);
            dict.put(DN_RETURN_FLAG, returnFlag);
            return PIPELET_ERROR;
        } else {

            // A DAVSNO, DCALL or DCV flag yields ReturnCode 1 only if the
            // matching onCODE preference is set to APPROVE.
            String failOnDavsNoString;
            try {
                // These preferences are read only after the request has been sent. A lookup
                // failure here therefore throws before any output reaches the dictionary.
                failOnDavsNoString = prefMgr
                            .getStringPreference("CYBERSOURCE_CREDIT.onDAVSNO",
                                        preferenceDomain);
            } catch (Exception e) {
                throw new PipeletExecutionException(
                            "Expected preference 'CYBERSOURCE_CREDIT.onDAVSNO' not found.");
            }
            boolean approveOnDAVSNO = false;
            if (failOnDavsNoString != null) {
                // Only the exact, case-sensitive value APPROVE enables the override; null or any
                // other text, such as approve, leaves it off.
                approveOnDAVSNO = failOnDavsNoString.equals("APPROVE");
            }

            String failOnDCALLString;
            try {
                failOnDCALLString = prefMgr.getStringPreference(
                            "CYBERSOURCE_CREDIT.onDCALL", preferenceDomain);
            } catch (Exception e) {
                throw new PipeletExecutionException(
                            "Expected preference 'CYBERSOURCE_CREDIT.onDCALL' not found.");
            }
            boolean approveOnDCALL = false;
            if (failOnDCALLString != null) {
                approveOnDCALL = failOnDCALLString.equals("APPROVE");
            }

            String failOnDCVString;
            try {
                failOnDCVString = prefMgr.getStringPreference(
                            "CYBERSOURCE_CREDIT.onDCV", preferenceDomain);
            } catch (Exception e) {
                throw new PipeletExecutionException(
                            "Expected preference 'CYBERSOURCE_CREDIT.onDCV' not found.");
            }
            boolean approveOnDCV = false;
            if (failOnDCVString != null) {
                approveOnDCV = failOnDCVString.equals("APPROVE");
            }

            // Starts at 0, so declines and any flag not listed below end as 0.
            Integer returnCode = new Integer(0);

            // For example, flag DCV with onDCV set to APPROVE gives 1, while DCV with onDCV set to
            // anything else keeps 0. Each check matches only its own flag, so at most one of the
            // three can fire.
            if (approveOnDAVSNO && ("DAVSNO".equals(returnFlag))) {
                returnCode = new Integer(1);
            }
            if (approveOnDCALL && ("DCALL".equals(returnFlag))) {
                returnCode = new Integer(1);
            }
            if (approveOnDCV && ("DCV".equals(returnFlag))) {
                returnCode = new Integer(1);
            }

            // SOK gives 1 regardless of the three override preferences.
            if ("SOK".equals(returnFlag)) {
                returnCode = new Integer(1);
            }

            String requestID = reply.getField("request_id");
            String requestToken = reply.getField("request_token");

            // All five outputs are written together, so ReturnCode is always paired with the flag,
            // message, ID and token of this same reply.
            dict.put(DN_RETURN_CODE, returnCode);
            dict.put(DN_RETURN_MESSAGE, returnMessage);
            dict.put(DN_RETURN_FLAG, returnFlag);
            dict.put(DN_REQUEST_ID, requestID);
            dict.put(DN_REQUEST_TOKEN, requestToken);
            return PIPELET_NEXT;
        }

    }

    /**
     * Performs a cybersource credit card authorization
     *
     * @param  merchantID                - the merchant ID
     * @param  request                   the cybersource credit card request data
     * @return                           the cybersource response data of the request
     */
    private ICSReply sendRequest(String merchantID, ICSClientRequest request)
    throws ICSException, PreferenceNotFoundException,
    PreferenceException, SystemException
{

    // Looks the preference manager and domain up again instead of receiving them from execute.
    // Exceptions from both preferences read here propagate to the caller's catch-all.
    Domain preferenceDomain = DomainProvider.getInstance()
                .getSitePreferenceDomain();
    PreferenceMgr prefMgr = (PreferenceMgr) NamingMgr.getInstance().lookupManager("PreferenceMgr");
    
    String enableDebugString = prefMgr.getStringPreference(
                "CYBERSOURCE_CREDIT.EnableLog", preferenceDomain);
    Logger.log(LogScope.DEBUG, "core", this, "core.StdInfo1", "**************** enable debug log string: "
                + enableDebugString);

    // Debug logging defaults to on when the preference is null. Otherwise parseBoolean gives true
    // only for true in any letter case, so values such as yes or 1 turn it off.
    boolean enableDebugLog = true;
    if (enableDebugString != null) {
        enableDebugLog = Boolean.parseBoolean(enableDebugString);
    }
    Logger.log(LogScope.DEBUG, "core", this, "core.StdInfo1", "**************** enable debug log: "
                + enableDebugLog);

    String sendToProductionString = prefMgr.getStringPreference(
                "CYBERSOURCE_CREDIT.SendToProduction", preferenceDomain);
    // Defaults to the test settings: a null preference or anything but true (ignoring case) keeps
    // sendToProduction false.
    boolean sendToProduction = false;
    if (sendToProductionString != null) {
        sendToProduction = Boolean.parseBoolean(sendToProductionString);
    }
    Logger.log(LogScope.DEBUG, "core", this, "core.StdInfo1", "**************** send to production: "
                + sendToProduction);

    Properties properties = null;
    if (sendToProduction) {
        // The loaded set becomes the defaults of a new Properties, so the setProperty calls below
        // land in this per-call object and never change liveProperties or testProperties. If init
        // left the field null, every lookup falls through to null.
        properties = new Properties(liveProperties);
    } else {
        properties = new Properties(testProperties);
    }

    // getting key directory from share data
    String sCyberSourceKeyDir = FileUtils
                .getDirectoryFromShareDataAsString(
                            "CYBERSOURCE_DIR_ENTITY");
    // The key directory from share data overrides any ics.keysPath in the file, because values set
    // on this object take precedence over its defaults.
    properties.setProperty("ics.keysPath", sCyberSourceKeyDir);
    Logger.log(LogScope.DEBUG, "core", this, "core.StdInfo1", "++++++++++++getting cybersource certificate from "
                + sCyberSourceKeyDir);

    // getting log file name from share data
    String cyberSourceLogfile = FileUtils
                .getFileFromShareDataAsString(
                            "DEBUGCYBERSOURCE_PROP_FILE_ENTITY");
    properties.setProperty("debugFile", cyberSourceLogfile);
    Logger.log(LogScope.DEBUG, "core", this, "core.StdInfo1", "++++++++++++debugging cybersource information into "
                + cyberSourceLogfile);

    // Don't write to the debug log if disabled.
    if (!enableDebugLog) {
        // When logging is enabled, debugLevel is left to whatever the property file supplies.
        properties.setProperty("debugLevel", "0");
    }

    // Host and port are copied from the chosen settings into the request, so with a null default
    // set these fields receive null.
    request.setField("merchant_id", merchantID);
    request.setField("server_host",
                properties.getProperty("server_host"));
    request.setField("server_port",
                properties.getProperty("server_port"));

    // The request holds card number and CVN, so its content is not logged.
    Logger.log(LogScope.DEBUG, "core", this, "core.StdInfo1", "Sending request to Cybersource.");

    // A new client is built on every call from the merged settings.
    ICSClient client = new ICSClient(properties);
    return client.send(request);

}


    /**
     * Maps the validated inputs onto ICS field names for a single authorization request. Billing
     * and shipping values pass through LegacyUtils.safeGet, while optional card fields are added
     * only when present.
     */
    private ICSClientRequest createCCAuthRequest(String cVN, String creditCardNumber,
                String creditCardHolder, String creditCardExpirationMonth,
                String creditCardExpirationYear,
                String creditCardStartMonth, String creditCardStartYear,
                String creditCardIssueNumber, String orderNo,
                Money authorizationAmount, String email,
                Address shippingAddress, Address billingAddress)
                throws ICSException {
        ICSClientRequest request = new ICSClientRequest();

        // Only ics_auth is named as the application, so this request asks for an authorization
        // alone.
        request.setField("ics_applications",
                    "ics_auth");
        request.setField("merchant_ref_number", orderNo);
        // Currency comes from the Money mnemonic and the total from the string form of its value,
        // so the amount is sent in whatever notation that toString produces.
        request.setField("currency", authorizationAmount
                    .getCurrencyMnemonic());
        request.setField("grand_total_amount",
                    authorizationAmount.getValue().toString());
        request.setField("customer_email", email);

        // Billing fields are always set here, because execute rejects a null billing address
        // before this method is called.
        request.setField("bill_address1", LegacyUtils.safeGet(billingAddress.getAddress1()));
        request.setField("bill_address2", LegacyUtils.safeGet(billingAddress.getAddress2()));
        request.setField("bill_city", LegacyUtils.safeGet(billingAddress.getCity()));
        request.setField("bill_state", LegacyUtils.safeGet(billingAddress.getStateCode()));
        request.setField("bill_zip", LegacyUtils.safeGet(billingAddress.getPostalCode()));
        request.setField("bill_country", LegacyUtils.safeGet(billingAddress.getCountryCode()));

        request.setField("customer_cc_number", creditCardNumber);
        request.setField("customer_cc_expmo",
                    creditCardExpirationMonth);
        request.setField("customer_cc_expyr",
                    creditCardExpirationYear);
        // Start date and issue number are omitted when null rather than sent as empty fields.
        if (creditCardStartMonth != null) {
            request.setField("customer_cc_startmo",
                        creditCardStartMonth);
        }
        if (creditCardStartYear != null) {
            request.setField("customer_cc_startyr",
                        creditCardStartYear);
        }
        if (creditCardIssueNumber != null) {
            request.setField("customer_cc_issue_number",
                        creditCardIssueNumber);
        }
        if (cVN != null) {
            request.setField("customer_cc_cv_number", cVN);
        }

        // Splits on the first space only. Jane Ann Doe gives first name Jane and last name Ann
        // Doe. A holder with no space, such as Cher, yields one part and falls back to the billing
        // address names. A leading space before Doe gives an empty first name and last name Doe.
        String[] cardNameParts = creditCardHolder.split(" ", 2);
        if (cardNameParts.length == 2) {
            request.setField("customer_firstname", cardNameParts[0]);
            request.setField("customer_lastname", cardNameParts[1]);
        } else {
            request.setField("customer_firstname", LegacyUtils.safeGet(billingAddress.getFirstName()));
            request.setField("customer_lastname", LegacyUtils.safeGet(billingAddress.getLastName()));
        }

        // Shipping fields are set only when an address is given. execute already rejects a null
        // shipping address, so on calls from there this branch always runs.
        if (shippingAddress != null) {
            request.setField("ship_firstname", LegacyUtils.safeGet(shippingAddress.getFirstName()));
            request.setField("ship_lastname", LegacyUtils.safeGet(shippingAddress.getLastName()));
            request.setField("ship_address1", LegacyUtils.safeGet(shippingAddress.getAddress1()));
            request.setField("ship_address2", LegacyUtils.safeGet(shippingAddress.getAddress2()));
            request.setField("ship_city", LegacyUtils.safeGet(shippingAddress.getCity()));
            request.setField("ship_state", LegacyUtils.safeGet(shippingAddress.getStateCode()));
            request.setField("ship_zip", LegacyUtils.safeGet(shippingAddress.getPostalCode()));
            request.setField("ship_country", LegacyUtils.safeGet(shippingAddress.getCountryCode()));
        }
        return request;
    }

    /**
     * Each file is loaded on its own and closed after loading. A missing or unreadable file is
     * logged as an error and leaves its field null, while the other file can still load.
     */
    public void init() {
        try {
            String sCyberSourceLiveProp = FileUtils.getFileFromSystemSettingsAsString("cybersource-live.properties");
            try (FileInputStream fis = new FileInputStream(sCyberSourceLiveProp)) {
                // The field is assigned before load runs, so if load fails with an IOException the
                // field keeps a Properties that may be partly filled. Only a file that cannot be
                // opened leaves the field null.
                liveProperties = new Properties();
                liveProperties.load(fis);
            }
        } catch (FileNotFoundException e) {
            // FileNotFoundException is caught before IOException because it is a subclass of it,
            // which lets an opening failure and a read failure log different messages.
            Logger.log(LogScope.ERROR, "core", this, "core.StdInfo1", "Cybersource live properties not found: " + e.getMessage());
        } catch (IOException e) {
            Logger.log(LogScope.ERROR, "core", this, "core.StdInfo1", "Cybersource live properties not readable: " + e.getMessage());
        }
        try {
            String sCyberSourceTestProp = FileUtils.getFileFromSystemSettingsAsString("cybersource-test.properties");
            try (FileInputStream fis = new FileInputStream(sCyberSourceTestProp)) {
                testProperties = new Properties();
                testProperties.load(fis);
            }
        } catch (FileNotFoundException e) {
            Logger.log(LogScope.ERROR, "core", this, "core.StdInfo1", "Cybersource test properties not found: " + e.getMessage());
        } catch (IOException e) {
            Logger.log(LogScope.ERROR, "core", this, "core.StdInfo1", "Cybersource test properties not readable: " + e.getMessage());
        }
    }
}

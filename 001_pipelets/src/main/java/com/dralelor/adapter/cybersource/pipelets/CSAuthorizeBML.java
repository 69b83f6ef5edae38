/*
 * Checks order, customer and address data from the pipeline dictionary, builds a CyberSource ICS
 * authorization request for BML, sends it and writes the reply fields back to the dictionary.
 * execute reads and checks the inputs first, then reads the MerchantID preference, then calls
 * createBMLRequest to fill the request fields and sendRequest to choose live or test client
 * settings and send. sendRequest layers its settings over the liveProperties or testProperties
 * fields, which only init fills; while those fields are null, the client gets only the few keys
 * sendRequest sets itself. Each of the three request-time methods looks up the site preference
 * domain and PreferenceMgr on its own.
 */
package com.dralelor.adapter.cybersource.pipelets;

import com.cybersource.ics.base.exception.ICSException;
import com.cybersource.ics.base.message.ICSReply;
import com.cybersource.ics.client.ICSClient;
import com.cybersource.ics.client.message.ICSClientOffer;
import com.cybersource.ics.client.message.ICSClientRequest;
import com.dralelor.beehive.bts.capi.orderprocess.OrderProcessMgr;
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
import com.dralelor.beehive.core.capi.preference.PreferenceMgr;
import com.dralelor.beehive.core.capi.preference.PreferenceNotFoundException;
import com.dralelor.beehive.core.capi.preference.ValueTypeViolationException;
import com.dralelor.beehive.core.capi.request.Request;
import com.dralelor.beehive.foundation.quantity.Money;
import com.dralelor.component.foundation.capi.common.ConcurrentSimpleDateFormat;
import com.dralelor.component.foundation.customer.Address;
import com.dralelor.component.foundation.customer.Customer;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Date;
import java.util.Properties;

/**
 * Pipelet that handles the BML authorization call to the CyberSource payment switch.
 * The parameters taken from the pipeline dictionary are passed to the CyberSource switch.
 *
 * The following site preferences are read:
 * 
 * CYBERSOURCE_BML.MerchantID
 * CYBERSOURCE_BML.TCVersion
 * CYBERSOURCE_BML.ItemCategory
 * CYBERSOURCE_BML.DeliveryType
 * CYBERSOURCE_BML.PromotionCode
 * CYBERSOURCE_BML.onDAVSNO
 * CYBERSOURCE_BML.onDCALL
 * CYBERSOURCE_BML.EnableLog
 * CYBERSOURCE_BML.SendToProduction
 * 
 * The client properties are loaded from cybersource-live.properties and
 * cybersource-test.properties in the system settings.
 *   	  
 * @input Customer com.dralelor.component.foundation.customer.Customer
 * @input Money ShippingAmount com.dralelor.beehive.foundation.quantity.Money
 * @input Money TaxAmount com.dralelor.beehive.foundation.quantity.Money
 * @input Money TotalAmount com.dralelor.beehive.foundation.quantity.Money
 * @input DateTime DateOfBirth java.util.Date
 * @input SSN String
 * @input ReferenceNumber String
 * @input AccountNumber String
 * @input CustomerEmail String
 * @input ShippingAddress com.dralelor.component.foundation.customer.Address
 * @input BillingAddress com.dralelor.component.foundation.customer.Address
 * 
 * @output ReturnCode Integer
 * @output ReturnFlag String
 * @output ReturnMessage String
 * @output RequestID String
 * @output AccountNumber String
 * @output AuthorizationCode String
 * @output AuthorizationResponse String
 * @output AuthorizationAmount String
 * 
 */
public class CSAuthorizeBML extends Pipelet
{    

    /**
     * Keys for reading inputs from and writing outputs to the pipeline dictionary. AccountNumber
     * is used both ways: it is read as the optional input account number and, on a completed
     * reply, overwritten with the account number the reply returns.
     */
    public static final String DN_SHIPPING_ADDRESS        =  "ShippingAddress";
    public static final String DN_BILLING_ADDRESS         =  "BillingAddress";
    public static final String DN_REFERENCE_NUMBER        =  "ReferenceNumber";
    public static final String DN_SHIPPING_AMOUNT         =  "ShippingAmount";
    public static final String DN_TAX_AMOUNT              =  "TaxAmount";
    public static final String DN_TOTAL_AMOUNT            =  "TotalAmount";
    public static final String DN_ICSREQUEST              =  "ICSRequest";
    public static final String DN_CUSTOMER                =  "Customer";
    public static final String DN_CUSTOMER_EMAIL          =  "CustomerEmail";
    public static final String DN_DATE_OF_BIRTH           =  "DateOfBirth";
    public static final String DN_SSN                     =  "SSN";
    public static final String DN_RETURN_CODE             =  "ReturnCode";
    public static final String DN_REQUEST_ID              =  "RequestID";
    public static final String DN_ACCOUNT_NUMBER          =  "AccountNumber";
    public static final String DN_RETURN_MESSAGE          =  "ReturnMessage";
    public static final String DN_RETURN_FLAG             =  "ReturnFlag";
    public static final String DN_AUTHORIZATION_CODE      =  "AuthorizationCode";
    public static final String DN_AUTHORIZATION_RESPONSE  =  "AuthorizationResponse";
    public static final String DN_AUTHORIZATION_AMOUNT    =  "AuthorizationAmount";

    /**
     * A simple date format used to resolve a given date to a date string that can be transfered to
     * the Cybersource switch. 
     */
    protected static ConcurrentSimpleDateFormat dateFormat = new ConcurrentSimpleDateFormat("yyyyMMdd");
    /**
     * Client settings read by init from cybersource-test.properties; sendRequest uses them as
     * defaults unless SendToProduction is true. init leaves this field unset when the file cannot
     * be opened.
     */
    protected Properties testProperties = null;
    /**
     * Client settings read by init from cybersource-live.properties; sendRequest uses them as
     * defaults only when SendToProduction parses as true. init leaves this field unset when the
     * file cannot be opened.
     */
    protected Properties liveProperties = null;

    /**
     * Covers deprecated calls in execute, such as the Integer constructors used for the return
     * code.
     */
    @SuppressWarnings("deprecation")
    public int execute(PipelineDictionary dict) throws PipeletExecutionException
    {
        // Inputs are checked one at a time in this order, so the first missing or invalid value
        // decides the outcome. A missing mandatory value throws PipeletExecutionException, while a
        // wrong currency or country logs an error and returns PIPELET_ERROR. Neither path writes
        // any output to the dictionary.
        Customer customer = (Customer) dict.get(DN_CUSTOMER);
        if ( null == customer )
        {
            throw new PipeletExecutionException("Mandatory input parameter '"+DN_CUSTOMER+"' not available in pipeline dictionary.");
        }

        Date dateOfBirth = (Date) dict.get(DN_DATE_OF_BIRTH);
        if ( null == dateOfBirth )
        {
            throw new PipeletExecutionException("Mandatory input parameter '"+DN_DATE_OF_BIRTH+"' not available in pipeline dictionary.");
        }

        String ssn = (String) dict.get(DN_SSN);
        if ( null == ssn )
        {
            throw new PipeletExecutionException("Mandatory input parameter '"+DN_SSN+"' not available in pipeline dictionary.");
        }

        // AccountNumber is optional and is not checked here; when it is null, createBMLRequest
        // sends a fixed default number in its place.
        String accountNumber = (String) dict.get(DN_ACCOUNT_NUMBER);

        String refNumber = (String) dict.get(DN_REFERENCE_NUMBER);
        if ( null == refNumber )
        {
            throw new PipeletExecutionException("Mandatory input parameter '"+DN_REFERENCE_NUMBER+"' not available in pipeline dictionary.");
        }

        Money shippingAmount = (Money) dict.get(DN_SHIPPING_AMOUNT);
        if (null == shippingAmount)
        {
            throw new PipeletExecutionException("Mandatory input parameter '"+DN_SHIPPING_AMOUNT+"' not available in pipeline dictionary.");
        }
        else
        {
            // Only the currency is checked, not the amount, and the comparison is exact and
            // case-sensitive, so "usd" fails just as "EUR" does. The value reaches the request as
            // its plain string form.
            if(!shippingAmount.getCurrencyMnemonic().equals("USD"))
            {
                Logger.log(LogScope.ERROR, "core", this, "core.StdInfo1", "Mandatory input parameter '"+DN_SHIPPING_AMOUNT+"' has wrong Currency (only USD allowed).");
                // A wrong currency ends with PIPELET_ERROR rather than an exception, which sets it
                // apart from a missing value.
                return PIPELET_ERROR;
            }
        }

        Money taxAmount = (Money) dict.get(DN_TAX_AMOUNT);
        if (null == taxAmount)
        {
            throw new PipeletExecutionException("Mandatory input parameter '"+DN_TAX_AMOUNT+"' not available in pipeline dictionary.");
        }
        else
        {
            if(!taxAmount.getCurrencyMnemonic().equals("USD"))
            {
                Logger.log(LogScope.ERROR, "core", this, "core.StdInfo1", "Mandatory input parameter '"+DN_TAX_AMOUNT+"' has wrong Currency (only USD allowed).");
                return PIPELET_ERROR;
            }
        }


        Money totalAmount = (Money) dict.get(DN_TOTAL_AMOUNT);
        if (null == totalAmount)
        {
            throw new PipeletExecutionException("Mandatory input parameter '"+DN_TOTAL_AMOUNT+"' not available in pipeline dictionary.");
        }
        else
        {
            if(!totalAmount.getCurrencyMnemonic().equals("USD"))
            {
                Logger.log(LogScope.ERROR, "core", this, "core.StdInfo1", "Mandatory input parameter '"+DN_TOTAL_AMOUNT+"' has wrong Currency (only USD allowed).");
                return PIPELET_ERROR;
            }
        }

        String email = (String) dict.get(DN_CUSTOMER_EMAIL);
        if (email == null)
        {
            throw new PipeletExecutionException("Mandatory input parameter '"+DN_CUSTOMER_EMAIL+"' not available in pipeline dictionary.");
        }

        // check the billing address
        Address billingAddress = (Address) dict.get(DN_BILLING_ADDRESS);
        if (null == billingAddress)
        {
            throw new PipeletExecutionException("Mandatory input parameter '"+DN_BILLING_ADDRESS+"' not available in pipeline dictionary.");
        }
        else
        {
            // This is a prefix match on the country code, so "US" and "USA" both pass while "CA"
            // or "GB" fail. The shipping address below gets the same check.
            if( (!LegacyUtils.safeGet(billingAddress.getCountryCode()).startsWith("US") ) )
            {
                Logger.log(LogScope.ERROR, "core", this, "core.StdInfo1", "BillingAddress with CountryCode " + LegacyUtils.safeGet(billingAddress.getCountryCode()) + " provided. BML supports 'US' only.");
                return PIPELET_ERROR;
            }
        }

        // check the shipping address
        Address shippingAddress = (Address) dict.get(DN_SHIPPING_ADDRESS);
        if (null == shippingAddress)
        {
            throw new PipeletExecutionException("Mandatory input parameter '"+DN_SHIPPING_ADDRESS+"' not available in pipeline dictionary.");
        }
        else
        {
            if( (!LegacyUtils.safeGet(shippingAddress.getCountryCode()).startsWith("US") ) )
            {
                Logger.log(LogScope.ERROR, "core", this, "core.StdInfo1", "ShippingAddress with CountryCode " + LegacyUtils.safeGet(shippingAddress.getCountryCode()) + " provided. BML supports 'US' only.");
                return PIPELET_ERROR;
            }
        }

        // Retrieve preference domain information/
        Domain preferenceDomain = DomainProvider.getInstance().getSitePreferenceDomain();
        // The manager is found by name through the naming manager. createBMLRequest and
        // sendRequest repeat this lookup instead of receiving it from here.
        PreferenceMgr prefMgr = (PreferenceMgr) NamingMgr.getInstance().lookupManager("PreferenceMgr");
        
        // collect all information for the authorization request            
        String merchantID;
        ICSClientRequest request = null;

        try {
            // MerchantID is required: any exception from the lookup becomes a
            // PipeletExecutionException with a fixed message, and the original exception is not
            // attached.
            merchantID = prefMgr.getStringPreference("CYBERSOURCE_BML.MerchantID", preferenceDomain);
        }
        catch (Exception e) {
            throw new PipeletExecutionException(
                            "Expected preference 'CYBERSOURCE_BML.MerchantID' not found.");
        }
        try {
            // Any exception while building the request is caught here, including failures of the
            // preference lookups made inside createBMLRequest. It is logged at DEBUG only and ends
            // with PIPELET_ERROR, and no output is written.
            request = createBMLRequest(refNumber, customer, billingAddress, shippingAddress, shippingAmount, taxAmount, totalAmount, email, 
                            accountNumber, dateOfBirth, ssn);
        } 
        catch (Exception ex)
        {
            Logger.log(LogScope.DEBUG, "core", this, "core.StdInfo1", "Cybersource request generation failed!");
            Logger.log (LogScope.DEBUG, "core", this, "core.StdInfo1", ex) ;
            return PIPELET_ERROR;
        }                    
        
        // send out authorization request 
        ICSReply reply = null;
        try 
        {
            // Failures while reading the EnableLog and SendToProduction preferences, or while
            // sending, are caught here. Only the exception text is logged and the pipelet returns
            // PIPELET_ERROR with no outputs written.
            reply = sendRequest(merchantID, request);
            Logger.log(LogScope.DEBUG, "core", this, "core.StdInfo1", "Received response for request ID: " + reply.getField("request_id") + "\n");
        }
        catch (Exception ex)
        {
            Logger.log(LogScope.DEBUG, "core", this, "core.StdInfo1", "Cybersource request failed: " + ex.toString() );
            return PIPELET_ERROR;
        }
        
        // prepare results and copy CyberSource reponse to pipeline dictionary  
        String returnFlag = reply.getField("auth_rflag");
        String returnMessage = reply.getField("auth_rmsg");
       
       Logger.log(LogScope.DEBUG, "core", this, "core.StdInfo1", " got the following Cybersource reply: ");
       Logger.log(LogScope.DEBUG, "core", this, "core.StdInfo1", "return flag: " + returnFlag);
       Logger.log(LogScope.DEBUG, "core", this, "core.StdInfo1", "return message: " + returnMessage);
    
       // system errors and timeouts end the pipelet with an error
       if ("ESYSTEM".equals(returnFlag) || "ETIMEOUT".equals(returnFlag))
       {
           // -1 sets system errors and timeouts apart from the 0 or 1 of a completed call. Only
           // code, message and flag are written here, so RequestID and the authorization outputs
           // are not set on this path.
           dict.put(DN_RETURN_CODE, new Integer(-1));
           dict.put(DN_RETURN_MESSAGE, returnMessage);
           dict.put(DN_RETURN_FLAG, returnFlag);
           return PIPELET_ERROR;
       }

       String failOnDavsNoString;
       try {
           // onDAVSNO is required like MerchantID, but it is read only after a non-error reply. A
           // missing preference therefore throws after the authorization has already been sent and
           // answered.
           failOnDavsNoString = prefMgr.getStringPreference("CYBERSOURCE_BML.onDAVSNO", preferenceDomain);
       }
       catch (Exception e) {
           throw new PipeletExecutionException(
                           "Expected preference 'CYBERSOURCE_BML.onDAVSNO' not found.");
       }

        // read how declined decision codes are to be handled
        boolean approveOnDAVSNO = false;
        if (failOnDavsNoString != null) {
            // Only the exact, case-sensitive value "APPROVE" counts; "approve" or "DECLINE" both
            // leave approveOnDAVSNO false.
            approveOnDAVSNO = failOnDavsNoString.equals("APPROVE");
        }
        String failOnDCALLString = null;
        // onDCALL may be missing: the exception is ignored and approveOnDCALL stays false, the
        // same result as any value other than "APPROVE".
        try {
            failOnDCALLString = prefMgr.getStringPreference("CYBERSOURCE_BML.onDCALL", preferenceDomain);
        }
        catch (Exception e) {
            // optional preference
        }
        boolean approveOnDCALL = false;
        if (failOnDCALLString != null) {
            approveOnDCALL = failOnDCALLString.equals("APPROVE");
        }
        // failOnDCV is fixed at false and no preference sets it, so a DCV flag always gives return
        // code 1.
        boolean failOnDCV = false;

        // evaluate Cybersource response and prepare value for DN_RETURN_CODE parameter.
        Integer returnCode = new Integer(0); 
        // The return code ends as 1 for SOK and DCV. For DAVSNO or DCALL it is 1 only when the
        // matching preference is "APPROVE"; any other value leaves the code at 0. Any flag not
        // listed here also gives 0. These checks only ever raise the value, so
        // their order does not matter.
        if (approveOnDAVSNO && "DAVSNO".equals(returnFlag)) returnCode = new Integer(1);
        if (approveOnDCALL && "DCALL".equals(returnFlag)) returnCode = new Integer(1);
        if (!failOnDCV && "DCV".equals(returnFlag)) returnCode = new Integer(1);
        if ("SOK".equals(returnFlag)) returnCode = new Integer(1);
       
        String requestID = reply.getField("request_id");
        
        // The account number from the reply replaces the input AccountNumber when it is written
        // below, so later pipeline steps see the reply's value instead of the input or the
        // default.
        String newAccountNumber = reply.getField("auth_customer_CC_number");
        String authCode = reply.getField("auth_auth_code");
        String authResponse = reply.getField("auth_auth_response");
        String authAmount = reply.getField("auth_auth_amount");
        
        // Every output is written on this path, and the pipelet returns PIPELET_NEXT even for a
        // decline. For example, flag DAVSNO with onDAVSNO set to "DECLINE" gives ReturnCode 0, so
        // callers must read ReturnCode to tell approval from decline.
        dict.put(DN_RETURN_CODE, returnCode);
        dict.put(DN_RETURN_MESSAGE, returnMessage);
        dict.put(DN_RETURN_FLAG, returnFlag);
        dict.put(DN_REQUEST_ID, requestID);
        dict.put(DN_ACCOUNT_NUMBER, newAccountNumber);
        dict.put(DN_AUTHORIZATION_CODE, authCode);
        dict.put(DN_AUTHORIZATION_RESPONSE, authResponse);
        dict.put(DN_AUTHORIZATION_AMOUNT, authAmount);
        
        return PIPELET_NEXT;
        
    }
    

    /**
     * Builds the BML authorization request from the given order, customer and address data.
     * 
     * @throws PreferenceNotFoundException
     * @throws SystemException
     * @throws ValueTypeViolationException
     * @throws ICSException
     */
    private ICSClientRequest createBMLRequest(String refNumber, Customer customer, Address billingAddress, Address shippingAddress, 
                    Money shippingAmount, Money taxAmount, Money totalAmount, String email, String accountNumber, Date dateOfBirth, String ssn) 
                    throws PreferenceNotFoundException, SystemException, ValueTypeViolationException, ICSException {
        
        
        // Looks up the site preference domain and PreferenceMgr on its own, the same way execute
        // does.
        Domain preferenceDomain = DomainProvider.getInstance().getSitePreferenceDomain();
        
     // Retrieve preference domain information/
        PreferenceMgr prefMgr = (PreferenceMgr) NamingMgr.getInstance().lookupManager("PreferenceMgr");
        
        // The request asks for the ics_auth application only. Each amount is sent as the string
        // form of its Money value, and currency is fixed to USD, which matches the check execute
        // makes on all three amounts.
        ICSClientRequest request = new ICSClientRequest();
            
            request.setField("ics_applications", "ics_auth");
            request.setField("merchant_ref_number", refNumber);
            request.setField("currency", "USD");
            request.setField("freight_amount", "" + shippingAmount.getValue());
            request.setField("total_tax_amount", "" + taxAmount.getValue());
            request.setField("grand_total_amount", "" + totalAmount.getValue());
            
            // Shipping is added as a single offer line whose amount equals freight_amount; this
            // method adds no offer lines for the ordered products.
            ICSClientOffer shipLine = new ICSClientOffer();
            shipLine.setField("amount", "" + shippingAmount.getValue());
            shipLine.setField("product_code", "shipping_and_handling");
            request.addOffer(shipLine);
            
            // The customer type flag is E for a registered customer with at least one order as
            // counted by OrderProcessMgr. It is N for a registered customer with zero orders and
            // for any unregistered customer; for example, a registered customer with 3 orders gets
            // E.
            if (customer.isRegistered())
            {
                // get count of orders from customer:
                OrderProcessMgr mgr = (OrderProcessMgr) NamingMgr.getInstance().lookupManager("OrderProcessMgr");
                int numberOfOrders = mgr.getOrdersCount(customer);
                if (numberOfOrders > 0)
                {
                    request.setField("bml_customer_type_flag", "E");
                } else
                {
                    request.setField("bml_customer_type_flag", "N");
                }
            } 
            
            else
            {
                request.setField("bml_customer_type_flag", "N");            
            }
            
            request.setField("customer_email", email);
            request.setField("bill_address1", LegacyUtils.safeGet(billingAddress.getAddress1()));
            request.setField("bill_address2", LegacyUtils.safeGet(billingAddress.getAddress2()));
            request.setField("bill_city", LegacyUtils.safeGet(billingAddress.getCity()));
            request.setField("bill_state", LegacyUtils.safeGet(billingAddress.getStateCode()));
            request.setField("bill_zip", LegacyUtils.safeGet(billingAddress.getPostalCode()));
            request.setField("bill_country", LegacyUtils.safeGet(billingAddress.getCountryCode()));
            // Reassigning the parameter changes only this method's copy, so the AccountNumber
            // value held by execute and the dictionary stays null.
            if (accountNumber==null) accountNumber="5049900000000000";
            request.setField("customer_cc_number",accountNumber );
            
            if (billingAddress != null) {
                // First and last name for the customer come from the billing address, not from the
                // Customer object.
                request.setField("customer_firstname", LegacyUtils.safeGet(billingAddress.getFirstName()));
                request.setField("customer_lastname", LegacyUtils.safeGet(billingAddress.getLastName()));
                String phone = LegacyUtils.safeGet(billingAddress.getPhone());
                if (phone!= null) {
                    // For example, "555-123 / 4567" becomes "5551234567"; other characters such as
                    // parentheses or dots are kept.
                    phone = phone.replace(" ", "").replace("-", "").replace("/", ""); // remove spaces, hyphens and slashes
                }
                request.setField("customer_phone", phone);
            }
            String browserIP = 
                Request.getCurrent().getServletRequest().getHeader("x-is-remote_addr");
            if (browserIP==null || browserIP.trim().length()==0) browserIP = "127.0.0.1";
            request.setField("customer_ipaddress", browserIP);

            // The commerce indicator is the fixed value "internet" for every request.
            request.setField("e_commerce_indicator", "internet" );
            
            if (shippingAddress != null) {
                // Ship-to fields mirror the bill-to fields, with names taken from the shipping
                // address itself.
                request.setField("ship_to_firstname", LegacyUtils.safeGet(shippingAddress.getFirstName()));
                request.setField("ship_to_lastname", LegacyUtils.safeGet(shippingAddress.getLastName()));
                request.setField("ship_to_address1", LegacyUtils.safeGet(shippingAddress.getAddress1()));
                request.setField("ship_to_address2", LegacyUtils.safeGet(shippingAddress.getAddress2()));
                request.setField("ship_to_city", LegacyUtils.safeGet(shippingAddress.getCity()));
                request.setField("ship_to_state", LegacyUtils.safeGet(shippingAddress.getStateCode()));
                request.setField("ship_to_zip", LegacyUtils.safeGet(shippingAddress.getPostalCode()));
                request.setField("ship_to_country", LegacyUtils.safeGet(shippingAddress.getCountryCode()));
            }

            // Card type and expiry month and year are fixed strings sent with every request,
            // whatever the input.
            request.setField("card_type", "028");
            request.setField("customer_cc_expmo", "12");
            request.setField("customer_cc_expyr", "2021");
            
            // The registration date is the current date at send time, formatted with the shared
            // yyyyMMdd pattern, so it is always eight digits of year, month and day. The date of
            // birth below uses the same pattern.
            request.setField("bml_customer_registration_date", 
                            dateFormat.format(new Date()));

            request.setField("customer_ssn", ssn);
            request.setField("date_of_birth", 
                            dateFormat.format(dateOfBirth));
            // TCVersion and ItemCategory are read as int preferences and sent in decimal form; for
            // example, a TCVersion of 3 is sent as "3".
            request.setField("bml_tc_version", String.valueOf(
                            prefMgr.getIntPreference(
                                            "CYBERSOURCE_BML.TCVersion", 
                                            preferenceDomain)
                            ));

            request.setField("bml_item_category", String.valueOf(
                            prefMgr.getIntPreference(
                                            "CYBERSOURCE_BML.ItemCategory", 
                                            preferenceDomain)
                            ));
            
            // Shipping, Electronic, Service and Other map to shipping_and_handling,
            // electronic_software, service and default. A null result or any other value,
            // including a different case such as "shipping", leaves the delivery type field unset.
            String deliveryType = prefMgr.getStringPreference("CYBERSOURCE_BML.DeliveryType", preferenceDomain);
            if (deliveryType != null) {
                if ("Shipping".equals(deliveryType)) {
                    request.setField("bml_product_delivery_type_indicator",
                                    "shipping_and_handling" );
                } else if ("Electronic".equals(deliveryType)) {
                    request.setField("bml_product_delivery_type_indicator",
                                    "electronic_software" );
                } else if ("Service".equals(deliveryType)) {
                    request.setField("bml_product_delivery_type_indicator",
                                    "service" );
                } else if ("Other".equals(deliveryType)) {
                    request.setField("bml_product_delivery_type_indicator",
                                    "default" );
                }
            }

            // The promotion code is sent as it stands, only when the preference returns a non-null
            // value.
            String pcode = prefMgr.getStringPreference("CYBERSOURCE_BML.PromotionCode", preferenceDomain);
            if (pcode != null) {
                request.setField("bml_merchant_promotion_code", pcode);
            }

        return request;
    }
    
    /** Sends out an authorization request to the cybersource payment switch, returns reply as object
     * 
     * @throws ICSException
     * @throws PreferenceNotFoundException
     * @throws ValueTypeViolationException
     * @throws SystemException
     */
    private ICSReply sendRequest(String merchantID, ICSClientRequest request) throws ICSException, PreferenceNotFoundException, ValueTypeViolationException, SystemException {
            
        // Looks up the preference domain and manager again, because the logging and target choice
        // below depend on preferences read at send time.
        Domain preferenceDomain = DomainProvider.getInstance().getSitePreferenceDomain();
        
     // Retrieve preference domain information/
        PreferenceMgr prefMgr = (PreferenceMgr) NamingMgr.getInstance().lookupManager("PreferenceMgr");
        
        String enableDebugString = prefMgr.getStringPreference("CYBERSOURCE_BML.EnableLog", 
                        preferenceDomain);
        Logger.log(LogScope.DEBUG, "core", this, "core.StdInfo1", "**************** enable debug log string: " + enableDebugString);
        // EnableLog defaults to true when the preference returns null. Otherwise
        // Boolean.parseBoolean applies, so only "true" in any letter case enables it, and a value
        // such as "yes" turns it off.
        boolean enableDebugLog = true;
        if (enableDebugString != null) enableDebugLog = Boolean.parseBoolean(enableDebugString);
        Logger.log(LogScope.DEBUG, "core", this, "core.StdInfo1", "**************** enable debug log: " + enableDebugLog);
        
        String sendToProductionString = prefMgr
                        .getStringPreference("CYBERSOURCE_BML.SendToProduction", preferenceDomain);
        // SendToProduction defaults to false, so the test settings are used unless the value
        // equals "true", ignoring case.
        boolean sendToProduction = false;
        if (sendToProductionString != null) sendToProduction = Boolean.parseBoolean(sendToProductionString);
        Logger.log(LogScope.DEBUG, "core", this, "core.StdInfo1", "**************** send to production: " + sendToProduction);
        
        Properties properties = null;
        
        if (sendToProduction) {
            // new Properties(defaults) wraps the loaded set as defaults and does not copy it. The
            // setProperty calls below therefore go into this new object created for each call and
            // leave the shared liveProperties and testProperties unchanged, while getProperty
            // still finds the keys from the file.
            properties = new Properties(liveProperties);
        }
        else {
            properties = new Properties(testProperties);
        }
        // The key directory and the debug file path are resolved from share-data entities on each
        // call. Because they are set on the wrapper, they take precedence over any ics.keysPath or
        // debugFile in the loaded file.
        String sCyberSourceKeyDir = FileUtils.getDirectoryFromShareDataAsString("CYBERSOURCE_DIR_ENTITY");
        properties.setProperty("ics.keysPath", sCyberSourceKeyDir);
        Logger.log(LogScope.DEBUG, "core", this, "core.StdInfo1", "++++++++++++getting cybersource certificate from " + sCyberSourceKeyDir);
        String cyberSourceLogfile = FileUtils.getFileFromShareDataAsString("DEBUGCYBERSOURCE_PROP_FILE_ENTITY");
        properties.setProperty("debugFile", cyberSourceLogfile);
        Logger.log(LogScope.DEBUG, "core", this, "core.StdInfo1", "++++++++++++debugging cybersource information into " + cyberSourceLogfile);
        // set debug level to zero, if no debug log is enabled
        if (!enableDebugLog)
        {
            // debugLevel is forced to 0 only when logging is off; otherwise any debugLevel from
            // the properties file applies.
            properties.setProperty("debugLevel", "0");
        }

        // Merchant, host and port are set on the request only at send time. Host and port come
        // from whichever properties file was chosen, so SendToProduction alone decides the target.
        request.setField("merchant_id", merchantID);
        request.setField("server_host", properties.getProperty("server_host"));
        request.setField("server_port", properties.getProperty("server_port"));
        
        Logger.log(LogScope.DEBUG, "core", this, "core.StdInfo1", "Sending request for merchant " + merchantID + " to " + properties.getProperty("server_host") + "\n");
        
        // A new ICSClient is built from these settings for each request. Any ICSException from
        // send goes up to execute, which returns PIPELET_ERROR.
        ICSClient client = new ICSClient(properties);
        return client.send(request);
        
    }

    /**
     * Loads the live and test CyberSource client properties from the system settings.
     */
    public void init()
    {
        // Each file is loaded on its own, so a missing live file does not stop the test file from
        // loading. Errors are logged. A file that is not found leaves its field null, which
        // sendRequest then treats as having no defaults.
        try {
            // liveProperties is assigned before load runs. An IOException during load therefore
            // leaves it as an empty or partly filled set rather than null, and the
            // try-with-resources block closes the stream in both cases.
            String sCyberSourceLiveProp = FileUtils.getFileFromSystemSettingsAsString(
                            "cybersource-live.properties");
            try (FileInputStream fis = new FileInputStream(sCyberSourceLiveProp)) {
                liveProperties = new Properties();
                liveProperties.load(fis);
            }
        }
        catch (FileNotFoundException e) {
            Logger.log(LogScope.ERROR, "core", this, "core.StdInfo1", "Cybersource live properties not found: " + e.getMessage());
        }
        catch (IOException e) {
            Logger.log(LogScope.ERROR, "core", this, "core.StdInfo1", "Cybersource live properties not readable: " + e.getMessage());
        }
        
        // These are the settings sendRequest uses by default, since SendToProduction counts as
        // false unless set to true. An IOException during load leaves this field as an empty or
        // partly filled set, the same way as for the live file.
        try {
            String sCyberSourceTestProp = FileUtils.getFileFromSystemSettingsAsString(
                            "cybersource-test.properties");
            try (FileInputStream fis = new FileInputStream(sCyberSourceTestProp)) {
                testProperties = new Properties();
                testProperties.load(fis);
            }
        }
        catch (FileNotFoundException e) {
            Logger.log(LogScope.ERROR, "core", this, "core.StdInfo1", "Cybersource test properties not found: " + e.getMessage());
        }
        catch (IOException e) {
            Logger.log(LogScope.ERROR, "core", this, "core.StdInfo1", "Cybersource test properties not readable: " + e.getMessage());
        }
    }
    
}

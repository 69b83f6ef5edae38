/*
 * Runs the two CyberSource authorization pipelets, CSAuthorizeCreditCard and CSAuthorizeBML,
 * against a local HTTP gateway that is started once on port 8765. The platform managers are
 * registered in NamingMgr once for the class, and the current Request is set with no headers.
 * Before each test, every file in ../settings is copied into a fresh temporary folder, and
 * settings.dir and sharedata.dir are pointed at that folder, so set() can change
 * site-preferences.properties for one test only. Each test builds an order dictionary, runs a
 * pipelet through run() and checks the returned code and the entries written back into the
 * dictionary.
 */
package com.dralelor.adapter.cybersource.pipelets;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dralelor.beehive.bts.capi.orderprocess.OrderProcessMgr;
import com.dralelor.beehive.core.capi.naming.NamingMgr;
import com.dralelor.beehive.core.capi.pipeline.Pipelet;
import com.dralelor.beehive.core.capi.pipeline.PipeletExecutionException;
import com.dralelor.beehive.core.capi.pipeline.PipelineDictionary;
import com.dralelor.beehive.core.capi.preference.PreferenceMgr;
import com.dralelor.beehive.core.capi.request.Request;
import com.dralelor.beehive.foundation.quantity.Money;
import com.dralelor.component.foundation.customer.Address;
import com.dralelor.component.foundation.customer.Customer;
import com.sun.net.httpserver.HttpServer;

import gateway.PaymentGateway;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs both CyberSource pipelets as the platform joins them, against the stand-in gateway, on a
 * copy of the shipped settings.
 */
class CyberSourcePipeletsTest
{
    /**
     * Shared by every test: startPlatform starts it and stopGateway stops it once all tests have
     * finished.
     */
    private static HttpServer gateway;

    /**
     * JUnit gives each test a new empty folder, so preference edits made by set() in one test
     * never reach the next.
     */
    @TempDir
    Path settings;

    @BeforeAll
    static void startPlatform() throws Exception
    {
        // The port is fixed, so the tests fail to start if another process already holds 8765.
        gateway = PaymentGateway.start(8765);
        // NamingMgr is a process-wide instance, so these registrations stay in place for every
        // test in the class.
        NamingMgr.getInstance().registerManager("PreferenceMgr", new PreferenceMgr());
        NamingMgr.getInstance().registerManager("OrderProcessMgr", new OrderProcessMgr());
        Request.setCurrent(new Request(Map.of()));
    }

    @AfterAll
    static void stopGateway()
    {
        gateway.stop(0);
    }

    @BeforeEach
    void copySettings() throws Exception
    {
        // The path is relative to the working directory. Files.copy without options throws if the
        // target exists, which cannot happen here because the folder is new for each test.
        for (Path file : Files.newDirectoryStream(Path.of("../settings")))
        {
            Files.copy(file, settings.resolve(file.getFileName()));
        }
        // System properties are process-wide, so each test resets them to point at its own copy of
        // the settings.
        System.setProperty("settings.dir", settings.toString());
        System.setProperty("sharedata.dir", settings.toString());
    }

    @Test
    void creditCardIsAuthorized() throws Exception
    {
        PipelineDictionary dict = creditCardOrder();
        assertEquals(Pipelet.PIPELET_NEXT, run(new CSAuthorizeCreditCard(), dict));
        assertEquals(1, dict.get("ReturnCode"));
        assertNotNull(dict.get("RequestID"));
    }

    @Test
    void bmlIsAuthorized() throws Exception
    {
        PipelineDictionary dict = bmlOrder();
        assertEquals(Pipelet.PIPELET_NEXT, run(new CSAuthorizeBML(), dict));
        assertEquals(1, dict.get("ReturnCode"));
        // The BML pipelet is expected to write the amount back as the text "58.49", the
        // TotalAmount from bmlOrder, and to write an AccountNumber.
        assertEquals("58.49", dict.get("AuthorizationAmount"));
        assertEquals("5049900000000000", dict.get("AccountNumber"));
    }

    @Test
    void davsnoIsApprovedOnlyWhenOnDAVSNOSaysSo() throws Exception
    {
        PipelineDictionary card = creditCardOrder();
        PipelineDictionary bml = bmlOrder();
        // An empty postal code on a US billing address is the case the test expects to give
        // ReturnFlag "DAVSNO" with ReturnCode 0 under the shipped preferences.
        card.put("BillingAddress", address("US", ""));
        bml.put("BillingAddress", address("US", ""));
        run(new CSAuthorizeCreditCard(), card);
        run(new CSAuthorizeBML(), bml);
        assertEquals("DAVSNO", card.get("ReturnFlag"));
        assertEquals(0, card.get("ReturnCode"));
        assertEquals(0, bml.get("ReturnCode"));

        set("site-preferences.properties", "CYBERSOURCE_CREDIT.onDAVSNO", "APPROVE");
        set("site-preferences.properties", "CYBERSOURCE_BML.onDAVSNO", "APPROVE");
        // The same dictionaries are reused, so the second run overwrites the first run's outputs.
        // New pipelet instances run after the onDAVSNO edits are expected to give ReturnCode 1.
        run(new CSAuthorizeCreditCard(), card);
        run(new CSAuthorizeBML(), bml);
        assertEquals(1, card.get("ReturnCode"));
        assertEquals(1, bml.get("ReturnCode"));
    }

    @Test
    void systemErrorGivesMinusOneAndError() throws Exception
    {
        set("site-preferences.properties", "CYBERSOURCE_CREDIT.MerchantID", "");
        set("site-preferences.properties", "CYBERSOURCE_BML.MerchantID", "");
        PipelineDictionary card = creditCardOrder();
        PipelineDictionary bml = bmlOrder();
        // With a blank MerchantID, both pipelets take the error exit and write ReturnCode -1. The
        // test expects BML to also write ReturnFlag "ESYSTEM".
        assertEquals(Pipelet.PIPELET_ERROR, run(new CSAuthorizeCreditCard(), card));
        assertEquals(Pipelet.PIPELET_ERROR, run(new CSAuthorizeBML(), bml));
        assertEquals(-1, card.get("ReturnCode"));
        assertEquals("ESYSTEM", bml.get("ReturnFlag"));
        assertEquals(-1, bml.get("ReturnCode"));
    }

    @Test
    void missingInputThrows() throws Exception
    {
        PipelineDictionary card = creditCardOrder();
        PipelineDictionary bml = bmlOrder();
        card.remove("ReferenceNumber");
        bml.remove("ReferenceNumber");
        // A missing input is reported as a thrown exception whose message names the key in quotes,
        // not as an error exit.
        assertTrue(assertThrows(PipeletExecutionException.class, () -> run(new CSAuthorizeCreditCard(), card))
                .getMessage().contains("'ReferenceNumber'"));
        assertTrue(assertThrows(PipeletExecutionException.class, () -> run(new CSAuthorizeBML(), bml))
                .getMessage().contains("'ReferenceNumber'"));
    }

    @Test
    void bmlRefusesOtherCurrencyOrCountry() throws Exception
    {
        PipelineDictionary euro = bmlOrder();
        // Switching only the tax amount to EUR is enough for the expected refusal.
        euro.put("TaxAmount", new Money("EUR", new BigDecimal("3.50")));
        PipelineDictionary abroad = bmlOrder();
        abroad.put("ShippingAddress", address("DE", "10115"));
        assertEquals(Pipelet.PIPELET_ERROR, run(new CSAuthorizeBML(), euro));
        assertEquals(Pipelet.PIPELET_ERROR, run(new CSAuthorizeBML(), abroad));
        // Unlike the system error case, a refused country leaves ReturnCode unwritten.
        assertEquals(null, abroad.get("ReturnCode"));
    }

    /**
     * init is called before every execute, because each caller passes in a new pipelet instance.
     */
    private static int run(Pipelet pipelet, PipelineDictionary dict) throws Exception
    {
        pipelet.init();
        return pipelet.execute(dict);
    }

    /**
     * Load, change one key, then store the whole file. Properties.store writes a date comment line
     * and drops the file's original comments and key order.
     */
    private void set(String file, String key, String value) throws Exception
    {
        Properties properties = new Properties();
        try (FileInputStream in = new FileInputStream(settings.resolve(file).toFile()))
        {
            properties.load(in);
        }
        properties.setProperty(key, value);
        try (FileOutputStream out = new FileOutputStream(settings.resolve(file).toFile()))
        {
            properties.store(out, null);
        }
    }

    private static Address address(String countryCode, String postalCode)
    {
        // Only the country and postal code vary between calls, so a test changes nothing else
        // about the address.
        return new Address(Map.of("FirstName", "Ana", "LastName", "Lima", "Address1", "12 Harbor Street", "City",
                "Portland", "StateCode", "OR", "PostalCode", postalCode, "CountryCode", countryCode));
    }

    private static PipelineDictionary creditCardOrder()
    {
        PipelineDictionary dict = new PipelineDictionary();
        dict.putAll(Map.of("CreditCardNumber", "4111 1111 1111 1111", "CreditCardHolder", "Ana Lima",
                "CreditCardExpirationMonth", "08", "CreditCardExpirationYear", "2029", "ReferenceNumber", "ORD-1",
                "CustomerEmail", "ana.lima@example.com"));
        dict.put("AuthorizationAmount", new Money("USD", new BigDecimal("49.99")));
        dict.put("BillingAddress", address("US", "97201"));
        dict.put("ShippingAddress", address("US", "97201"));
        return dict;
    }

    private static PipelineDictionary bmlOrder()
    {
        PipelineDictionary dict = new PipelineDictionary();
        // Customer is built from a registered flag and a count of orders on record, which
        // OrderProcessMgr.getOrdersCount returns. Date(0) is the epoch.
        dict.putAll(Map.of("Customer", new Customer(true, 2), "DateOfBirth", new Date(0), "SSN", "123-45-6789",
                "ReferenceNumber", "ORD-2", "CustomerEmail", "ana.lima@example.com",
                "ShippingAmount", new Money("USD", new BigDecimal("5.00")),
                "TaxAmount", new Money("USD", new BigDecimal("3.50")),
                "TotalAmount", new Money("USD", new BigDecimal("58.49"))));
        dict.put("BillingAddress", address("US", "97201"));
        dict.put("ShippingAddress", address("US", "97201"));
        return dict;
    }
}

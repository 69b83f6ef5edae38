/*
 * Runs VSAuthorizeCreditCard against a local HTTP gateway started once on port 8765. settings.dir
 * points at a per-test copy of ../settings. pipelet() builds each instance the way the platform
 * does: it injects a MetricRegistry and a PreferenceMgr through Spring's autowiring post-processor
 * and then calls init. The tests check the returned code (1 on success, 2 when the gateway answers
 * with nothing), the Result, PNRef and AVSZip outputs, the exception on missing input, and the
 * init failure when verisign.properties is absent. They also call VSRequestParameter.encode
 * directly.
 */
package com.dralelor.adapter.verisign.pipelets;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.codahale.metrics.MetricRegistry;
import com.dralelor.adapter.verisign.internal.VSParameterException;
import com.dralelor.adapter.verisign.internal.VSRequestParameter;
import com.dralelor.beehive.core.capi.pipeline.PipeletExecutionException;
import com.dralelor.beehive.core.capi.pipeline.PipelineDictionary;
import com.dralelor.beehive.core.capi.pipeline.PipelineInitializationException;
import com.dralelor.beehive.core.capi.preference.PreferenceMgr;
import com.dralelor.beehive.foundation.quantity.Money;
import com.dralelor.component.foundation.customer.Address;
import com.sun.net.httpserver.HttpServer;

import gateway.PaymentGateway;

import java.io.FileOutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.AutowiredAnnotationBeanPostProcessor;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;

/**
 * Runs VSAuthorizeCreditCard as the platform joins it, against the stand-in gateway, on a copy of
 * the shipped settings.
 */
class VSAuthorizeCreditCardTest
{
	private static HttpServer gateway;

	@TempDir
	Path settings;

	@BeforeAll
	static void startGateway() throws Exception
	{
		gateway = PaymentGateway.start(8765);
	}

	@AfterAll
	static void stopGateway()
	{
		gateway.stop(0);
	}

	@BeforeEach
	void copySettings() throws Exception
	{
		// The folder is new for each test, so copying never meets an existing file. Tests may then
		// overwrite or delete their copy freely.
		for (Path file : Files.newDirectoryStream(Path.of("../settings")))
		{
			Files.copy(file, settings.resolve(file.getFileName()));
		}
		System.setProperty("settings.dir", settings.toString());
	}

	@Test
	void cardIsAuthorized() throws Exception
	{
		PipelineDictionary dict = order();
		// Success means the code 1, Result "0", a PNRef and AVSZip "Y".
		assertEquals(1, pipelet().execute(dict));
		assertEquals("0", dict.get("Result"));
		assertNotNull(dict.get("PNRef"));
		assertEquals("Y", dict.get("AVSZip"));
	}

	@Test
	void oneDigitMonthIsPadded() throws Exception
	{
		PipelineDictionary dict = order();
		// The test checks only that a single-digit month still yields Result "0".
		dict.put("CreditCardExpirationMonth", "8");
		assertEquals(1, pipelet().execute(dict));
		assertEquals("0", dict.get("Result"));
	}

	@Test
	void missingInputThrows() throws Exception
	{
		PipelineDictionary dict = order();
		dict.remove("ReferenceNumber");
		// The pipelet is built before the lambda, so an init failure would not be mistaken for the
		// expected execute failure.
		VSAuthorizeCreditCard pipelet = pipelet();
		assertTrue(assertThrows(PipeletExecutionException.class, () -> pipelet.execute(dict))
				.getMessage().contains("'ReferenceNumber'"));
	}

	@Test
	void encodeRefusesMissingCredentialAndTagsLength() throws Exception
	{
		VSRequestParameter params = new VSRequestParameter();
		params.setTransactionType("A");
		params.setTender("C");
		params.setVendor("v");
		params.setPartner("p");
		params.setUser("u");
		params.setAccount(4111111111111111L);
		params.setExpirationDate("0829");
		params.setAmount(49.9);
		// Every required value except the password is set, so PWD is the only reason encode
		// throws.
		assertThrows(VSParameterException.class, params::encode);

		params.setPassword("pw");
		// The street contains '&', so its length 10 is tagged. AMT 49.9 appears as 49.90, and
		// unset optional values are left out.
		params.setStreet("1st & Main");
		assertEquals("TRXTYPE=A&TENDER=C&PARTNER=p&VENDOR=v&USER=u&PWD=pw&ACCT=4111111111111111"
				+ "&EXPDATE=0829&AMT=49.90&STREET[10]=1st & Main", params.encode());
	}

	@Test
	void unreadableAnswerGivesError() throws Exception
	{
		// Port 0 lets the system pick a free port on loopback. The handler answers 200 with length
		// -1, meaning no body.
		HttpServer empty = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		empty.createContext("/", exchange ->
		{
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		empty.start();
		// Replaces the copied verisign.properties with only test.Host and test.Port, pointing the
		// pipelet at the empty server.
		Properties verisign = new Properties();
		verisign.setProperty("test.Host", "localhost");
		verisign.setProperty("test.Port", String.valueOf(empty.getAddress().getPort()));
		try (FileOutputStream out = new FileOutputStream(settings.resolve("verisign.properties").toFile()))
		{
			verisign.store(out, null);
		}
		PipelineDictionary dict = order();
		// An unreadable answer gives the code 2, and Result is never written.
		assertEquals(2, pipelet().execute(dict));
		assertEquals(null, dict.get("Result"));
		empty.stop(0);
	}

	@Test
	void initFailsWithoutSettingsFile() throws Exception
	{
		// Without the file, VSFileUtils.loadVerisignProperties returns null, and init is expected
		// to turn that into PipelineInitializationException.
		Files.delete(settings.resolve("verisign.properties"));
		assertThrows(PipelineInitializationException.class, () -> pipelet());
	}

	/** Creates, injects and initializes the pipelet as the platform does. */
	private static VSAuthorizeCreditCard pipelet() throws Exception
	{
		// A new bean factory per pipelet. processInjection fills @Autowired fields from these
		// singletons by type, so it must run before init.
		DefaultListableBeanFactory beans = new DefaultListableBeanFactory();
		beans.registerSingleton("metricRegistry", new MetricRegistry());
		beans.registerSingleton("preferenceMgr", new PreferenceMgr());
		AutowiredAnnotationBeanPostProcessor injector = new AutowiredAnnotationBeanPostProcessor();
		injector.setBeanFactory(beans);
		VSAuthorizeCreditCard pipelet = new VSAuthorizeCreditCard();
		injector.processInjection(pipelet);
		pipelet.init();
		return pipelet;
	}

	private static PipelineDictionary order()
	{
		PipelineDictionary dict = new PipelineDictionary();
		// The card number uses dashes, and the billing address has no CountryCode.
		dict.putAll(Map.of("CreditCardNumber", "4111-1111-1111-1111", "CreditCardHolder", "Ana Lima",
				"CreditCardExpirationMonth", "08", "CreditCardExpirationYear", "2029", "ReferenceNumber", "ORD-3",
				"AuthorizationAmount", new Money("USD", new BigDecimal("49.99")),
				"BillingAddress", new Address(Map.of("FirstName", "Ana", "LastName", "Lima", "Address1",
						"12 Harbor Street", "City", "Portland", "StateCode", "OR", "PostalCode", "97201"))));
		return dict;
	}
}

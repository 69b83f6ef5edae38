/*
 * Reads the order file named by args[1] into a PipelineDictionary and sets up the platform
 * managers and the current Request. It then builds the pipelet class named by args[0], injects and
 * initializes it, executes it, and prints what changed. Keys are converted in one pass: dotted
 * keys are grouped by prefix, DateOfBirth becomes a Date, values such as "USD 49.99" become Money,
 * and everything else stays a string. The Customer and Request groups are then taken out, and each
 * remaining group becomes an Address.
 */
package example;

import com.codahale.metrics.MetricRegistry;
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

import java.io.FileInputStream;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.springframework.beans.factory.annotation.AutowiredAnnotationBeanPostProcessor;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;

/**
 * Runs a pipelet on an order, doing the platform's part: it sets up the platform stand-in, creates
 * the pipelet, injects its @Autowired fields, calls init() once and execute(dict), and prints the
 * returned code and every dictionary entry that execute wrote.
 * <p>
 * Usage: RunPipelet pipelet-class order-file. The order file holds the dictionary inputs: strings
 * as they are, Money as "USD 49.99", DateOfBirth as yyyy-MM-dd, address fields as
 * BillingAddress.City=... and ShippingAddress.City=..., the customer as Customer.Registered and
 * Customer.OrdersOnRecord, and the current request's headers as Request.x-is-remote_addr=...
 */
public class RunPipelet
{
    public static void main(String[] args) throws Exception
    {
        Properties order = new Properties();
        try (FileInputStream in = new FileInputStream(args[1]))
        {
            order.load(in);
        }
        PipelineDictionary dict = new PipelineDictionary();
        Map<String, Map<String, String>> groups = new HashMap<>();
        for (String key : order.stringPropertyNames())
        {
            String value = order.getProperty(key);
            // Only the first dot splits the key, so "Request.x-is-remote_addr" gives group Request
            // and field "x-is-remote_addr". A key that starts with a dot is not grouped.
            int dot = key.indexOf('.');
            if (dot > 0)
            {
                groups.computeIfAbsent(key.substring(0, dot), group -> new HashMap<>())
                        .put(key.substring(dot + 1), value);
            }
            else if (key.equals("DateOfBirth"))
            {
                // Parsed in the default time zone, giving local midnight of that day.
                dict.put(key, new SimpleDateFormat("yyyy-MM-dd").parse(value));
            }
            else if (value.matches("[A-Z]{3} -?[0-9.]+"))
            {
                // For "USD 49.99", the first three characters are the currency and the text after
                // the space is the amount, 49.99.
                dict.put(key, new Money(value.substring(0, 3), new BigDecimal(value.substring(4))));
            }
            else
            {
                dict.put(key, value);
            }
        }
        // Boolean.parseBoolean gives false for anything but "true" in any case. A missing
        // OrdersOnRecord counts as 0.
        Map<String, String> customer = groups.remove("Customer");
        if (customer != null)
        {
            dict.put("Customer", new Customer(Boolean.parseBoolean(customer.get("Registered")),
                    Integer.parseInt(customer.getOrDefault("OrdersOnRecord", "0"))));
        }
        Map<String, String> headers = groups.remove("Request");
        // A Request is always set, with no headers when the file gives none.
        Request.setCurrent(new Request(headers == null ? Map.of() : headers));
        // Every group not taken out above becomes an Address under its prefix, whatever that
        // prefix is.
        groups.forEach((name, fields) -> dict.put(name, new Address(fields)));

        // One instance serves both lookups, by name through NamingMgr and by type through
        // injection.
        PreferenceMgr preferenceMgr = new PreferenceMgr();
        NamingMgr.getInstance().registerManager("PreferenceMgr", preferenceMgr);
        NamingMgr.getInstance().registerManager("OrderProcessMgr", new OrderProcessMgr());
        DefaultListableBeanFactory beans = new DefaultListableBeanFactory();
        beans.registerSingleton("metricRegistry", new MetricRegistry());
        beans.registerSingleton("preferenceMgr", preferenceMgr);
        AutowiredAnnotationBeanPostProcessor injector = new AutowiredAnnotationBeanPostProcessor();
        injector.setBeanFactory(beans);

        // The class needs a no-argument constructor that is accessible from here.
        Pipelet pipelet = (Pipelet) Class.forName(args[0]).getDeclaredConstructor().newInstance();
        injector.processInjection(pipelet);
        pipelet.init();
        // A snapshot taken before execute, used below to find what execute wrote.
        Map<String, Object> inputs = new HashMap<>(dict);
        // An execution exception is printed and the outputs are still listed. Other exceptions end
        // the run.
        try
        {
            System.out.println("returned " + pipelet.execute(dict));
        }
        catch (PipeletExecutionException e)
        {
            System.out.println("PipeletExecutionException: " + e.getMessage());
        }
        dict.forEach((name, value) ->
        {
            // The values are compared by identity: an entry is printed when its key is new or its
            // value object was replaced. An object changed in place is not printed.
            if (!inputs.containsKey(name) || inputs.get(name) != value)
            {
                System.out.println(name + " = " + value);
            }
        });
    }
}

package gateway;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.stream.Stream;

/**
 * Stand-in for the CyberSource ICS and Payflow Pro payment gateways: one small HTTP server on this
 * machine that decides each request from its own fields. ICS requests come to /ics as properties
 * text and are answered so; Payflow requests come to / as a name-value list and are answered so.
 * Start: java -cp stubs/target/classes gateway.PaymentGateway [port], the port defaulting to the
 * one that the shipped settings name.
 */
public class PaymentGateway
{
    private static final SecureRandom RANDOM = new SecureRandom();

    public static void main(String[] args) throws IOException
    {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
    }

    public static HttpServer start(int port) throws IOException
    {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/ics", exchange ->
        {
            Properties request = new Properties();
            request.load(exchange.getRequestBody());
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            ics(request).store(reply, null);
            answer(exchange, reply.toByteArray());
        });
        server.createContext("/", exchange -> answer(exchange,
                payflow(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))
                        .getBytes(StandardCharsets.UTF_8)));
        server.start();
        return server;
    }

    /**
     * No merchant_id gives ESYSTEM; a card number failing the Luhn check, unless the card is BML
     * (card_type 028), DCARDREFUSED; a blank bill_zip DAVSNO; else SOK.
     */
    private static Properties ics(Properties request)
    {
        String flag;
        if (blank(request.getProperty("merchant_id")))
        {
            flag = "ESYSTEM";
        }
        else if (!"028".equals(request.getProperty("card_type")) && !luhn(request.getProperty("customer_cc_number")))
        {
            flag = "DCARDREFUSED";
        }
        else if (blank(request.getProperty("bill_zip")))
        {
            flag = "DAVSNO";
        }
        else
        {
            flag = "SOK";
        }
        String message = switch (flag)
        {
            case "ESYSTEM" -> "No merchant_id was given.";
            case "DCARDREFUSED" -> "The card number is not valid.";
            case "DAVSNO" -> "The billing address could not be verified.";
            default -> "The request was processed successfully.";
        };
        Properties reply = new Properties();
        reply.setProperty("ics_rflag", flag);
        reply.setProperty("ics_rmsg", message);
        reply.setProperty("auth_rflag", flag);
        reply.setProperty("auth_rmsg", message);
        reply.setProperty("request_id", newId());
        reply.setProperty("request_token", newId());
        if (flag.equals("SOK"))
        {
            reply.setProperty("auth_auth_code", authCode());
            reply.setProperty("auth_auth_response", "00");
            reply.setProperty("auth_auth_amount", request.getProperty("grand_total_amount"));
            reply.setProperty("auth_customer_CC_number", request.getProperty("customer_cc_number"));
        }
        return reply;
    }

    /**
     * A missing USER, VENDOR, PARTNER or PWD gives RESULT=1; an ACCT failing the Luhn check 23; an
     * EXPDATE that is not MMYY 24; else 0, approved.
     */
    private static String payflow(String body)
    {
        Map<String, String> request = parse(body);
        if (Stream.of("USER", "VENDOR", "PARTNER", "PWD").anyMatch(name -> blank(request.get(name))))
        {
            return "RESULT=1&RESPMSG=User authentication failed";
        }
        if (!luhn(request.get("ACCT")))
        {
            return "RESULT=23&RESPMSG=Invalid account number";
        }
        if (request.get("EXPDATE") == null || !request.get("EXPDATE").matches("(0[1-9]|1[0-2])[0-9]{2}"))
        {
            return "RESULT=24&RESPMSG=Invalid expiration date";
        }
        return "RESULT=0&PNREF=" + newId() + "&RESPMSG=Approved&AUTHCODE=" + authCode()
                + "&AVSADDR=" + (request.containsKey("STREET") ? "Y" : "N")
                + "&AVSZIP=" + (request.containsKey("ZIP") ? "Y" : "N")
                + (request.containsKey("CVV2") ? "&CVV2MATCH=Y" : "");
    }

    /**
     * Reads NAME=value pairs separated by '&'; a name with a length tag, NAME[n]=value, takes the
     * next n characters as its value.
     */
    private static Map<String, String> parse(String body)
    {
        Map<String, String> fields = new HashMap<>();
        int at = 0;
        int equals;
        while ((equals = body.indexOf('=', at)) >= 0)
        {
            String name = body.substring(at, equals);
            int end;
            int tag = name.indexOf('[');
            if (tag >= 0)
            {
                end = equals + 1 + Integer.parseInt(name.substring(tag + 1, name.length() - 1));
                name = name.substring(0, tag);
            }
            else
            {
                end = body.indexOf('&', equals);
                end = end < 0 ? body.length() : end;
            }
            fields.put(name, body.substring(equals + 1, end));
            at = end + 1;
        }
        return fields;
    }

    private static boolean luhn(String number)
    {
        String digits = number == null ? "" : number.replaceAll("[ -]", "");
        if (!digits.matches("[0-9]+"))
        {
            return false;
        }
        int sum = 0;
        for (int i = 0; i < digits.length(); i++)
        {
            int digit = digits.charAt(digits.length() - 1 - i) - '0';
            if (i % 2 == 1)
            {
                digit = digit * 2 > 9 ? digit * 2 - 9 : digit * 2;
            }
            sum += digit;
        }
        return sum % 10 == 0;
    }

    private static boolean blank(String value)
    {
        return value == null || value.isBlank();
    }

    private static String newId()
    {
        return UUID.randomUUID().toString().replace("-", "").substring(0, 22).toUpperCase();
    }

    private static String authCode()
    {
        return String.format("%06d", RANDOM.nextInt(1000000));
    }

    private static void answer(HttpExchange exchange, byte[] body) throws IOException
    {
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(body);
        }
    }
}

package com.cybersource.ics.client;

import com.cybersource.ics.base.exception.ICSException;
import com.cybersource.ics.base.message.ICSReply;
import com.cybersource.ics.client.message.ICSClientRequest;

import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Properties;

/**
 * Replacement for the CyberSource ICS client. It posts the request's fields as properties text to
 * the gateway at the request's server_host and server_port, path /ics, and reads the reply fields
 * the same way. Unless the client property debugLevel is 0, the reply, without card numbers, is
 * appended to the file named by debugFile.
 */
public class ICSClient
{
    private final Properties properties;

    public ICSClient(Properties properties)
    {
        this.properties = properties;
    }

    public ICSReply send(ICSClientRequest request) throws ICSException
    {
        String host = request.get("server_host");
        String port = request.get("server_port");
        if (host == null || port == null)
        {
            throw new ICSException("No gateway host or port given.");
        }
        Properties fields = new Properties();
        request.forEach((name, value) ->
        {
            if (value != null)
            {
                fields.setProperty(name, value);
            }
        });
        Properties replyFields = new Properties();
        try
        {
            HttpURLConnection connection = (HttpURLConnection) new URL("http://" + host + ":" + port + "/ics")
                    .openConnection();
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream())
            {
                fields.store(out, null);
            }
            try (InputStream in = connection.getInputStream())
            {
                replyFields.load(in);
            }
        }
        catch (IOException e)
        {
            throw new ICSException("Gateway " + host + ":" + port + " not reachable: " + e, e);
        }
        ICSReply reply = new ICSReply(replyFields);
        String debugFile = properties.getProperty("debugFile");
        if (debugFile != null && !"0".equals(properties.getProperty("debugLevel")))
        {
            try (FileWriter log = new FileWriter(debugFile, true))
            {
                log.write(reply + System.lineSeparator());
            }
            catch (IOException e)
            {
                // the debug log is no part of the payment
            }
        }
        return reply;
    }
}

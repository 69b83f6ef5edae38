package paypal.payflow;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Replacement for the Payflow Pro SDK's connection: it posts a name-value list to the gateway at
 * host:port, through the proxy when one is set, and returns the gateway's answer. A gateway that
 * cannot be reached gives RESULT=-1 with the reason as RESPMSG.
 */
public class PayflowAPI
{
    private final String host;

    private final int port;

    private final int timeout;

    private final Proxy proxy;

    private final String proxyLogon;

    /**
     * @param timeout seconds to wait for the connection and for the answer
     */
    public PayflowAPI(String host, int port, int timeout, String proxyHost, int proxyPort, String proxyUser,
            String proxyPassword)
    {
        this.host = host;
        this.port = port;
        this.timeout = timeout * 1000;
        this.proxy = proxyHost == null ? Proxy.NO_PROXY
                : new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHost, proxyPort));
        this.proxyLogon = proxyUser == null ? null : Base64.getEncoder()
                .encodeToString((proxyUser + ":" + proxyPassword).getBytes(StandardCharsets.UTF_8));
    }

    public String submitTransaction(String params, String requestId)
    {
        try
        {
            HttpURLConnection connection = (HttpURLConnection) new URL("http", host, port, "/")
                    .openConnection(proxy);
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
            connection.setRequestProperty("X-Request-Id", requestId);
            if (proxyLogon != null)
            {
                connection.setRequestProperty("Proxy-Authorization", "Basic " + proxyLogon);
            }
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream())
            {
                out.write(params.getBytes(StandardCharsets.UTF_8));
            }
            try (InputStream in = connection.getInputStream())
            {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        }
        catch (IOException e)
        {
            return "RESULT=-1&RESPMSG=" + e;
        }
    }
}

package paypal.payflow;

import java.util.UUID;

/**
 * Replacement for the Payflow Pro SDK's helpers.
 */
public class PayflowUtility
{
    /**
     * @return a new unique request id
     */
    public static String getRequestId()
    {
        return UUID.randomUUID().toString().replace("-", "");
    }
}

/*
 * Checked exception for a network timeout that returns a fixed English text from getMessage and a
 * string resource id from getMessageId.
 */
package fr.elnobex.naturapass.common.exception;

import fr.elnobex.naturapass.R;

public class NetworkTimeOutException extends Exception
{
    static final long serialVersionUID = 1234998349L;
    private String msg         = "Network is timeout";

    @Override
    public String getMessage()
    {
        return msg;
    }

    public int getMessageId()
    {
        return R.string.network_timeout;
    }
}

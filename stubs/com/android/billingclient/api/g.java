/*
 * Pairs a response code with a debug message, both fixed once constructed.
 */
package com.android.billingclient.api;

/**
 * Stand-in for Play Billing's billing result: a response code and a debug message.
 */
public class g
{
    static final g OK = new g(0, "");
    static final g SERVICE_DISCONNECTED = new g(-1, "Service disconnected");

    private final int responseCode;
    private final String debugMessage;

    g(int responseCode, String debugMessage)
    {
        this.responseCode = responseCode;
        this.debugMessage = debugMessage;
    }

    public int b()
    {
        return responseCode;
    }

    public String a()
    {
        return debugMessage;
    }

    @Override
    public String toString()
    {
        return "Response Code: " + responseCode + ", Debug Message: " + debugMessage;
    }
}

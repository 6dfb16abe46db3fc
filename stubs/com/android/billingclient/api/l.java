package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for Play Billing's product details, read from their JSON.
 */
public class l
{
    private final String json;
    private final JSONObject parsed;

    /**
     * Bad JSON throws IllegalArgumentException here, not the JSONException Play Billing's
     * constructor declares.
     */
    l(String json)
    {
        this.json = json;
        parsed = parse(json);
    }

    static JSONObject parse(String json)
    {
        try
        {
            return new JSONObject(json);
        }
        catch (JSONException e)
        {
            throw new IllegalArgumentException(e);
        }
    }

    public String a()
    {
        return json;
    }

    public String b()
    {
        return parsed.optString("productId");
    }

    String type()
    {
        return parsed.optString("type");
    }
}

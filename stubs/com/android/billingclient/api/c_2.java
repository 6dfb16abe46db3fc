package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for Play Billing's client. Billing can't run here: the store is this process's own,
 * starting with an empty catalogue and no purchases, and a launched purchase is cancelled unless a
 * test has called SetNextPurchaseState. Every call made while the client is not connected answers
 * code -1, as the real service does.
 */
public class c_2
{
    private static final int USER_CANCELED = 1;
    private static final int FEATURE_NOT_SUPPORTED = -2;
    private static final int ITEM_NOT_OWNED = 8;

    private static final Map<String, l> catalogue = new LinkedHashMap<>();
    private static final Map<String, j> owned = new LinkedHashMap<>();
    private static int nextPurchaseState = 0;

    private final k purchasesListener;
    private boolean connected = false;

    private c_2(k purchasesListener)
    {
        this.purchasesListener = purchasesListener;
    }

    /**
     * Adds a product of the type ("inapp" or "subs") to the store's catalogue.
     */
    public static void AddProduct(String id, String type)
    {
        catalogue.put(id, new l("{\"productId\":" + JSONObject.quote(id) + ",\"type\":" + JSONObject.quote(type) + "}"));
    }

    /**
     * For tests only: the next launched purchase completes (1) or stays pending (2).
     */
    public static void SetNextPurchaseState(int state)
    {
        nextPurchaseState = state;
    }

    /**
     * Empties the catalogue and the purchases.
     */
    public static void Reset()
    {
        catalogue.clear();
        owned.clear();
        nextPurchaseState = 0;
    }

    public static a_2 a(Context context)
    {
        return new a_2();
    }

    public static class a_2
    {
        private k purchasesListener;

        public a_2 a(k purchasesListener)
        {
            this.purchasesListener = purchasesListener;
            return this;
        }

        public a_2 b()
        {
            return this;
        }

        public c_2 a()
        {
            return new c_2(purchasesListener);
        }
    }

    public void a(e listener)
    {
        connected = true;
        listener.onBillingSetupFinished(g.OK);
    }

    public boolean b()
    {
        return connected;
    }

    public void a()
    {
        connected = false;
    }

    public g a(String feature)
    {
        if (!connected)
        {
            return g.SERVICE_DISCONNECTED;
        }
        return "subscriptions".equals(feature) ? g.OK : new g(FEATURE_NOT_SUPPORTED, "Feature not supported");
    }

    public void a(m params, n listener)
    {
        if (!connected)
        {
            listener.onSkuDetailsResponse(g.SERVICE_DISCONNECTED, null);
            return;
        }

        List<l> found = new ArrayList<>();
        for (String id : params.ids)
        {
            l details = catalogue.get(id);
            if (details != null && details.type().equals(params.type))
            {
                found.add(details);
            }
        }
        listener.onSkuDetailsResponse(g.OK, found);
    }

    /**
     * Launches the purchase, then reports its outcome to the purchases listener.
     */
    public g a(Activity activity, f params)
    {
        if (!connected)
        {
            return g.SERVICE_DISCONNECTED;
        }

        int state = nextPurchaseState;
        nextPurchaseState = 0;

        if (state == 0)
        {
            purchasesListener.onPurchasesUpdated(new g(USER_CANCELED, "User canceled"), null);
            return g.OK;
        }

        String json = "{\"productId\":" + JSONObject.quote(params.details.b())
                + ",\"purchaseToken\":\"" + UUID.randomUUID() + "\",\"purchaseState\":" + state + "}";
        j purchase = new j(json, "", params.details.type());

        owned.put(purchase.token(), purchase);
        List<j> purchases = new ArrayList<>();
        purchases.add(purchase);
        purchasesListener.onPurchasesUpdated(g.OK, purchases);
        return g.OK;
    }

    public j.a_2 b(String type)
    {
        if (!connected)
        {
            return new j.a_2(g.SERVICE_DISCONNECTED, null);
        }

        List<j> purchases = new ArrayList<>();
        for (j purchase : owned.values())
        {
            if (purchase.type.equals(type))
            {
                purchases.add(purchase);
            }
        }
        return new j.a_2(g.OK, purchases);
    }

    public void a(com.android.billingclient.api.a_2 params, b_2 listener)
    {
        listener.onAcknowledgePurchaseResponse(ownedResult(params.purchaseToken, false));
    }

    public void a(h params, i listener)
    {
        listener.onConsumeResponse(ownedResult(params.purchaseToken, true), params.purchaseToken);
    }

    /**
     * Code 0 for an owned purchase token, which consuming removes; 8 for any other.
     */
    private g ownedResult(String purchaseToken, boolean consume)
    {
        if (!connected)
        {
            return g.SERVICE_DISCONNECTED;
        }
        if (!owned.containsKey(purchaseToken))
        {
            return new g(ITEM_NOT_OWNED, "Item not owned");
        }
        if (consume)
        {
            owned.remove(purchaseToken);
        }
        return g.OK;
    }
}

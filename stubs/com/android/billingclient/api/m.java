package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Play Billing's product details query parameters: the ids and their product type.
 */
public class m
{
    final List<String> ids;
    final String type;

    private m(List<String> ids, String type)
    {
        this.ids = ids;
        this.type = type;
    }

    public static a_2 c()
    {
        return new a_2();
    }

    public static class a_2
    {
        private List<String> ids = new ArrayList<>();
        private String type;

        public a_2 a(List<String> ids)
        {
            this.ids = new ArrayList<>(ids);
            return this;
        }

        public a_2 a(String type)
        {
            this.type = type;
            return this;
        }

        /**
         * Unlike Play Billing, building with no type set doesn't throw here.
         */
        public m a()
        {
            return new m(ids, type);
        }
    }
}

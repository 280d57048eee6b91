// Stand-in for the Adjust SDK's AdjustEvent: an event token with its parameters, revenue and order id.
package com.adjust.sdk;

import java.util.LinkedHashMap;
import java.util.Map;

public class AdjustEvent {
    final String eventToken;
    final Map<String, String> callbackParameters = new LinkedHashMap<>();
    final Map<String, String> partnerParameters = new LinkedHashMap<>();
    double revenue;
    String currency;
    String orderId;

    public AdjustEvent(String eventToken) {
        this.eventToken = eventToken;
    }

    /**
     * Stores any key and value, even null or empty ones, which the real SDK refuses to add.
     */
    public void addCallbackParameter(String key, String value) {
        callbackParameters.put(key, value);
    }

    public void addPartnerParameter(String key, String value) {
        partnerParameters.put(key, value);
    }

    public void setRevenue(double revenue, String currency) {
        this.revenue = revenue;
        this.currency = currency;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }
}

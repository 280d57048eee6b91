// Stand-in for the Facebook SDK's AppEventsConstants: the event and parameter names GKManager logs.
package com.facebook.appevents;

/**
 * The Facebook SDK's values differ, carrying an fb_ prefix, such as fb_currency for the currency
 * parameter.
 */
public class AppEventsConstants {
    public static final String EVENT_NAME_ACHIEVED_LEVEL = "achieved_level";
    public static final String EVENT_NAME_UNLOCKED_ACHIEVEMENT = "unlocked_achievement";
    public static final String EVENT_NAME_COMPLETED_TUTORIAL = "completed_tutorial";
    public static final String EVENT_NAME_INITIATED_CHECKOUT = "initiated_checkout";
    public static final String EVENT_NAME_PURCHASED = "purchased";
    public static final String EVENT_PARAM_LEVEL = "level";
    public static final String EVENT_PARAM_DESCRIPTION = "description";
    public static final String EVENT_PARAM_CONTENT = "content";
    public static final String EVENT_PARAM_CONTENT_ID = "content_id";
    public static final String EVENT_PARAM_CONTENT_TYPE = "content_type";
    public static final String EVENT_PARAM_SUCCESS = "success";
    public static final String EVENT_PARAM_NUM_ITEMS = "num_items";
    public static final String EVENT_PARAM_PAYMENT_INFO_AVAILABLE = "payment_info_available";
    public static final String EVENT_PARAM_CURRENCY = "currency";
}

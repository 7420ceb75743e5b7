/*
 * Stand-in for Facebook's AppEventsConstants (com.facebook.appevents): the parameter names used.
 */
package com.facebook.appevents;

public class AppEventsConstants {
    public static final String EVENT_PARAM_CONTENT_ID = "fb_content_id";
}

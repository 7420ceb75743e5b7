/*
 * Stand-in for AppsFlyer's AFInAppEventType (com.appsflyer): the event names used.
 */
package com.appsflyer;

public class AFInAppEventType {
    public static final String PURCHASE = "af_purchase";
}

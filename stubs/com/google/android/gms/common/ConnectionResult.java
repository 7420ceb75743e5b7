/*
 * Stand-in for Google Play services' ConnectionResult (com.google.android.gms.common), which is
 * not served here. Compile-level only: nothing in the app calls SDKGooglePay.initGoogleService.
 */
package com.google.android.gms.common;

public class ConnectionResult {
}

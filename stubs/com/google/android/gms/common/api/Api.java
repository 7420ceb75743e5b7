/*
 * Stand-in for Google Play services' Api (com.google.android.gms.common.api). Compile-level only.
 */
package com.google.android.gms.common.api;

public class Api {
}

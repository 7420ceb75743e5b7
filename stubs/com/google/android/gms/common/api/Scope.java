/*
 * Stand-in for Google Play services' Scope (com.google.android.gms.common.api). Compile-level only.
 */
package com.google.android.gms.common.api;

public class Scope {
    /**
     * The URI is dropped, unlike Play services' Scope, which keeps it.
     */
    public Scope(String scopeUri) {
    }
}

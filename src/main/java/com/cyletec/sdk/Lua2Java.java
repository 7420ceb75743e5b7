/*
 * Declares an empty public class with no fields or methods.
 */
package com.cyletec.sdk;

public class Lua2Java {
}

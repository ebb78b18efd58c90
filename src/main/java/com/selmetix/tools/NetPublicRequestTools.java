/*
 * Declares an empty public class with no fields or methods.
 */
package com.selmetix.tools;

public class NetPublicRequestTools {
}

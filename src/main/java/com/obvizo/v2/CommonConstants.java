/*
 * Holds app-wide constants, here only the deep link scheme.
 */
package com.obvizo.v2;

public class CommonConstants {

    // Scheme of the app's deep links, such as the one the music notification opens
    public static final String DEEP_LINKING_CUSTOM_SCHEME = "davidrovics://";
}

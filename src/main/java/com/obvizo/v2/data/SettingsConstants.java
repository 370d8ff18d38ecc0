/*
 * Lists the module types a section's settings may name.
 */
package com.obvizo.v2.data;

public class SettingsConstants {

    // A section's settings "type" names one of these
    public enum ModuleType {
        LIVE
    }
}

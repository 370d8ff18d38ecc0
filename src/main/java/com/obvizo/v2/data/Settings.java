/*
 * Reads per-section flags from the asset settings.json. The file is parsed once, under the class
 * lock, and its "gbsettings"."sections" object is kept. Each getter looks up its section id, using
 * an empty object for an unknown id, so its keys read as false or null.
 */
package com.obvizo.v2.data;

import com.obvizo.v2.GBApplication;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * The app's settings, read from the asset settings.json. A section or key that is not there reads
 * as off, and its type as null.
 */
public class Settings {

    private static JSONObject sSections;

    private static synchronized JSONObject getGbsettingsSection(String sectionId) {
        if (sSections == null) {
            try (InputStream in = GBApplication.getAppContext().getAssets().open("settings.json")) {
                String json = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                sSections = new JSONObject(json).getJSONObject("gbsettings").getJSONObject("sections");
            } catch (IOException | JSONException e) {
                throw new IllegalStateException("settings.json can't be read", e);
            }
        }
        JSONObject section = sSections.optJSONObject(sectionId);
        return section != null ? section : new JSONObject();
    }

    public static boolean getGbsettingsSectionsDisablenotificationplayer(String sectionId) {
        // A missing key gives false.
        return getGbsettingsSection(sectionId).optBoolean("disablenotificationplayer");
    }

    public static boolean getGbsettingsSectionsLivenobufferwhenstopped(String sectionId) {
        return getGbsettingsSection(sectionId).optBoolean("livenobufferwhenstopped");
    }

    public static SettingsConstants.ModuleType getGbsettingsSectionsType(String sectionId) {
        String type = getGbsettingsSection(sectionId).optString("type", null);
        // valueOf needs the exact constant name: "LIVE" maps, while "live" or any other name
        // throws IllegalArgumentException.
        return type != null ? SettingsConstants.ModuleType.valueOf(type) : null;
    }
}

// Stand-in for the EasyPrefs library (com.pixplicity.easyprefs.library.Prefs): static access to one
// SharedPreferences file, set up by Prefs.Builder; only the members the app (and its User class) call.
package com.pixplicity.easyprefs.library;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.LinkedHashSet;
import java.util.Set;

public final class Prefs {

    private static SharedPreferences prefs;

    private Prefs() {
    }

    /** The preferences chosen by the last Builder.build(). */
    public static SharedPreferences getPreferences() {
        if (prefs == null) {
            throw new IllegalStateException("Prefs is not set up: call new Prefs.Builder()...build() first");
        }
        return prefs;
    }

    public static String getString(String key, String defValue) {
        return getPreferences().getString(key, defValue);
    }

    public static void putString(String key, String value) {
        getPreferences().edit().putString(key, value).apply();
    }

    public static boolean getBoolean(String key, boolean defValue) {
        return getPreferences().getBoolean(key, defValue);
    }

    public static void putBoolean(String key, boolean value) {
        getPreferences().edit().putBoolean(key, value).apply();
    }


    /**
     * The set stored by putOrderedStringSet under key, in the order it was put, or defValue when the
     * key holds none.
     */
    public static Set<String> getOrderedStringSet(String key, Set<String> defValue) {
        String stored = getPreferences().getString(key, null);
        if (stored == null) {
            return defValue;
        }
        try {
            JSONArray array = new JSONArray(stored);
            Set<String> result = new LinkedHashSet<>();
            for (int i = 0; i < array.length(); i++) {
                result.add(array.getString(i));
            }
            return result;
        } catch (JSONException e) {
            return defValue;
        }
    }

    /** Stores the set keeping its iteration order (the insertion order for a LinkedHashSet). */
    public static void putOrderedStringSet(String key, Set<String> value) {
        JSONArray array = new JSONArray();
        for (String item : value) {
            array.put(item);
        }
        getPreferences().edit().putString(key, array.toString()).apply();
    }

    public static void remove(String key) {
        getPreferences().edit().remove(key).apply();
    }


    /** Chooses the preferences file; build() may be called any number of times, the last one wins. */
    public static class Builder {
        private Context context;
        private int mode = ContextWrapper.MODE_PRIVATE;
        private String prefsName;
        private boolean useDefault;

        public Builder setContext(Context context) {
            this.context = context;
            return this;
        }

        public Builder setMode(int mode) {
            this.mode = mode;
            return this;
        }

        public Builder setPrefsName(String prefsName) {
            this.prefsName = prefsName;
            return this;
        }

        public Builder setUseDefaultSharedPreference(boolean useDefault) {
            this.useDefault = useDefault;
            return this;
        }

        public void build() {
            if (context == null) {
                throw new IllegalStateException("Prefs.Builder needs a context");
            }
            if (useDefault) {
                prefs = PreferenceManager.getDefaultSharedPreferences(context);
            } else {
                String name = prefsName != null ? prefsName : context.getPackageName();
                prefs = context.getSharedPreferences(name, mode);
            }
        }
    }
}

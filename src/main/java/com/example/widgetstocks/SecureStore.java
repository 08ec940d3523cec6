package com.example.widgetstocks;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Holds secrets such as the AI token in a private preferences file of its own, apart from
 * stock_prefs, so that exports and the plain settings never carry them.
 */
final class SecureStore {
    private static final String PREFS = "secure_store";

    private SecureStore() {
    }

    static String getString(Context context, String key, String fallback) {
        return prefs(context).getString(key, fallback);
    }

    static void putString(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }

    static boolean contains(Context context, String key) {
        return prefs(context).contains(key);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}

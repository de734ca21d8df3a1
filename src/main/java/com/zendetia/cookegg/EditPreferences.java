/*
 * A preference screen built from R.xml.preferences, plus a static accessor that other code and the
 * tests use to read and write the same values.
 */
package com.zendetia.cookegg;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

/**
 * Einstellungen: the units of altitude, temperature and weight, the alarm tone and whether the
 * display stays on while the timer runs.
 */
public class EditPreferences extends PreferenceActivity {

        @Override
        protected void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);
                addPreferencesFromResource(R.xml.preferences);
        }

        /**
         * The preferences that this screen writes. DataForm reads its settings from them and
         * saves its form there.
         */
        public static SharedPreferences getApplicationPreferences(Context context) {
                // The package's default shared preferences, so this screen, DataForm and the tests
                // all see one store.
                return PreferenceManager.getDefaultSharedPreferences(context);
        }
}

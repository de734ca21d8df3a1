package com.google.android.gms.location;

import android.app.Activity;

/**
 * Stand-in for Play services' location API, whose real client talks only to the device's Play
 * services app: its clients hand on to Android's LocationManager.
 */
public class LocationServices {
        public static FusedLocationProviderClient getFusedLocationProviderClient(Activity activity) {
                return new FusedLocationProviderClient(activity);
        }

        public static SettingsClient getSettingsClient(Activity activity) {
                return new SettingsClient(activity);
        }
}

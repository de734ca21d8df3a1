package com.google.android.gms.location;

/**
 * Stand-in for Play services' location request (see LocationServices). LocationManager is asked
 * for updates at its interval.
 */
public class LocationRequest {
        public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;

        private long interval;

        /**
         * Ignored, as is the fastest interval, while the real request keeps both.
         */
        public LocationRequest setPriority(int priority) {
                return this;
        }

        public LocationRequest setInterval(long millis) {
                interval = millis;
                return this;
        }

        public LocationRequest setFastestInterval(long millis) {
                return this;
        }

        long getInterval() {
                return interval;
        }
}

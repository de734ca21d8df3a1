package com.google.android.gms.location;

import android.location.Location;

/**
 * Stand-in for Play services' location result (see FusedLocationProviderClient).
 */
public class LocationResult {
        /**
         * One location, while the real result holds a list of them.
         */
        private final Location lastLocation;

        LocationResult(Location lastLocation) {
                this.lastLocation = lastLocation;
        }

        public Location getLastLocation() {
                return lastLocation;
        }
}

package com.google.android.gms.location;

import android.content.Context;
import android.location.LocationManager;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Stand-in for Play services' location settings check (see LocationServices): it passes while
 * location is on.
 */
public class SettingsClient {
        private final LocationManager locationManager;

        SettingsClient(Context context) {
                locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        }

        public Task<LocationSettingsResponse> checkLocationSettings(LocationSettingsRequest request) {
                if (locationManager.isLocationEnabled())
                        return Tasks.forResult(new LocationSettingsResponse());
                // A plain Exception, not the real client's ResolvableApiException, so no turn-on
                // dialog can be shown from it.
                return Tasks.forException(new Exception("Location is off"));
        }
}

package com.google.android.gms.location;

/**
 * Stand-in for Play services' location settings request (see SettingsClient).
 */
public class LocationSettingsRequest {
        public static class Builder {
                /**
                 * Dropped, so the check never looks at the requests.
                 */
                public Builder addLocationRequest(LocationRequest request) {
                        return this;
                }

                public LocationSettingsRequest build() {
                        return new LocationSettingsRequest();
                }
        }
}

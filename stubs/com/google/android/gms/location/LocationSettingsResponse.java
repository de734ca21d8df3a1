package com.google.android.gms.location;

/**
 * Stand-in for Play services' answer to a passed location settings check (see SettingsClient).
 */
public class LocationSettingsResponse {
}

/*
 * Stand-in for Google Play services' FusedLocationProviderApi, which is not available here: the
 * registry serves only 17.x, which needs AndroidX.
 */
package com.google.android.gms.location;

import android.location.Location;

import com.google.android.gms.common.api.GoogleApiClient;

public interface FusedLocationProviderApi {
    /**
     * The best last known location, or null when none is known.
     */
    Location getLastLocation(GoogleApiClient client);
}

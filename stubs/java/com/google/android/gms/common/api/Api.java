/*
 * Stand-in for Google Play services' Api, which is not available here: the registry serves only
 * 17.x, which needs AndroidX.
 */
package com.google.android.gms.common.api;

/**
 * Marks one Play services API that a GoogleApiClient is built for.
 */
public final class Api {
}

/*
 * Stand-in for Google Play services' Scope, which is not available here: the registry serves
 * only 17.x, which needs AndroidX.
 */
package com.google.android.gms.common.api;

/**
 * An OAuth 2.0 scope a GoogleApiClient asks for.
 */
public final class Scope {
    public Scope(String scopeUri) {
    }
}

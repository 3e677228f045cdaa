/*
 * Stand-in for Google Play services' Plus Person, which is not available here: the registry
 * serves only 17.x, which needs AndroidX.
 */
package com.google.android.gms.plus.model.people;

/**
 * The signed-in user's profile.
 */
public interface Person {

    String getDisplayName();

    /**
     * Null when the profile has no structured name.
     */
    Name getName();

    interface Name {
        String getGivenName();

        String getFamilyName();
    }
}

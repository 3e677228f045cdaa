/*
 * Stand-in for Google Play services' GoogleAuthUtil, which is not available here: the registry
 * serves only 17.x, which needs AndroidX. Tokens are issued for the device's Google accounts
 * (account type "com.google" in AccountManager) in the form "google-token:<account name>",
 * which the server stand-in accepts for that account; the same token comes for every scope.
 */
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import java.io.IOException;

public final class GoogleAuthUtil {
    private static final String TOKEN_PREFIX = "google-token:";

    private GoogleAuthUtil() {
    }

    /**
     * Throws GoogleAuthException for an account the device does not have.
     */
    public static String getToken(Context context, String accountName, String scope)
            throws IOException, UserRecoverableAuthException, GoogleAuthException {
        for (Account account : AccountManager.get(context).getAccountsByType("com.google")) {
            if (account.name.equals(accountName)) {
                return TOKEN_PREFIX + accountName;
            }
        }
        throw new GoogleAuthException("Unknown account: " + accountName);
    }

    /**
     * Tokens are not cached here, so there is nothing to clear: the next getToken issues the
     * token again.
     */
    public static void clearToken(Context context, String token) throws GoogleAuthException, IOException {
    }
}

/*
 * Stand-in for the Facebook SDK 3.x LoginActivity, which is not available here: the served SDKs
 * (3.20.0, 3.23.1) lack LoginButton members the app calls, so the SDK is replaced as a whole.
 * The login screen signs in as the device's Facebook account (account type
 * "com.facebook.auth.login" in AccountManager) and finishes at once with RESULT_OK and the access
 * token "facebook-token:<account name>", which the server stand-in accepts; with no such account
 * it finishes with RESULT_CANCELED.
 */
package com.facebook;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class LoginActivity extends Activity {
    static final String EXTRA_ACCESS_TOKEN = "com.facebook.LoginActivity:AccessToken";

    private static final String ACCOUNT_TYPE = "com.facebook.auth.login";
    private static final String TOKEN_PREFIX = "facebook-token:";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Account[] accounts = AccountManager.get(this).getAccountsByType(ACCOUNT_TYPE);
        if (accounts.length == 0) {
            setResult(RESULT_CANCELED);
        } else {
            setResult(RESULT_OK, new Intent().putExtra(EXTRA_ACCESS_TOKEN, TOKEN_PREFIX + accounts[0].name));
        }
        finish();
    }
}

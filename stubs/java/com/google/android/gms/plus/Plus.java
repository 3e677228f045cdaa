/*
 * Stand-in for Google Play services' Plus, which is not available here: the registry serves only
 * 17.x, which needs AndroidX. The signed-in account is the device's first Google account (account
 * type "com.google" in AccountManager); its profile holds only what the device knows of it: the
 * name before the '@' as display name and no structured name.
 */
package com.google.android.gms.plus;

import android.accounts.AccountManager;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.plus.model.people.Person;

public final class Plus {
    public static final Api API = new Api();
    public static final Scope SCOPE_PLUS_LOGIN = new Scope("https://www.googleapis.com/auth/plus.login");
    public static final Scope SCOPE_PLUS_PROFILE = new Scope("https://www.googleapis.com/auth/plus.me");

    public static final Plus.Account AccountApi = new Plus.Account() {
        @Override
        public String getAccountName(GoogleApiClient client) {
            android.accounts.Account[] accounts = AccountManager.get(client.getContext())
                    .getAccountsByType("com.google");
            return accounts.length > 0 ? accounts[0].name : null;
        }
    };

    public static final Plus.People PeopleApi = new Plus.People() {
        @Override
        public Person getCurrentPerson(GoogleApiClient client) {
            final String accountName = AccountApi.getAccountName(client);
            if (accountName == null) {
                return null;
            }
            return new Person() {
                @Override
                public String getDisplayName() {
                    int at = accountName.indexOf('@');
                    return at > 0 ? accountName.substring(0, at) : accountName;
                }

                @Override
                public Name getName() {
                    return null;
                }
            };
        }
    };

    private Plus() {
    }

    public interface Account {
        /**
         * Null when the device has no Google account.
         */
        String getAccountName(GoogleApiClient client);
    }

    public interface People {
        /**
         * Null when the device has no Google account.
         */
        Person getCurrentPerson(GoogleApiClient client);
    }
}

/*
 * Looks up the device's accounts of one fixed type and returns the name of the first one, or
 * NO_ACCOUNT_ID when there is none.
 */
package com.miui.miplay.audio.service.utils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.content.Context;

import androidx.annotation.NonNull;

public class XiaomiAccountHelper {
    public static final String DEFAULT_LOCAL_ACCOUNT_ID = "LOCAL";
    public static final String NO_ACCOUNT_ID = "NO_ACCOUNT";
    private static final String XIAOMI_ACCOUNT_TYPE = "com.xiaomi";

    public static String getAccountId(@NonNull Context context) {
        String xiaomiAccountId = NO_ACCOUNT_ID;
        AccountManager accountManager = AccountManager.get(context);
        @SuppressLint("MissingPermission")
        final Account[] accounts = accountManager.getAccountsByType(XIAOMI_ACCOUNT_TYPE);
        // Only the first returned account is used; AccountManager decides the order of the
        // accounts.
        if (accounts.length > 0) {
            xiaomiAccountId = accounts[0].name;
        }
        return xiaomiAccountId;
    }
}

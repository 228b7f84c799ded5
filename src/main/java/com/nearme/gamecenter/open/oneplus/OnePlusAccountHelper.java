/*
 * Detects whether an installed activity answers a fixed login action, opens that activity, and
 * wraps token strings in AccessToken objects that share a constant second value.
 */
package com.nearme.gamecenter.open.oneplus;

import android.content.Context;
import android.content.Intent;

import com.nearme.oauth.model.AccessToken;

public class OnePlusAccountHelper {
    private static final String ACTION_ONEPLUS_LOGIN_ACTIVITY = "com.oneplus.account.action.login";
    public static final String ONEPLUS_ACCOUNT_PARAMS = "oneplus_account_params";
    /**
     * Set true by the check method once the action resolves; nothing shown resets it to false.
     */
    public static boolean hasOpLoginActivity = false;

    public static boolean hasOpLoginActivity(Context context) {
        Intent testIntent = new Intent();
        testIntent.setAction(ACTION_ONEPLUS_LOGIN_ACTIVITY);

        // resolveActivity returns null when no installed activity handles the action.
        if (testIntent.resolveActivity(context.getPackageManager()) == null) {
            return false;
        } else {
            hasOpLoginActivity = true;
            return hasOpLoginActivity;
        }
    }

    public static void jumpToOnePlusLoginActivity(Context context) {
        Intent loginIntent = new Intent();
        loginIntent.setAction(ACTION_ONEPLUS_LOGIN_ACTIVITY);
        loginIntent.putExtra("flag", "ONEPLUS");
        // Check first, since startActivity throws ActivityNotFoundException when nothing handles
        // the action.
        context.startActivity(loginIntent);
    }

    public static AccessToken generateOpToken(String opToken) {
        return new AccessToken(opToken, "OnePlusTokenSecret");
    }

    public static AccessToken generateOpToken4Cp(String opToken, String gameId) {
        // For example, token "abc" with gameId "42" becomes "abc_OP_42".
        opToken = opToken + "_OP_" + gameId;
        return new AccessToken(opToken, "OnePlusTokenSecret");
    }

}

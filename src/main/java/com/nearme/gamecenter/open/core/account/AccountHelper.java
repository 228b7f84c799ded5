/*
 * Static helpers that read account values from the AccountManager. For tokens, a device check in
 * Util chooses between two sources: the current UC token or the standard login token.
 */
package com.nearme.gamecenter.open.core.account;

import android.text.TextUtils;

import com.nearme.gamecenter.open.core.framework.GCInternal;
import com.nearme.gamecenter.open.core.util.Util;
import com.nearme.gamecenter.open.oneplus.OnePlusAccountHelper;
import com.nearme.oauth.model.AccessToken;

public class AccountHelper {

	/**
	 * Prefers mobile, then email, then username. Empty strings count as absent, and a null account
	 * gives an empty string.
	 */
	public static String getNameToShow(com.nearme.gamecenter.open.core.framework.AccountManager.AccountInfo accountInfo) {
		if (accountInfo == null) {
			return "";
		}

		if (!TextUtils.isEmpty(accountInfo.getMobile())) {
			return accountInfo.getMobile();
		}
		if (!TextUtils.isEmpty(accountInfo.getEmail())) {
			return accountInfo.getEmail();
		}
		return accountInfo.getUsername();

	}

	/**
	 * The device branch returns the current UC token; the other branch returns the token key of
	 * the current login account.
	 */
	public static String getTokenKey(AccountManager accountManager) {
		if (Util.isOnePlus()) {
			return accountManager.getCurrentUcToken();
		} else {
			return accountManager.getCurrentLoginAccount().getTokenKey();
		}
	}

	public static String getSplitIndStr() {
		if (Util.isOnePlus()) {
			return "_OP_";
		} else {
			return "_";
		}
	}

	/**
	 * Returns null when GCInternal holds no account manager. Otherwise it builds the token from
	 * whichever source the device check selects.
	 */
	public static AccessToken getAccessToken() {
		AccountManager accountManager = GCInternal.getInstance().getAccountManager();
		if (accountManager == null) {
			return null;
		}

		if (Util.isOnePlus()) {
			String opToken = accountManager.getCurrentUcToken();
			return OnePlusAccountHelper.generateOpToken(opToken);
		} else {
			return new AccessToken(accountManager.getRequestTokenString());
		}
	}

	/**
	 * Works like getAccessToken but uses the CP variants. On the device branch it also passes the
	 * current role id.
	 */
	public static AccessToken getAccessToken4Cp() {
		AccountManager accountManager = GCInternal.getInstance().getAccountManager();
		if (accountManager == null) {
			return null;
		}

		if (Util.isOnePlus()) {
			return OnePlusAccountHelper.generateOpToken4Cp(accountManager.getCurrentUcToken(), accountManager.getCurrentLoginRoleInfo().getRoleid());
		} else {
			return new AccessToken(accountManager.getRequestTokenString4CP());
		}
	}

}

/*
 * Tracks which account is signed in for this process and keeps saved accounts through a
 * DefaultAccountHelper. The constructor builds that helper with saving set to override, then runs
 * its check of all stored accounts. Login state lives in mLoginAccountInfo plus the volatile
 * isLogin flag, which only the private setCurrentLoginAccount sets. That setter is reached from
 * the public overload and from getLoginFromUCOrOther. checkToken and getLoginFromUCOrOther do
 * their remote calls on the GCContext executor and report back through the caller's Handler.
 */
package com.nearme.gamecenter.open.core.account;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.nearme.gamecenter.open.core.framework.AccountManager.AccountInfo;
import com.nearme.gamecenter.open.core.framework.DefaultAccountHelper;
import com.nearme.gamecenter.open.core.framework.GCContext;
import com.nearme.gamecenter.open.core.framework.GCContextWrapper;
import com.nearme.gamecenter.open.core.util.MessageUtil;
import com.nearme.gamecenter.open.core.util.Util;
import com.nearme.oauth.log.LogUtil;
import com.nearme.oauth.log.NearMeException;
import com.nearme.oauth.model.AccessToken;
import com.nearme.oauth.open.AccountAgent;

import java.util.Date;
import java.util.List;

public class AccountManager extends GCContextWrapper {

	public static final String RESULT_TAG = "result_tag";

	public AccountManager(GCContext mGContext) {
		super(mGContext);
		accountHelper = new DefaultAccountHelper(mGContext.getAndroidContext());
		accountHelper.setSaveAccountNeedOverride(true);
		checkAllAccountInfo();
	}

	private static final String LOG_START_TAG = "##account_manager##";

	public DefaultAccountHelper accountHelper;

	private volatile boolean isLogin = false;

	private AccountInfo mLoginAccountInfo;

	public boolean isLogin() {
		return isLogin;
	}

	/**
	 * With no current account set, the caller is treated as a visitor, so this returns true before
	 * any login.
	 */
	public boolean isVisitor() {
		if (mLoginAccountInfo != null) {
			return mLoginAccountInfo.isVisitor();
		} else {
			return true;
		}
	}

	public synchronized List<AccountInfo> getAllAccounts() {
		return accountHelper.getAllAccounts();
	}

	/**
	 * Keeps the stored token key and secret, display name, last-login flag, login count and
	 * remember-password flag from the saved record, and stamps a fresh login date. It then makes
	 * the new info current and writes it back. The saved record is read without a null check, so
	 * the uid must already be stored. isLogin is left unchanged.
	 */
	public void refreshCurrentAccount(AccountInfo accountInfo) {
		AccountInfo oldAccountInfo = getAccount(accountInfo.getUid());
		accountInfo.setTokenKey(oldAccountInfo.getTokenKey());
		accountInfo.setTokenSecret(oldAccountInfo.getTokenSecret());
		accountInfo.setShowAccountName(oldAccountInfo.getShowAccountNameString());
		accountInfo.setLastLoginUser(oldAccountInfo.isLastLoginUser());
		accountInfo.setLastLoginDate(new Date());
		accountInfo.setLoginTimes(oldAccountInfo.getLoginTimes());
		accountInfo.setNeedRemPwd(oldAccountInfo.isNeedRemPwd());
		mLoginAccountInfo = accountInfo;
		accountHelper.updateAccount(accountInfo);
	}

	/**
	 * A narrower form of refreshCurrentAccount that carries over only the stored token key and
	 * secret, so the other fields come from the caller's info.
	 */
	public void refreshCurrentAccountShowName(AccountInfo accountInfo) {
		AccountInfo oldAccountInfo = getAccount(accountInfo.getUid());
		accountInfo.setTokenKey(oldAccountInfo.getTokenKey());
		accountInfo.setTokenSecret(oldAccountInfo.getTokenSecret());
		mLoginAccountInfo = accountInfo;
		accountHelper.updateAccount(accountInfo);
	}

	private AccountInfo getAccount(String uid) {
		return accountHelper.getAccount(uid);
	}

	public void removeAccount(String uid) {
		accountHelper.deleteAccount(uid);
	}

	public void removeVisitor() {
		List<AccountInfo> accounts = getAllAccounts();
		for (AccountInfo account : accounts) {
			// The status match ignores case, so "visitor" and "VISITOR" are both removed.
			if (account.getStatus().equalsIgnoreCase("VISITOR")) {
				accountHelper.deleteAccount(account.getUid());
			}
		}
	}
	
	private void setCurrentLoginAccount(AccountInfo accountInfo) {
		mLoginAccountInfo = accountInfo;
		isLogin = true;
	}

	/**
	 * The login count is raised before saving, so the stored record already includes this login.
	 * With needSave false the account becomes current in memory only.
	 */
	public synchronized void setCurrentLoginAccount(AccountInfo accountInfo, boolean needSave) {
		Util.dout(LOG_START_TAG + "set current login account : " + accountInfo.getUid() + "#"
				+ accountInfo.getUsername() + "#" + accountInfo.getLoginTimes());
		accountInfo.addLoginTimes();
		if (needSave) {
			accountHelper.addAccount(accountInfo, true);
		}
		setCurrentLoginAccount(accountInfo);
	}

	public AccountInfo getCurrentLoginAccount() {
		return mLoginAccountInfo;
	}

	/**
	 * Reads from mLoginAccountInfo directly, so it needs a current login account.
	 */
	public String getRequestTokenString() {
		return mLoginAccountInfo.getRequestTokenString();
	}

	public synchronized AccountInfo getLastLoginUser() {
		return accountHelper.getLatestLoginAccount();
	}

	public synchronized AccountInfo getRandomExistedAccount() {
		return accountHelper.getRandomExistedAccount();
	}

	private void checkAllAccountInfo() {
		accountHelper.checkAllAccountInfo();
	}

	/**
	 * On success the handler gets the OK message. A NearMeException is turned into a code, then
	 * into a text that is sent under "checkTokenMsg" with the fail message. Other exceptions are
	 * not caught here.
	 */
	public void checkToken(final AccountInfo accountInfo, final Handler h) {
		Log.d("test","in here");
		Runnable r = new Runnable() {

			@Override
			public void run() {
				try {
					AccountAgent.getInstance().checkToken(getContext(),
                            new com.nearme.oauth.model.AccessToken(accountInfo.getAccessToken().getToken(),
                                    accountInfo.getAccessToken().getSecret()));
                MessageUtil.sendOkToHandler(h);
            } catch (NearMeException e) {
                LogUtil.i("test","Runnable in here"+e.errorMsg);
                e.printStackTrace();
                Bundle data = new Bundle();
                data.putString("checkTokenMsg", Util.getStringByCode(Util.changeCauseToCode(e)));
                android.os.Message msg = h.obtainMessage();
                msg.setData(data);
                MessageUtil.sendFailToHandler(h, data);
            }
            }

        };
        getGCContext().getExecutorService().execute(r);
	}

    /**
     * With isFromUC true, uid is first exchanged for a token by updateToken. The token is then
     * used to fetch the user info that builds the AccountInfo. That account is saved with
     * remember-password on and made current. Both outcomes send what = 3. Success carries
     * RESULT_TAG = true, while any exception sends an empty message, so the receiver tells them
     * apart by whether that flag is present.
     */
    public void getLoginFromUCOrOther(final Handler h, final String uid, final boolean isFromUC) {
        Runnable r = new Runnable() {

            @Override
            public void run() {
                try {
                    String at = null;
                    if (isFromUC) {
                        at = AccountAgent.getInstance().updateToken(getContext(), uid);
                    } else {
                        // the given string is used as the access token directly
                        at = uid;
                    }
                    AccessToken accessToken = new AccessToken(at);

                    String userInfoString = AccountAgent.getInstance().getGCUserInfo(getContext(), accessToken);

                    AccountInfo accountInfo = new AccountInfo(userInfoString);

                    accountInfo.setTokenKey(accessToken.getToken());
                    accountInfo.setTokenSecret(accessToken.getSecret());

                    accountInfo.setNeedRemPwd(true);

                    accountHelper.addAccount(accountInfo, true);

                    // This calls the private setter, so unlike the public overload the login count
                    // is not raised here.
                    setCurrentLoginAccount(accountInfo);

                    Bundle b = new Bundle();
                    b.putBoolean(AccountManager.RESULT_TAG, true);
                    Message m = h.obtainMessage();
                    m.what = 3;
                    m.setData(b);
                    m.sendToTarget();

                } catch (Exception e) {
                    h.sendEmptyMessage(3);
                }
            }
        };

        getGCContext().getExecutorService().execute(r);
    }
	

	public String getOldLoginPre() {
		return accountHelper.getOldVersionToken();
	}
	
}

package com.nearme.gamecenter.open.core.framework;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.nearme.gamecenter.open.core.framework.AccountManager.AccountInfo;
import com.nearme.gamecenter.open.core.model.Configuration;
import com.nearme.gamecenter.open.core.model.NativePrefs;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

/**
 * The saved accounts: a list of AccountInfo, serialized into the SDK's shared preferences, newest
 * first. At most one of them is marked as the last login user.
 */
public class DefaultAccountHelper {

	private Context mContext;

	private boolean mSaveAccountNeedOverride = false;

	public DefaultAccountHelper(Context context) {
		mContext = context;
	}

	/**
	 * When set, saving an account whose uid is already stored replaces the stored record;
	 * otherwise the stored record is kept.
	 */
	public void setSaveAccountNeedOverride(boolean override) {
		mSaveAccountNeedOverride = override;
	}

	private SharedPreferences getPreferences() {
		return mContext.getSharedPreferences(Configuration.PRE_TAG, Context.MODE_PRIVATE);
	}

	/**
	 * Each call deserializes a new list, so changes to it persist only through saveAccounts.
	 * Missing or unreadable data gives an empty list; the error is only printed.
	 */
	@SuppressWarnings("unchecked")
	public synchronized List<AccountInfo> getAllAccounts() {
		String data = getPreferences().getString(Configuration.PRE_DATA_SD_TOKENS, null);
		if (data != null) {
			try {
				ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(
						Base64.decode(data, Base64.DEFAULT)));
				return (List<AccountInfo>) in.readObject();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return new ArrayList<AccountInfo>();
	}

	/**
	 * commit writes synchronously. A serialization error is only printed and leaves the stored
	 * list as it was.
	 */
	private void saveAccounts(List<AccountInfo> accounts) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(bytes);
			out.writeObject(accounts);
			out.close();
			getPreferences().edit().putString(Configuration.PRE_DATA_SD_TOKENS,
					Base64.encodeToString(bytes.toByteArray(), Base64.DEFAULT)).commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public AccountInfo getAccount(String uid) {
		for (AccountInfo account : getAllAccounts()) {
			// Matches by uid. A stored record with a null uid makes this throw;
			// checkAllAccountInfo drops such records.
			if (account.getUid().equals(uid)) {
				return account;
			}
		}
		return null;
	}

	/**
	 * The account marked as last login user, else the newest saved one; null when none is saved.
	 */
	public AccountInfo getLatestLoginAccount() {
		List<AccountInfo> accounts = getAllAccounts();
		for (AccountInfo account : accounts) {
			if (account.isLastLoginUser()) {
				return account;
			}
		}
		return accounts.isEmpty() ? null : accounts.get(0);
	}

	public AccountInfo getRandomExistedAccount() {
		List<AccountInfo> accounts = getAllAccounts();
		return accounts.isEmpty() ? null : accounts.get(new Random().nextInt(accounts.size()));
	}

	/**
	 * Saves the account first in the list. With needSetCurrent it becomes the last login user,
	 * dated now.
	 */
	public synchronized void addAccount(AccountInfo accountInfo, boolean needSetCurrent) {
		List<AccountInfo> accounts = getAllAccounts();
		// indexOf goes through AccountInfo.equals, so records match by uid alone.
		int index = accounts.indexOf(accountInfo);
		if (index >= 0) {
			if (!mSaveAccountNeedOverride) {
				// Without override, the stored record is kept and only moved to the front. With
				// needSetCurrent, it is also marked current.
				accountInfo = accounts.get(index);
			}
			accounts.remove(index);
		}
		if (needSetCurrent) {
			// Clearing every other flag keeps at most one last login user.
			for (AccountInfo account : accounts) {
				account.setLastLoginUser(false);
			}
			accountInfo.setLastLoginUser(true);
			accountInfo.setLastLoginDate(new Date());
		}
		// Index 0 is the newest, which getLatestLoginAccount falls back to.
		accounts.add(0, accountInfo);
		saveAccounts(accounts);
	}

	/** Replaces the saved record of the same uid; an account that is not saved stays unsaved. */
	public synchronized void updateAccount(AccountInfo accountInfo) {
		List<AccountInfo> accounts = getAllAccounts();
		int index = accounts.indexOf(accountInfo);
		if (index >= 0) {
			accounts.set(index, accountInfo);
			saveAccounts(accounts);
		}
	}

	public synchronized void deleteAccount(String uid) {
		List<AccountInfo> accounts = getAllAccounts();
		for (Iterator<AccountInfo> it = accounts.iterator(); it.hasNext();) {
			if (it.next().getUid().equals(uid)) {
				it.remove();
			}
		}
		// Saves even when no uid matched.
		saveAccounts(accounts);
	}

	/** Drops saved records that have no uid or no token. */
	public synchronized void checkAllAccountInfo() {
		List<AccountInfo> accounts = getAllAccounts();
		for (Iterator<AccountInfo> it = accounts.iterator(); it.hasNext();) {
			AccountInfo account = it.next();
			if (account.getUid() == null || account.getTokenKey() == null) {
				it.remove();
			}
		}
		saveAccounts(accounts);
	}

	/**
	 * The token string ("oauth_token=..&oauth_token_secret=..") the older SDK saved for its login:
	 * on the SD card, else in the preferences; null when there is none.
	 */
	public String getOldVersionToken() {
		NativePrefs prefs = new NativePrefs(mContext, Configuration.PRE_DATA_SD_TOKEN);
		prefs.reLoad();
		NativePrefs.Reader reader = prefs.read();
		String token = reader.getString(Configuration.PRE_DATA_SD_TOKEN, null);
		reader.complete();
		// A value found in NativePrefs wins over the preferences entry.
		return token != null ? token : getPreferences().getString(Configuration.PRE_DATA_TAG, null);
	}
}

/*
 * Keeps the game's signed-in account state in memory and stores accounts through a
 * DefaultAccountHelper. A login goes through a setCurrentLoginAccount overload. It rebuilds the
 * access token from the account's stored key and secret, marks the session as logged in, parses
 * the user info into the current role list and picks a role: the one RoleInfoHelper saved for this
 * user, or else the first in the list. The token-check and external-login methods run on the
 * context's executor and report to a caller's Handler. Other methods list, sort, refresh and
 * delete stored accounts.
 */
package com.nearme.gamecenter.open.core.account;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.nearme.gamecenter.open.core.framework.AccountManager.AccountInfo;
import com.nearme.gamecenter.open.core.framework.DefaultAccountHelper;
import com.nearme.gamecenter.open.core.framework.GCContext;
import com.nearme.gamecenter.open.core.framework.GCContextWrapper;
import com.nearme.gamecenter.open.core.util.AnalyticUtil;
import com.nearme.gamecenter.open.core.util.GetResource;
import com.nearme.gamecenter.open.core.util.MessageUtil;
import com.nearme.gamecenter.open.core.util.Util;
import com.nearme.oauth.log.NearMeException;
import com.nearme.oauth.model.AccessToken;
import com.nearme.oauth.open.AccountAgent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountManager extends GCContextWrapper {
    private static final String LOG_START_TAG = "##account_manager##";
    /**
     * Bundle key for the boolean outcome that getLoginFromUCOrOther sends on success.
     */
    public static final String RESULT_TAG = "result_tag";
    public DefaultAccountHelper accountHelper;

    /**
     * Volatile because the private setCurrentLoginAccount sets it both on caller threads and on
     * executor threads from getLoginFromUCOrOther.
     */
    private volatile boolean isLogin = false;
    private AccountInfo mLoginAccountInfo;
    /**
     * Null until a login finds a role, and cleared at the start of each login.
     */
    private RoleInfo mLoginRoleInfo = null;
    private String mUcToken;
    private AccessToken mAccessToken = null;
    
    /**
     * Starts empty and is replaced as a whole by a successful parse in
     * getGameRoleInfoListAndSet2Curr or by setCurrentRoleInfoList; getCurrRoleInfo falls back to
     * its first entry.
     */
    private List<RoleInfo> mRoleInfoList = new ArrayList<RoleInfo>();

    public AccountManager(GCContext mGContext) {
        super(mGContext);
        accountHelper = new DefaultAccountHelper(mGContext.getAndroidContext());
        accountHelper.setSaveAccountNeedOverride(true);
        // Runs the helper's stored-account check once, before any other method can read accounts.
        checkAllAccountInfo();
    }



    public boolean isLogin() {
        return isLogin;
    }

    public boolean isVisitor() {
        // With no logged-in account the session counts as a visitor.
        if (mLoginAccountInfo != null) {
            return mLoginAccountInfo.isVisitor();
        }
        return true;
    }

    public synchronized List<AccountInfo> getAllAccounts() {
        return accountHelper.getAllAccounts();
    }


    public List<AccountInfo> getTimeAllAccounts() {
        List<AccountInfo> accountInfoList = getAllAccounts();
        try {
            // Sorts the helper's list in place; if the sort throws, the exception is ignored and
            // the helper's order is kept.
            Collections.sort(accountInfoList, mComparator);
        } catch (Exception e) {
        }
        return accountInfoList;
    }

    public ArrayList<String> getNormalAccountNameList() {
        ArrayList<String> nameList = new ArrayList<String>();
        List<AccountInfo> accountInfoList = getAllAccounts();
        try {
            Collections.sort(accountInfoList, mComparator);
        } catch (Exception e) {
        }

        for (AccountInfo account : accountInfoList) {
            // Status is compared case-insensitively, so "VISITOR" and "visitor" are both left out;
            // names come newest login first.
            if (!account.getStatus().equalsIgnoreCase("visitor")) {
                nameList.add(account.getUsername());
            }
        }
        return nameList;
    }

    /**
     * Newest last-login date first; accounts without a date come after those with one.
     */
    private Comparator<AccountInfo> mComparator = new Comparator<AccountInfo>() {
        @Override
        public int compare(AccountInfo lhs, AccountInfo rhs) {
            if (lhs.getLastLoginDate() == null || rhs.getLastLoginDate() == null) {
                // With one null date, a null lhs and a dated rhs give 1 - 0 = 1, so lhs sorts
                // after; two nulls give 0.
                return (lhs.getLastLoginDate() == null ? 1 : 0) - (rhs.getLastLoginDate() == null ? 1 : 0);
            }
            // Arguments are swapped for descending order: a later lhs against an earlier rhs gives
            // a negative result, so the later login comes first.
            return rhs.getLastLoginDate().compareTo(lhs.getLastLoginDate());
        }
    };

    /**
     * 刷新账号信息
     * 
     * @param accountInfo
     */
    public void refreshCurrentAccount(AccountInfo accountInfo) {
        // Copies the locally kept fields (token pair, display name, last-login flag, login count,
        // remember-password choice) from the stored record onto the fresh info; with no stored
        // record for the uid nothing changes, not even the current account.
        AccountInfo oldAccountInfo = this.getAccount(accountInfo.getUid());
        if (oldAccountInfo != null) {
            accountInfo.setTokenKey(oldAccountInfo.getTokenKey());
            accountInfo.setTokenSecret(oldAccountInfo.getTokenSecret());
            accountInfo.setShowAccountName(oldAccountInfo.getShowAccountNameString());
            accountInfo.setLastLoginUser(oldAccountInfo.isLastLoginUser());
            // Of the copied fields only the login date is new, stamped with the current time.
            accountInfo.setLastLoginDate(new Date());
            accountInfo.setLoginTimes(oldAccountInfo.getLoginTimes());
            accountInfo.setNeedRemPwd(oldAccountInfo.isNeedRemPwd());
            mLoginAccountInfo = accountInfo;
            accountHelper.updateAccount(mLoginAccountInfo);
        }
    }

    public void refreshCurrentAccountTotally(String userInfoString, AccessToken accessToken) {
        AccountInfo accountInfo;
        // Builds the account from the user-info string alone, then setCurrentLoginAccount(…, true)
        // counts a login and saves it; a parse failure is printed and the current account stays as
        // it was.
        try {
            accountInfo = new AccountInfo(userInfoString);
            accountInfo.setTokenKey(accessToken.getToken());
            accountInfo.setTokenSecret(accessToken.getSecret());
            accountInfo.setNeedRemPwd(true);
            setCurrentLoginAccount(accountInfo, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 更新账号的showAccountName
     * 
     * @param accountInfo
     */
    public void refreshCurrentAccountShowName(AccountInfo accountInfo) {
        AccountInfo oldAccountInfo = this.getAccount(accountInfo.getUid());
        if (oldAccountInfo != null) {
            // Unlike refreshCurrentAccount, only the token pair is carried over; login count, date
            // and flags come from the argument as given.
            accountInfo.setTokenKey(oldAccountInfo.getTokenKey());
            accountInfo.setTokenSecret(oldAccountInfo.getTokenSecret());
            mLoginAccountInfo = accountInfo;
            accountHelper.updateAccount(mLoginAccountInfo);
        }
    }

    private AccountInfo getAccount(String uid) {
        return accountHelper.getAccount(uid);
    }

    /**
     * 根据id删除账号信息
     * 
     * @param uid
     */
    public void removeAccount(String uid) {
        accountHelper.deleteAccount(uid);
    }

    /**
     * 删除游客数据
     */
    public void removeVisitor() {
        List<AccountInfo> accounts = getAllAccounts();
        for (AccountInfo accountInfo : accounts) {
            // Deletes every stored account whose status matches VISITOR in any letter case.
            if (accountInfo.getStatus().equalsIgnoreCase("VISITOR")) {
                accountHelper.deleteAccount(accountInfo.getUid());
            }
        }
    }

    public void setCurrentLoginRoleInfo(RoleInfo roleInfo) {
        mLoginRoleInfo = roleInfo;
    }

    public void setCurrentUcToken(String ucToken) {
        mUcToken = ucToken;
    }

    public String getCurrentUcToken() {
        return mUcToken;
    }
    
    public void setCurrentAccessToken(String oauthResult) {
        // A later login replaces this token with one built from the account's stored key and
        // secret.
        mAccessToken = new AccessToken(oauthResult);
    }
    
    public void setCurrentAccessToken(AccessToken accessToken) {
        mAccessToken = accessToken;
    }
    
    public AccessToken getCurrentAccessToken() {
        return mAccessToken;
    }

    /**
     * 解析user_info接口返回的用户信息，得到当前游戏可用的角色列表并设为当前角色列表
     * @throws Exception 
     * */
    public List<RoleInfo> getGameRoleInfoListAndSet2Curr(String userInfo) throws Exception {

    	
    	List<RoleInfo> roleInfoList = new ArrayList<RoleInfo>(){};
    	JSONObject jsonObject = new JSONObject(userInfo);
        // getJSONObject throws if BriefUser is missing; inside it, absent string fields read as
        // empty through getJS.
        JSONObject user = jsonObject.getJSONObject("BriefUser");
        String ssoid = getJS(user, "id");
        String gcUid = getJS(user, "gcUid");
        String fileIdInfo = getJS(user, "fileIdInfo");
        
        // An empty fileIdInfo is treated as a failed user-info call and throws with a localized
        // message, leaving the current role list untouched.
        if(!(fileIdInfo.equalsIgnoreCase(""))&&!fileIdInfo.isEmpty()){
			// Entries are separated by '|' and each splits into role id, system id and role name
			// at indexes 0, 1 and 2; a non-numeric system id or fewer than three parts throws and
			// aborts the whole parse.
			String fileIdSysIds[] = fileIdInfo.split("\\|");
			for(String fileId_sysId : fileIdSysIds){
				String[] info = fileId_sysId.split(AccountHelper.getSplitIndStr());
				int sysId = AnalyticUtil.getAppCode();
				// Keeps an entry when its system id is 0 or equals this game's app code: with app
				// code 12, ids 0 and 12 are kept and 7 is skipped.
				if( !(Integer.valueOf(info[1])!=0 
						&&Integer.valueOf(info[1])!=sysId)){
					RoleInfo roleInfo = new RoleInfo();
					// The role is tagged with this game's app code even when the entry's system id
					// is 0.
					roleInfo.setGameSysID(String.valueOf(sysId));
					roleInfo.setGcuid(gcUid);
					roleInfo.setRoleid(info[0]);
					roleInfo.setRoleName(info[2]);
					roleInfo.setSsoid(ssoid);
					roleInfoList.add(roleInfo);
				}
			}
        }else{
        	throw new RuntimeException(getContext().getString(GetResource.getStringResource("nmgc_get_userinfo_error")));
        }
        
        // Assigned only after every entry has parsed, so a thrown parse keeps the previous list.
        mRoleInfoList = roleInfoList;
    	return roleInfoList;
    }
    
    public RoleInfo getCurrRoleInfo(AccountInfo accountInfo, RoleInfo userRoleInfo) {
    	RoleInfo roleInfo = null;
    	// A role given by the caller wins and is saved as the last role; with none, a saved or
    	// listed role is chosen below.
    	if(userRoleInfo == null) {
    		RoleInfo lastRole = RoleInfoHelper.getLocalRoleInfo();
    		// The saved role is reused only when its ssoid matches the account uid, ignoring case.
    		if(lastRole != null && lastRole.getSsoid().equalsIgnoreCase(accountInfo.getUid())) {
    			roleInfo = lastRole;
    			
    		} else{
    			final List<RoleInfo> roleInfoList = getCurrentRoleInfoList();
                // Otherwise the first role of the current list is taken and saved; on an empty
                // list get(0) throws IndexOutOfBoundsException to the caller.
                roleInfo = roleInfoList.get(0);
                RoleInfoHelper.saveLastRoleInfo(roleInfo);
    			
    		}
    	} else {
    		roleInfo = userRoleInfo;
    		RoleInfoHelper.saveLastRoleInfo(roleInfo);
    	}
    	
    	return roleInfo;
    }
    
    public void setCurrentRoleInfoList(List<RoleInfo> roleInfoList) {
    	mRoleInfoList = roleInfoList;
    }
    
    public List<RoleInfo> getCurrentRoleInfoList() {
    	return mRoleInfoList;
    }
    
    /**
	 * 读取JSONObject中的字符串字段，字段不存在或读取失败时返回空串.
	 *
	 * @param json  JSONObject
	 * @param field 要取的值field
	 * @return      field对应的值
	 */
    private String getJS(JSONObject json, String field){
		if (json.has(field)) {
			try {
				return json.getString(field);
			} catch (JSONException e) {
				return "";
			}
		}
		return "";
	}

    /**
     * Rebuilds the access token from the stored key and secret, so it replaces any token set
     * earlier through setCurrentAccessToken. The role is taken from the account's user info as the
     * user-centre login takes it; without a role for this game there is none.
     */
    private void setCurrentLoginAccount(AccountInfo accountInfo) {
        mAccessToken = new AccessToken(accountInfo.getTokenKey(), accountInfo.getTokenSecret());
        mLoginAccountInfo = accountInfo;
        isLogin = true;
        // Cleared before parsing so that a parse which throws, or a user info with no role, leaves
        // the session without a role rather than the previous account's.
        mLoginRoleInfo = null;
        try {
            // Fills mRoleInfoList first, because getCurrRoleInfo falls back to that list's first
            // entry.
            getGameRoleInfoListAndSet2Curr(accountInfo.getUserInfo());
            mLoginRoleInfo = getCurrRoleInfo(accountInfo, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    private void setCurrentLoginAccount(AccountInfo accountInfo, RoleInfo roleInfo) {
        setCurrentLoginAccount(accountInfo);
        // The given role replaces whatever the base overload derived, even when it is null.
        mLoginRoleInfo = roleInfo;
    }
    
    private void setCurrentLoginAccount(AccountInfo accountInfo, RoleInfo roleInfo, String ucToken) {
        setCurrentLoginAccount(accountInfo, roleInfo);
        mUcToken = ucToken;
    }


    public synchronized void setCurrentLoginAccount(AccountInfo accountInfo, boolean needSave) {
        // The logged count is the one before this login, since addLoginTimes runs after it.
        Util.dout(LOG_START_TAG + "set current login account : " + accountInfo.getUid() + "#"
                + accountInfo.getUsername() + "#" + accountInfo.getLoginTimes());
        accountInfo.addLoginTimes();
        if (needSave) {
            // Saving after the increment stores the new count; the true argument is addAccount's
            // needSetCurrent flag.
            accountHelper.addAccount(accountInfo, true);
        }
        setCurrentLoginAccount(accountInfo);
    }
    
    /**
     * Same as setCurrentLoginAccount(AccountInfo, boolean), with the auto-login choice set first.
     */
    public synchronized void setCurrentLoginAccount(AccountInfo accountInfo, boolean needSave, boolean needRemPwd) {
        accountInfo.setNeedRemPwd(needRemPwd);
        setCurrentLoginAccount(accountInfo, needSave);
    }

    public synchronized void setCurrentLoginAccount(AccountInfo accountInfo, RoleInfo roleInfo, boolean needSave) {
        Util.dout(LOG_START_TAG + "set current login account : " + accountInfo.getUid() + "#"
                + accountInfo.getUsername() + "#" + accountInfo.getLoginTimes());
        accountInfo.addLoginTimes();
        if (needSave) {
            accountHelper.addAccount(accountInfo, true);
        }
        // Same steps as the two-argument form, then the given role overrides the derived one.
        setCurrentLoginAccount(accountInfo, roleInfo);
    }
    
    public synchronized void setCurrentLoginAccount(AccountInfo accountInfo, RoleInfo roleInfo, String ucToken, boolean needSave) {
        Util.dout(LOG_START_TAG + "set current login account : " + accountInfo.getUid() + "#"
                + accountInfo.getUsername() + "#" + accountInfo.getLoginTimes());
        accountInfo.addLoginTimes();
        if (needSave) {
            accountHelper.addAccount(accountInfo, true);
        }
        // The uc token is stored last, after the account and role.
        setCurrentLoginAccount(accountInfo, roleInfo, ucToken);
    }

    /**
     * 保存账号信息，needSetCurrent表明是否同时修改当前账号
     * 
     * @param accountInfo
     * @param needSetCurrent
     */
    public void addAccount(AccountInfo accountInfo, boolean needSetCurrent) {
        accountHelper.addAccount(accountInfo, needSetCurrent);
    }

    public AccountInfo getCurrentLoginAccount() {
        return mLoginAccountInfo;
    }

    public RoleInfo getCurrentLoginRoleInfo() {
        return mLoginRoleInfo;
    }

    public String getRequestTokenString() {
        // Requires a logged-in account; before any login mLoginAccountInfo is null.
        return mLoginAccountInfo.getRequestTokenString();
    }

    public String getRequestTokenString4CP() {
        // Also requires a current role, which stays null when the user info held no role for this
        // game.
        return mLoginAccountInfo.getReqTokenStrWithGameIdEncode(mLoginRoleInfo.getRoleid());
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

    public AccountInfo getLastNormalAccount() {
        AccountInfo normalAccount = null;
        List<AccountInfo> accountInfoList = getAllAccounts();
        try {
            Collections.sort(accountInfoList, mComparator);
        } catch (Exception e) {
        }
        // Takes the newest non-visitor account by last-login date, or null when every stored
        // account is a visitor.
        for (AccountInfo accountInfo : accountInfoList) {
            if (!accountInfo.getStatus().equalsIgnoreCase("visitor")) {
                normalAccount = accountInfo;
                break;
            }
        }
        return normalAccount;
    }

    public void checkToken(final AccountInfo accountInfo, final Handler h) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
            	try {
                    // Verifies the account's token pair off the caller thread; success sends an ok
                    // message, and a NearMeException sends a fail message whose Bundle carries,
                    // under checkTokenMsg, the text mapped from the exception's cause code.
                    AccountAgent.getInstance().checkToken(getContext(),
                            new AccessToken(accountInfo.getAccessToken().getToken(),
                            accountInfo.getAccessToken().getSecret()));
                    MessageUtil.sendOkToHandler(h);
            	} catch (NearMeException e) {
            		e.printStackTrace();
                    Bundle data = new Bundle();
                    data.putString("checkTokenMsg", Util.getStringByCode(Util.changeCauseToCode(e)));
                    Message msg = h.obtainMessage();
                    msg.setData(data);
                    MessageUtil.sendFailToHandler(h, data);
            	}
            }
        };
        getGCContext().getExecutorService().execute(r);
    }

    public void getLoginFromUCOrOther(final Handler h, final String uid, final boolean isFromUC) {
        // Signs in off the caller thread, then saves and selects the account. The handler gets
        // what 3 either way: with RESULT_TAG true on success, or as an empty message on any
        // failure, for which Bundle.getBoolean reads false.
        Runnable r = new Runnable() {

            @Override
            public void run() {
                try {
                    String at = null;
                    if (isFromUC) {
                        // For a user-centre login the uid is exchanged for a token string.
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

                    // Saved before selection; the private setCurrentLoginAccount is used, so
                    // unlike the public overloads no login is counted.
                    accountHelper.addAccount(accountInfo, true);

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

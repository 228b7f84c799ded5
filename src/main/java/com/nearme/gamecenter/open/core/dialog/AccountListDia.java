/*
 * Shows a dialog that lists stored accounts plus, when signed in through U+, the U+ account, and
 * reports the user's choice through SwitchAccountCB. onCreate loads the list and wires the switch
 * button in init. checkUcLoginAccount then runs a task on the shared executor that may fetch the
 * U+ account and posts a Message to a Handler, which adds that account to mAccountList and only
 * then builds the ListView in initListView. The callback must be set with setSwitchCB first, since
 * the list, switch and back handlers use it without a null check.
 */
package com.nearme.gamecenter.open.core.dialog;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.nearme.gamecenter.open.core.OppoLogoActivity;
import com.nearme.gamecenter.open.core.account.UcAccountHelper;
import com.nearme.gamecenter.open.core.adapter.AccountListAdapter;
import com.nearme.gamecenter.open.core.framework.AccountManager;
import com.nearme.gamecenter.open.core.framework.GCInternal;
import com.nearme.gamecenter.open.core.util.GetResource;
import com.nearme.gamecenter.open.core.util.PkgUtil;
import com.nearme.oauth.log.NearMeException;
import com.nearme.oauth.model.AccessToken;
import com.nearme.oauth.open.AccountAgent;

import java.util.Iterator;
import java.util.List;

public class AccountListDia extends BaseDialog {
	public interface SwitchAccountCB {
		void onSwitchAccount();

		void onBack();

		void startGame(AccountManager.AccountInfo account);
	}
	private SwitchAccountCB mSwitchCB;

	private List<AccountManager.AccountInfo> mAccountList;
	private ListView mAccountListView;

	public AccountListDia(Context context, int theme) {
		// The dialog always uses the centered auto-login style, whatever theme is passed.
		super(context, GetResource.getStyleResource("nmgc_auto_login_dialog_center"));
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(GetResource.getLayoutResource("nmgc_account_list_dia_layout"));
        
        init();
        checkUcLoginAccount();
	}

	private void init() {
		// This same list is shared with the adapter, the background task and the handler, so every
		// later insertion or move changes what the rows show.
		mAccountList = mAccountManager.getTimeAllAccounts();
		findViewById(GetResource.getIdResource("nmgc_switch_account_tx")).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Three cases: with plugin UC off and a U+ login, SwitchAccountHintDia asks for
				// confirmation and gets the same callback. With plugin UC off and no U+ login, the
				// switch is marked and happens at once. With plugin UC on, the U+ account is
				// logged out first, then the switch happens.
				dismiss();
				//如果是U+登陆，切换账号弹窗给出提示，确认是否要离开游戏
				if(!PkgUtil.isToUsePluginUC && OppoLogoActivity.mIsUcLogin){
					SwitchAccountHintDia switchHintDia = new SwitchAccountHintDia(mContext,mSwitchCB);
					switchHintDia.show();
				}
				// 如果是独立弹窗、且非U+情况下
				else if (!PkgUtil.isToUsePluginUC && !OppoLogoActivity.mIsUcLogin) {
					ShowSwitchRoleDialog.isSwitcherClickedOnUcLogin = true;
					mSwitchCB.onSwitchAccount();
				} else {
					// 先注销U+账号，再切换账号
					UcAccountHelper.reqLogout(mContext);
					mSwitchCB.onSwitchAccount();
				}
			}
		});
		mAccountListView = (ListView) findViewById(GetResource.getIdResource("account_list"));
	}

	private void initListView(List<AccountManager.AccountInfo> accountList) {
		// Reads mAccountList rather than the argument; when called from the handler both are the
		// same list.
		if (mAccountList != null && mAccountList.size() > 0 ) {
			AccountListAdapter adapter = new AccountListAdapter(mContext, mAccountList);
			mAccountListView.setAdapter(adapter);
			mAccountListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					dismiss();
					// The position indexes mAccountList directly, because the adapter wraps the
					// same list.
					mSwitchCB.startGame(mAccountList.get(position));
				}
			});
		} else if (mContext instanceof OppoLogoActivity) {
			Toast.makeText(
					mContext,
					mContext.getString(com.oppo.usercenter.opensdk.util.GetResource.getStringResource(mContext,
							"nmgc_global_networkerror")),
					Toast.LENGTH_LONG).show();
			dismiss();
			((OppoLogoActivity) mContext).finish();
		}
	}
	
	//检查U+是否有账号登陆
	private void checkUcLoginAccount() {
		// Created on the thread running onCreate, so handleMessage and the list setup run there
		// after the background task ends.
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if (msg.obj != null && mAccountList != null) {
					if (mAccountList.size() > 0) {
						// The U+ account goes in second place: [A, B] becomes [A, U, B]. On an
						// empty list it becomes the only entry.
						mAccountList.add(1, (AccountManager.AccountInfo) msg.obj);
					} else {
						mAccountList.add((AccountManager.AccountInfo) msg.obj);
					}
				}
				// Runs for every message, including ones with no account, so the list is built
				// whichever path the task takes.
				initListView(mAccountList);
			}
		};
	
		Runnable task = new Runnable() {
			
			@Override
			public void run() {
				Message msg = handler.obtainMessage();
				// With no U+ login or an empty U+ token, an empty message is sent and only stored
				// accounts are shown.
				if (OppoLogoActivity.mIsUcLogin  && !TextUtils.isEmpty(mAccountManager.getCurrentUcToken())) {
					String ucToken = mAccountManager.getCurrentUcToken();
					String ucAccountName = UcAccountHelper.getUserName(mContext);
					//检查是否重复
					boolean isDuplicate = cehckDuplicate(ucAccountName, msg);
					if (isDuplicate) {//如果重复，消息已在检查时发出
						return;
					}
					try {
						// Turns the U+ token into an access token, then fetches the user info with
						// it; a NearMeException sends an empty message instead.
						String result = AccountAgent.getInstance().updateToken(mContext, ucToken);
						AccessToken accessToken = new AccessToken(result);
						String userInfoStr = AccountAgent.getInstance().getGCUserInfo(mContext, accessToken);
						try {
							AccountManager.AccountInfo accountInfo = new AccountManager.AccountInfo(userInfoStr);
							// The token key and secret come from the access token, not from the
							// user info string.
							accountInfo.setTokenKey(accessToken.getToken());
							accountInfo.setTokenSecret(accessToken.getSecret());
							msg.obj = accountInfo;
							msg.sendToTarget();
						} catch (Exception e) {
							e.printStackTrace();
							msg.sendToTarget();
						}
					} catch (NearMeException e) {
						e.printStackTrace();
						msg.sendToTarget();
					}
				} else {
					msg.sendToTarget();
				}
			}
		};
		
		GCInternal.getInstance().getExecutorService().execute(task);
	}
	
	/**
	 * 检查当前是U+登录时，账号是否有重复。
	 * @param ucName
	 * @param msg
	 */
	private boolean cehckDuplicate(String ucName, Message msg) {
		// Matches usernames ignoring case. A match at index 2 or later in a list of more than two
		// entries moves to index 1, so [A, B, C, U] becomes [A, U, B, C]. In every match an empty
		// message is sent, so the handler adds nothing and just shows the list.
		if (mAccountList != null && mAccountList.size() > 0) {
			for (AccountManager.AccountInfo accountInfo : mAccountList) {
				if (accountInfo.getUsername().equalsIgnoreCase(ucName)) {
					if (mAccountList.size() > 2) {
						if ((mAccountList.indexOf(accountInfo)!= 1) && (mAccountList.indexOf(accountInfo)!= 0)) {
							mAccountList.remove(accountInfo);
							mAccountList.add(1, accountInfo);
						}
					}
					msg.sendToTarget();
					return true;
				}
			}
		}
		return false;
	}

	public void setSwitchCB(SwitchAccountCB cb) {
		mSwitchCB = cb;
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Runs after the default back handling has closed the dialog.
		mSwitchCB.onBack();
	}
}

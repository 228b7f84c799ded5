/*
 * Shows a non-cancelable banner at the top of the screen that greets the auto-logged-in player
 * and, when a role is known, shows its role name, with a switch button that reports through
 * SwitchCB. The constructor parses the user JSON into an account and loads that account's role
 * list. onCreate then sets up the window and fills the views from those fields.
 */
package com.nearme.gamecenter.open.core.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.nearme.gamecenter.open.core.account.AccountHelper;
import com.nearme.gamecenter.open.core.account.RoleInfo;
import com.nearme.gamecenter.open.core.account.RoleInfoHelper;
import com.nearme.gamecenter.open.core.framework.AccountManager;
import com.nearme.gamecenter.open.core.framework.GCInternal;
import com.nearme.gamecenter.open.core.util.GetResource;

import java.util.List;

public class AutoLoginDialog extends BaseDialog {
	public interface SwitchCB {
		void onSwich();
	}

	private SwitchCB mSwitchCB;

	private TextView mUserNameTV;
	private TextView mGameIdTV;
	private TextView switcher;
	private AccountManager.AccountInfo mAccountInfo;
	private List<RoleInfo> mRoleInfoList;
	/**
	 * Taken from the same GCInternal source as the inherited mAccountManager field, which it
	 * hides.
	 */
	private com.nearme.gamecenter.open.core.account.AccountManager mAccountManager = GCInternal.getInstance()
			.getAccountManager();

	public AutoLoginDialog(Context context, int theme, String jsonStrUserInfo) {
		super(context, GetResource.getStyleResource("nmgc_auto_login_dialog_center"));
		// On a parse failure mAccountInfo stays null; the name then shows empty, and
		// getGameIdToShow dereferences it when a role is stored locally.
		try {
			mAccountInfo = new AccountManager.AccountInfo(jsonStrUserInfo);
			// Uses the same JSON string; if the account parse throws first, this call is skipped
			// and the role list stays null.
			mRoleInfoList = mAccountManager
					.getGameRoleInfoListAndSet2Curr(jsonStrUserInfo);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setCancelable(false);
		setCanceledOnTouchOutside(false);
		
		Window win = getWindow();
		// A fresh LayoutParams replaces the window attributes, placing the dialog at the top
		// center.
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		lp.gravity = Gravity.TOP | Gravity.CENTER;
		win.setAttributes(lp);
		
		setContentView(GetResource.getLayoutResource("dialog_auto_login"));

		findView();
		initData();
	}

	private void findView() {
		mUserNameTV = (TextView) findViewById(GetResource.getIdResource("dialog_auto_login_user"));
		mGameIdTV = (TextView) findViewById(GetResource.getIdResource("dialog_auto_login_gameid"));
		switcher = (TextView) findViewById(GetResource.getIdResource("switch_btn"));
	}
	
	private void initData() {
		mUserNameTV.setText(mContext.getString(GetResource.getStringResource("nmgc_dear_player"),
				AccountHelper.getNameToShow(mAccountInfo)));
		RoleInfo role = getGameIdToShow();
		if (role != null) {
			mGameIdTV.setText(mContext.getString(
					GetResource.getStringResource("nmgc_game_id"), role.getRoleName()));
		} else {
			// When there is no role to show, the game ID line is hidden rather than left blank.
			mGameIdTV.setVisibility(View.GONE);
		}
		switcher.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The callback runs before dismiss and must already be set through setSwitchCB.
				mSwitchCB.onSwich();
				dismiss();
			}
		});
	}

	public void setSwitchCB(SwitchCB cb) {
		mSwitchCB = cb;
	}

	/**
	 * 获得展示用的角色，优先选择本地中存储的最近登录且属于当前账号的角色
	 */
	private RoleInfo getGameIdToShow() {
		// A local role whose ssoid is "ABC" matches a uid of "abc", since case is ignored, and
		// wins; otherwise the first role in the account's list is used, and a null or empty list
		// shows none.
		RoleInfo lastRole = RoleInfoHelper.getLocalRoleInfo();
		if (lastRole != null
				&& lastRole.getSsoid().equalsIgnoreCase(
						mAccountInfo.getUid())) {
			return lastRole;
		} else {
			if (mRoleInfoList != null && mRoleInfoList.size() > 0) {
				return mRoleInfoList.get(0);
			}
		}
		return null;
	}
}

/*
 * Shows the saved account that is about to log in, with its name and whether it is a visitor or a
 * normal account. A switch button calls SwitchCB.onSwich and then dismisses the dialog. The dialog
 * cannot be cancelled, so switching is the only way out shown here. setSwitchCB must be called
 * before the user can tap, because the click handler uses the callback without a null check.
 */
package com.nearme.gamecenter.open.core.view;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.nearme.gamecenter.open.core.dialog.BaseDialog;
import com.nearme.gamecenter.open.core.framework.AccountManager;
import com.nearme.gamecenter.open.core.util.GetResource;

public class AutoLoginDialog extends BaseDialog {
	private TextView username;
	private TextView accountType;
	private TextView switcher;

	private SwitchCB mSwitchCB;

	private AccountManager.AccountInfo user;

	/**
	 * Only takes effect if called before onCreate, because initData reads user once when the
	 * dialog is built.
	 */
	public void setUser(AccountManager.AccountInfo user) {
		this.user = user;
	}

	public AutoLoginDialog(Context context, int theme, AccountManager.AccountInfo user) {
		// The theme argument is ignored; the style is always nmgc_auto_login_dialog_center.
		super(context, GetResource.getStyleResource("nmgc_auto_login_dialog_center"));
		this.user = user;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setCancelable(false);
		setCanceledOnTouchOutside(false);
		setContentView(GetResource.getLayoutResource("dialog_auto_login"));
		// findView must run before initData, which writes into the views it looks up.
		findView();
		initData();
	}

	private void findView() {
		username = (TextView) findViewById(GetResource
				.getIdResource("dialog_auto_login_user"));
		accountType = (TextView) findViewById(GetResource
				.getIdResource("dialog_auto_login_accountType"));
		switcher = (TextView) findViewById(GetResource
				.getIdResource("switch_btn"));
	}

	private void initData() {
		// With a null user the name and type keep their layout defaults, but the switch listener
		// is still installed.
		if (user != null) {
			username.setText(user.getUsername());
			boolean isVisitor = user.isVisitor();
			if (isVisitor) {
				accountType.setText(GetResource
						.getStringResource("nmgc_account_type_visitor"));
			}else{
				accountType.setText(GetResource
						.getStringResource("nmgc_account_type_normal"));
			}
		}
		switcher.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The callback runs before dismiss, so the caller can react while the dialog is
				// still showing.
				mSwitchCB.onSwich();
				dismiss();
			}
		});
	}

	public void setSwitchCB(SwitchCB mSwitchCB) {
		this.mSwitchCB = mSwitchCB;
	}

	public interface SwitchCB {
		void onSwich();
	}
}

/*
 * Shows a non-cancelable notice that the account already exists, closed only by tapping the
 * nmgc_already_known view.
 */
package com.nearme.gamecenter.open.core.view;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.nearme.gamecenter.open.core.dialog.BaseDialog;
import com.nearme.gamecenter.open.core.util.GetResource;

/**
 * 账号已经存在的提示框
 * 
 * 
 * 
 */
public class AccountExistAlertDialog extends BaseDialog {
	private TextView mGetItTv;
	private SelectCB mSelectCB;

	public AccountExistAlertDialog(Context context, int theme) {
		super(context, theme);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Back presses and outside touches cannot close the notice, so the "already known" view is
		// the only way to dismiss it.
		setCancelable(false);
		setCanceledOnTouchOutside(false);
		setContentView(GetResource.getLayoutResource("dialog_account_exist"));

		mGetItTv = (TextView) findViewById(GetResource
				.getIdResource("nmgc_already_known"));

		mGetItTv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}

	public void setSelectCB(SelectCB mSelectCB) {
		this.mSelectCB = mSelectCB;
	}

	public interface SelectCB {
		void onSelected();
	}
}

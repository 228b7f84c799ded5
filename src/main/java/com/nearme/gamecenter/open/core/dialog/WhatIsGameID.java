/*
 * Shows a static explanation layout whose back text view closes the dialog.
 */
package com.nearme.gamecenter.open.core.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.nearme.gamecenter.open.core.util.GetResource;

public class WhatIsGameID extends BaseDialog{

	private TextView mBack;
	
	public WhatIsGameID(Context context, int theme) {
		super(context, GetResource.getStyleResource("nmgc_auto_login_dialog_center"));
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Unlike the upgrade dialogs, this one stays cancelable by back (BaseDialog blocks outside touch).
		setContentView(GetResource.getLayoutResource("nmgc_what_is_game_id"));
		mBack = (TextView) findViewById(GetResource.getIdResource("nmgc_back"));
		mBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}
}

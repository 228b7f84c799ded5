/*
 * Shows a dialog that asks whether to upgrade. "not_to_upgrade" only closes it, while
 * "want_upgrade" closes it and opens TrueVisitorUpgradeDiaLocal. No handler or result is involved.
 */
package com.nearme.gamecenter.open.core.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.nearme.gamecenter.open.core.util.GetResource;

public class VisitorUpgradeHintDia extends BaseDialog{

	public VisitorUpgradeHintDia(Context context, int theme) {
		super(context, GetResource.getStyleResource("nmgc_auto_login_dialog_center"));
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(GetResource.getLayoutResource("nmgc_visitor_upgrade_hint_dia_layout"));
		// Both buttons share one listener, which tells them apart by view id.
		findViewById(GetResource.getIdResource("not_to_upgrade")).setOnClickListener(OCL);
		findViewById(GetResource.getIdResource("want_upgrade")).setOnClickListener(OCL);
	}
	
	private View.OnClickListener OCL = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			//不升级
			if(v.getId() == GetResource.getIdResource("not_to_upgrade")) { 
				dismiss();
			}
			//升级
			if(v.getId() == GetResource.getIdResource("want_upgrade")){  
				dismiss();
				TrueVisitorUpgradeDiaLocal dia = new TrueVisitorUpgradeDiaLocal(mContext,0);
				dia.show();
			}
		}
	};
}

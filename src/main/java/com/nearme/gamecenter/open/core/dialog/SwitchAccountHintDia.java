/*
 * Tells the player that the account is switched in a separate settings page. Confirming opens that
 * page through UcAccountHelper unless PkgUtil.isToUsePluginUC is set, and it raises
 * ShowSwitchRoleDialog.isSwitcherClickedOnUcLogin first. Pressing back instead reopens
 * AccountListDia with the same SwitchAccountCB, which returns the player to the account list.
 */
package com.nearme.gamecenter.open.core.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.nearme.gamecenter.open.core.account.UcAccountHelper;
import com.nearme.gamecenter.open.core.util.GetResource;
import com.nearme.gamecenter.open.core.util.PkgUtil;

public class SwitchAccountHintDia extends BaseDialog {
  private TextView mTitle;
  private TextView mGetIt;
  private TextView mHintContent;

  private AccountListDia.SwitchAccountCB mSwitchCB;

  public SwitchAccountHintDia(Context context, AccountListDia.SwitchAccountCB switchCB) {
    super(context, GetResource.getStyleResource("nmgc_auto_login_dialog_center"));

    mSwitchCB = switchCB;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setCancelable(true);
    setCanceledOnTouchOutside(false);
    // Reuses the upgrade-success layout, so initView overwrites its title, content and button
    // text.
    setContentView(GetResource.getLayoutResource("nmgc_visitor_upgrade_success_dia"));

    initView();
  }

  private void initView() {
    mTitle = (TextView) findViewById(GetResource.getIdResource("nmgc_upgrade_dia_title"));
    mGetIt = (TextView) findViewById(GetResource.getIdResource("nmgc_upgrade_success"));
    mHintContent = (TextView) findViewById(GetResource.getIdResource("nmgc_upgrade_dia_content"));

    mTitle.setText(GetResource.getStringResource("nmgc_switch_account"));
    mHintContent.setText(GetResource.getStringResource("nmgc_jump2uc_setting_hint"));
    mGetIt.setText(GetResource.getStringResource("nmgc_already_known"));

    mGetIt.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        if (!PkgUtil.isToUsePluginUC) {
          // The flag is raised before the page opens, so it is already set when the host screen
          // resumes; in either branch the dialog then closes.
          ShowSwitchRoleDialog.isSwitcherClickedOnUcLogin = true;
          UcAccountHelper.jumpUCSettingPage(mContext);
        }
        dismiss();
      }
    });
  }

  @Override
  public void onBackPressed() {
    // Because the dialog is cancelable, super closes it, and the account list is shown in its
    // place.
    super.onBackPressed();

    AccountListDia accountListDia = new AccountListDia(mContext, 0);
    accountListDia.setSwitchCB(mSwitchCB);
    accountListDia.show();
  }
}

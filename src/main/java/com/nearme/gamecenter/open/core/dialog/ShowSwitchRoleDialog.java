/*
 * Shows a non-cancelable dialog that lists the player's game roles in a spinner and preselects the
 * role stored by RoleInfoHelper when both its ssoid and role id match one in the list. The start
 * button passes the selected role to the SwitchRoleCallback. The add button opens NewRoleDialog,
 * which reports back through mNewRoleHandler; a successful registration is appended to the role
 * list and to the name list behind the spinner. The switcher opens AccountListDia with the stored
 * SwitchAccountCB and closes this dialog. Call setSwitchRoleCallback before the player can press
 * start, because start calls the callback without a null check.
 */
package com.nearme.gamecenter.open.core.dialog;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.nearme.gamecenter.open.core.account.AccountManager;
import com.nearme.gamecenter.open.core.account.RoleInfo;
import com.nearme.gamecenter.open.core.account.RoleInfoHelper;
import com.nearme.gamecenter.open.core.util.GetResource;
import com.nearme.gamecenter.open.core.util.Util;
import com.nearme.oauth.model.AccessToken;

import java.util.ArrayList;
import java.util.List;

public class ShowSwitchRoleDialog extends BaseDialog {
  private Button mStartGameBtn;
  private ImageView mAddBtn;
  private Spinner mRoleSpinner;
  private TextView mWhatBtn;
  private TextView mTitleTV;

  private RelativeLayout mSwitcher;

  private ArrayAdapter<String> mRoleNameAdapter;
  /**
   * Holds names in the same order as mRoleInfoList, so one spinner position indexes both lists;
   * the adapter reads this list, so every addition needs notifyDataSetChanged.
   */
  private ArrayList<String> mRoleNameList = new ArrayList<String>();

  /**
   * Holds the caller's own list reference, and new roles are added to it in place, so the caller
   * must pass a list that allows add.
   */
  private List<RoleInfo> mRoleInfoList;
  /**
   * Stays null until the spinner reports a selection or a new role is registered; while it is
   * null, the start button does nothing.
   */
  private RoleInfo mSelectedRoleInfo;

  private SwitchRoleCallback mSwitchCallback;

  private AccountListDia.SwitchAccountCB mSwitchAccountCB;

  /**
   * These are the Message.what codes read by mNewRoleHandler; any value other than
   * REG_NEW_ROLE_SUCCESS is handled as a failure.
   */
  public static int REG_NEW_ROLE_SUCCESS = 0;
  public static int REG_NEW_ROLE_FAILED = 1;

  private AccessToken mAccessToken;

  private AccountManager mAccountManager;
  /**
   * The theme argument is not used; the centered style resource is always applied. The name list
   * is built before init so the adapter starts with every name, and initSelectedRole runs after
   * init because it needs mRoleSpinner.
   */
  public ShowSwitchRoleDialog(Context context, int theme, List<RoleInfo> roleInfoList,
      AccessToken accessToken, AccountManager accountManager){
    super(context, GetResource.getStyleResource("nmgc_auto_login_dialog_center"));
    setCancelable(false);
    setCanceledOnTouchOutside(false);
    setContentView(GetResource.getLayoutResource("nmgc_switch_role_dialog"));

    mRoleInfoList = roleInfoList;
    createRoleNameList(roleInfoList);

    mAccessToken = accessToken;

    mAccountManager = accountManager;

    init();

    initSelectedRole(roleInfoList);
  }

  /**
   * A null or empty input leaves the name list empty; each role adds its name once, and duplicate
   * names are kept.
   */
  private void createRoleNameList(List<RoleInfo> roleInfoList) {
    if (roleInfoList!=null && roleInfoList.size()>0){
      for (RoleInfo info : roleInfoList){
        mRoleNameList.add(info.getRoleName());
      }
    }
  }

  /**
   * Compares ssoid and role id without regard to case and selects the first match, for example
   * setSelection(2) when the stored role is the third entry; with no match the spinner keeps its
   * default position.
   */
  private void initSelectedRole(List<RoleInfo> roleInfoList) {
    RoleInfo lastRole = RoleInfoHelper.getLocalRoleInfo();
    if (lastRole!=null && roleInfoList!=null && roleInfoList.size()>0){
      for (int i=0;i<roleInfoList.size();i++){
        if (roleInfoList.get(i).getSsoid().equalsIgnoreCase(lastRole.getSsoid())){
          if (roleInfoList.get(i).getRoleid().equalsIgnoreCase(lastRole.getRoleid())){
            mRoleSpinner.setSelection(i);
            return;
          }
        }
      }
    }
  }

  private void init() {
    mRoleSpinner = (Spinner) findViewById(GetResource.getIdResource("nmgc_role_spinner"));
    mStartGameBtn = (Button) findViewById(GetResource.getIdResource("nmgc_start_game"));
    mAddBtn = (ImageView) findViewById(GetResource.getIdResource("nmgc_add_new_role"));
    mWhatBtn =
        (TextView) findViewById(GetResource.getIdResource("nmgc_what_is_role"));
    mTitleTV = (TextView) findViewById(
        GetResource.getIdResource("nmgc_upgrade_dia_title"));

    mSwitcher = (RelativeLayout) findViewById(GetResource.getIdResource("nmgc_switch_account"));

    mStartGameBtn.setOnClickListener(OCL);
    mAddBtn.setOnClickListener(OCL);
    mWhatBtn.setOnClickListener(OCL);
    mSwitcher.setOnClickListener(OCL);

    // When this Util check holds, the title is replaced and the switcher is hidden, so the
    // AccountListDia branch in OCL cannot be reached.
    if (Util.isOnePlus()){
      mTitleTV.setText(GetResource.getStringResource("nmgc_game_center"));
      mSwitcher.setVisibility(View.GONE);
    }

    mRoleNameAdapter = new ArrayAdapter<String>(mContext,
        android.R.layout.simple_spinner_item, mRoleNameList);
    mRoleNameAdapter.setDropDownViewResource(
        GetResource.getLayoutResource("nmgc_spinner_dropdown_item"));
    mRoleSpinner.setAdapter(mRoleNameAdapter);

    mRoleSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> adapterView, View view,
          int pos, long id) {
        // The position maps directly into mRoleInfoList because it shares its order with
        // mRoleNameList.
        mSelectedRoleInfo = mRoleInfoList.get(pos);
      }

      @Override
      public void onNothingSelected(AdapterView<?> adapterView) {

      }
    });
  }

  /**
   * One listener serves four views and compares view ids in separate ifs rather than a switch, so
   * each branch is tested on every click.
   */
  View.OnClickListener OCL = new View.OnClickListener() {
    @Override
    public void onClick(View view) {
      int id = view.getId();
      if (id == mAddBtn.getId()){
        // The new role is registered under the gcuid of the first existing role, so this branch
        // reads index 0 of mRoleInfoList.
        String gcuid = mRoleInfoList.get(0).getGcuid();

        newRoleDia = new NewRoleDialog(mContext, 0, mAccessToken, mNewRoleHandler, gcuid);
        newRoleDia.show();
      }

      if (id == mStartGameBtn.getId()) {
        if (mSelectedRoleInfo != null) {
          // The dialog closes before the callback runs, so the callback's work starts with this
          // dialog already gone.
          dismiss();
          mSwitchCallback.startGame(mSelectedRoleInfo);
        }
      }

      if (id == mWhatBtn.getId()){
        WhatIsGameID whatDia = new WhatIsGameID(mContext, 0);
        whatDia.show();
      }

      if (id == mSwitcher.getId()){
        AccountListDia accountListDia = new AccountListDia(mContext, 0);
        accountListDia.setSwitchCB(mSwitchAccountCB);
        accountListDia.show();

        dismiss();
      }
    }
  };

  private NewRoleDialog newRoleDia;

  /**
   * Handler() binds to the Looper of the thread that builds the dialog; NewRoleDialog is given
   * this handler and delivers its result here.
   */
  private Handler mNewRoleHandler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      super.handleMessage(msg);
      Bundle b = msg.getData();

      if (msg.what == REG_NEW_ROLE_SUCCESS){
        String roleId = b.getString("roleId");
        String gcUid = b.getString("gcUid");
        String ssoid = b.getString("ssoid");
        String gameSysId = b.getString("gameSysId");
        String roleName = b.getString("userFileName");

        RoleInfo roleInfo = new RoleInfo(gameSysId, ssoid, gcUid, roleId, roleName);
        // Both lists grow together, which keeps indices aligned. The updated list goes to
        // AccountManager, the adapter is refreshed, and the spinner then moves to the last index;
        // with two existing roles, the new one lands at index 2.
        mRoleInfoList.add(roleInfo);
        mRoleNameList.add(roleName);
        mAccountManager.setCurrentRoleInfoList(mRoleInfoList);
        mRoleNameAdapter.notifyDataSetChanged();
        mSelectedRoleInfo = roleInfo;
        mRoleSpinner.setSelection(mRoleInfoList.size()-1);

        // NewRoleDialog is closed only on success; on failure it stays open and a toast shows the
        // message and code joined by "#".
        newRoleDia.dismiss();
      }else{
        String rltCode = b.getString("rltCode");
        String rltMsg = b.getString("rltMsg");

        Toast.makeText(mContext,
            rltMsg+"#"+rltCode, Toast.LENGTH_LONG).show();
      }
    }
  };

  /**
   * Static flag shared across dialogs, set when the player chooses to switch account;
   * OppoLogoActivity clears it on resume and asks the user center for a token again.
   */
  public static boolean isSwitcherClickedOnUcLogin = false;

  public void setSwitchRoleCallback(SwitchRoleCallback switchRoleCallback) {
    mSwitchCallback = switchRoleCallback;
  }

  public void setSwitchAccountCB(AccountListDia.SwitchAccountCB switchAccountCB) {
    mSwitchAccountCB = switchAccountCB;
  }

  public interface SwitchRoleCallback{
    void startGame(RoleInfo info);
  }
}

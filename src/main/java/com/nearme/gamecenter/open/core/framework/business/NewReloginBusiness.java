package com.nearme.gamecenter.open.core.framework.business;

import android.app.Activity;

import com.nearme.gamecenter.open.api.ApiCallback;
import com.nearme.gamecenter.open.core.account.AccountManager;
import com.nearme.gamecenter.open.core.dialog.AccountListDia;
import com.nearme.gamecenter.open.core.dialog.ShowSwitchRoleDialog;
import com.nearme.gamecenter.open.core.framework.ApiBusiness;
import com.nearme.gamecenter.open.core.framework.ApiManager;
import com.nearme.gamecenter.open.core.framework.GCContext;
import com.nearme.gamecenter.open.core.util.GetResource;
import com.nearme.gamecenter.open.core.util.NetUtil;
import com.nearme.oauth.model.AccessToken;

/**
 * Role choice for a token the login already holds: shows ShowSwitchRoleDialog with the roles of
 * userInfo and hands the chosen role, or the switch to another account, to the callbacks set here.
 * The caller then logs in with that choice and reports the login's own result.
 */
public class NewReloginBusiness extends ApiBusiness {

    private AccessToken mAccessToken;
    private String mUserInfo;
    private ShowSwitchRoleDialog.SwitchRoleCallback mSwitchRoleCB;
    private AccountListDia.SwitchAccountCB mSwitchAccountCB;

    public NewReloginBusiness(ApiCallback callback, ApiManager manager, Activity activity,
            AccessToken accessToken, String userInfo) {
        super(callback, manager, activity);
        mAccessToken = accessToken;
        mUserInfo = userInfo;
    }

    public void setSwitchRoleCB(ShowSwitchRoleDialog.SwitchRoleCallback cb) {
        mSwitchRoleCB = cb;
    }

    public void setSwitchAccountCB(AccountListDia.SwitchAccountCB cb) {
        mSwitchAccountCB = cb;
    }

    @Override
    public void onExcute() {
        // The network check comes first, so no role dialog is built while offline.
        if (!NetUtil.isNetWorkOk(getContext())) {
            onFailure(getContext().getString(GetResource.getStringResource("nmgc_global_networkerror")), 1003);
            return;
        }
        AccountManager accountManager = (AccountManager) getGCContext().getService(GCContext.ACCOUNT_SERVICE);
        ShowSwitchRoleDialog dialog;
        try {
            // Any exception thrown while building the role list from mUserInfo, or the dialog
            // itself, reports 1004 with the exception's message, and no dialog is shown.
            dialog = new ShowSwitchRoleDialog(mActivity, 0,
                    accountManager.getGameRoleInfoListAndSet2Curr(mUserInfo), mAccessToken, accountManager);
        } catch (Exception e) {
            onFailure(e.getMessage(), 1004);
            return;
        }
        // The callbacks are handed over as they stand now, so setSwitchRoleCB and
        // setSwitchAccountCB must be called before onExcute.
        dialog.setSwitchRoleCallback(mSwitchRoleCB);
        dialog.setSwitchAccountCB(mSwitchAccountCB);
        dialog.show();
    }
}

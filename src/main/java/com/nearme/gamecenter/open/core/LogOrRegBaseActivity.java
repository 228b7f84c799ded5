/*
 * Base screen for login and registration that checks typed credentials and drives two modal
 * loading dialogs. Each isValid* check tests for empty input first and then the format, shows a
 * localized toast for the first rule that fails, and returns false, so a caller only needs to stop
 * when it gets false. showLoading/dismissLoading and showLoadingSecond/dismissLoadingSecond each
 * build one dialog per activity on first use and reuse it afterwards, so each show is closed by
 * its own dismiss. Text, style, animation and view ids are all resolved by name through
 * GetResource.
 */
package com.nearme.gamecenter.open.core;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.nearme.gamecenter.open.core.util.GetResource;
import com.nearme.gamecenter.open.core.util.Util;
import com.nearme.gamecenter.open.core.dialog.LoadingDialog;
import com.nearme.gamecenter.open.core.view.LoadingDialogSecond;

/**
 * 提炼一个基类，用于处理登录注册相关的逻辑
 */
public class LogOrRegBaseActivity extends BaseActivity {
    /**
     * Created on the first showLoading call and kept for the activity's lifetime; while it is
     * null, dismissLoading has nothing to close.
     */
    private LoadingDialog mLoadingDialog;
    /**
     * Created on the first showLoadingSecond call and reused after that; dismissLoadingSecond does
     * nothing while it is null.
     */
    private LoadingDialogSecond mLoadingDialogSecond;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    /**
     * 检验密码是否合法。不合法则会Toast提示用户。
     *
     * @param psw
     * @return
     */
    protected boolean isValidPwd(CharSequence psw) {
        // TextUtils.isEmpty treats both null and a zero-length sequence as empty, so a null
        // password gets the not-null toast instead of reaching toString below.
        if (TextUtils.isEmpty(psw)) {
            Util.makeToast(getString(GetResource
                    .getStringResource("nmgc_register_pwd_not_null")), this);
            return false;
        } else if (!Util.inputValidPassword(psw.toString())) {
            Util.makeToast(
                    getString(GetResource
                            .getStringResource("nmgc_register_pwd_error")),
                    this);
            return false;
        }
        return true;
    }

    /**
     * 检验手机号格式是否合法。不合法则会Toast提示用户。
     *
     * @param phoneNumber
     * @return
     */
    protected boolean isValidPhoneNum(CharSequence phoneNumber) {

        // Same order as the password check: emptiness first, then the format test in
        // Util.isValidPhoneNumber, with a different toast for each.
        if (TextUtils.isEmpty(phoneNumber)) {
            Util.makeToast(
                    getString(GetResource
                            .getStringResource("nmgc_reg_empty_phone_number")),
                    this);
            return false;

        } else if (!Util.isValidPhoneNumber(phoneNumber)) {
            Util.makeToast(
                    getString(GetResource
                            .getStringResource("nmgc_reg_error_phone_number")),
                    this);
            return false;

        }
        return true;
    }


    /**
     * 检验IMEI是否可用（IMEI不为0则可用）。
     *
     * @return
     */
    protected boolean checkImei() {
        String imei = Util.getPhoneImei(this);
        // A device id of "0", in any case, counts as unusable. Unlike the other checks, no toast
        // is shown here; callers such as visitor login show their own message.
        if (imei.equalsIgnoreCase("0")) {
            return false;
        }
        return true;
    }

    /**
     * 检验用户名格式是否合法。不合法则会Toast提示用户。
     *
     * @param name
     * @return
     */
    protected boolean isValidUserName(CharSequence name) {
        if (TextUtils.isEmpty(name)) {
            Util.makeToast(
                    getString(GetResource
                            .getStringResource("nmgc_register_name_not_null")),
                    this);
            return false;
        } else if (!Util.inputValidUserName(name.toString())) {
            Util.makeToast(
                    getString(GetResource
                            .getStringResource("nmgc_register_name_error")),
                    this);
            return false;
        } else if (Util.isAllNumber(name.toString())) {
            // Checked last, so an empty or badly formed name gets those messages first. A purely
            // numeric name that passes the format rule is still refused here.
            Util.makeToast(
                    getString(GetResource
                            .getStringResource("nmgc_register_username_not_all_number")),
                    this);
            return false;
        }
        return true;
    }

    protected void showLoading(String content) {
        if (mLoadingDialog == null) {
            // The text goes into the constructor only when the dialog is first created. Later
            // calls change the label by hand in the else branch.
            mLoadingDialog = new LoadingDialog(this,
                    GetResource.getStyleResource("nmgc_loading_dialog"),
                    content);
            // Not cancelable, so back or outside touches cannot hide it; only dismissLoading
            // closes it.
            mLoadingDialog.setCancelable(false);
            // Any exception from showing or animating is swallowed, so the caller's flow continues
            // even if no dialog appears.
            try {
                mLoadingDialog.show();
                // The rotation restarts on every show. Any animation still attached to the spinner
                // is cancelled before the new one starts, so two rotations never stack.
                Animation animation = AnimationUtils.loadAnimation(this,
                        GetResource.getAnimResource("nmgc_rotate_ani"));
                if (mLoadingDialog.mLoadingOuter != null) {
                    if (mLoadingDialog.mLoadingOuter.getAnimation() != null) {
                        mLoadingDialog.mLoadingOuter.getAnimation().cancel();
                    }
                    mLoadingDialog.mLoadingOuter.startAnimation(animation);
                }
            } catch (Exception e) {
            }
        } else {
            try {
                mLoadingDialog.show();
                Animation animation = AnimationUtils
                        .loadAnimation(
                                this,
                                GetResource
                                        .getAnimResource("nmgc_rotate_ani"));
                if (mLoadingDialog.mLoadingOuter != null) {
                    if (mLoadingDialog.mLoadingOuter.getAnimation() != null) {
                        mLoadingDialog.mLoadingOuter.getAnimation().cancel();
                    }
                    mLoadingDialog.mLoadingOuter
                            .startAnimation(animation);
                }

                // A reused dialog keeps its old text, so the label is looked up by its resource
                // name and overwritten with the new content.
                TextView loadingText = (TextView) mLoadingDialog
                        .findViewById(GetResource
                                .getIdResource("nmgc_loading_txt"));

                loadingText.setText(content);
            } catch (Exception e) {
            }
        }
    }

    protected void dismissLoading() {
        if (mLoadingDialog != null) {
            try {
                if (mLoadingDialog.mLoadingOuter != null
                        && mLoadingDialog.mLoadingOuter.getAnimation() != null) {
                    // The spinner animation is cancelled before the dismiss so it does not keep
                    // running on the hidden dialog. The dialog object is kept for the next show.
                    mLoadingDialog.mLoadingOuter.getAnimation().cancel();
                }
                mLoadingDialog.dismiss();
            } catch (Exception e) {

            }
        }
    }

    protected void showLoadingSecond(String content) {
        if (mLoadingDialogSecond == null) {
            // Unlike the first dialog, no style or spinner animation is set up here; only the text
            // is passed in.
            mLoadingDialogSecond = new LoadingDialogSecond(this, content);
            mLoadingDialogSecond.setCancelable(false);
            try {
                mLoadingDialogSecond.show();
            } catch (Exception e) {
            }
        } else {
            try {
                mLoadingDialogSecond.show();

                // As with the first dialog, reuse needs the label rewritten because the
                // constructor text is from the first call.
                TextView loadingText = (TextView) mLoadingDialogSecond
                        .findViewById(GetResource
                                .getIdResource("nmgc_loading_txt"));

                loadingText.setText(content);
            } catch (Exception e) {
            }
        }
    }

    protected void dismissLoadingSecond() {
        if (mLoadingDialogSecond != null) {
            try {
                mLoadingDialogSecond.dismiss();
            } catch (Exception e) {

            }
        }
    }
}

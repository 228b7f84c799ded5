/*
 * Shows and hides one non-cancelable loading dialog, keeping the most recently created dialog in a
 * field. Each show call builds a new dialog, with a default string resource or the given text,
 * unless the current one is still visible. Dismiss acts only on that stored dialog. Exceptions
 * thrown while showing or dismissing are swallowed.
 */
package com.nearme.gamecenter.open.core.framework;

import com.nearme.gamecenter.open.core.util.GetResource;
import com.nearme.gamecenter.open.core.dialog.LoadingDialog;

public class ViewManager extends GCContextWrapper {
    /**
     * Replaced on every show call that gets past the visibility check. The show methods read it to
     * avoid stacking a second visible dialog, and dismiss acts only on it.
     */
    private LoadingDialog mCurCommonLoadingDialog;

    public ViewManager(GCContext mGContext) {
        super(mGContext);
    }

    private LoadingDialog getCommonLoadingDialog() {
        // The default label comes from a named string resource. This overload builds on the
        // Android context from the game center context, while the text overload uses getContext().
        mCurCommonLoadingDialog = new LoadingDialog(getGCContext().getAndroidContext(),
                getContext().getString(GetResource
                        .getStringResource("nmgc_global_handing")));
        mCurCommonLoadingDialog.setCancelable(false);
        return mCurCommonLoadingDialog;
    }

    private LoadingDialog getCommonLoadingDialog(String content) {
        mCurCommonLoadingDialog = new LoadingDialog(getContext(), content);
        mCurCommonLoadingDialog.setCancelable(false);
        return mCurCommonLoadingDialog;
    }

    public void showCommonLoading() {
        // Returns early while the current dialog is showing, so repeated calls keep one dialog on
        // screen instead of creating another.
        if (mCurCommonLoadingDialog != null && mCurCommonLoadingDialog.isShowing()) {
            return;
        }
        try {
            getCommonLoadingDialog().show();
        } catch (Exception e) {
        }
    }

    public void showCommonLoading(String content) {
        if (mCurCommonLoadingDialog != null && mCurCommonLoadingDialog.isShowing()) {
            return;
        }
        try {
            getCommonLoadingDialog(content).show();
        } catch (Exception e) {
        }
    }

    public void dismissCommonLoading() {
        if (mCurCommonLoadingDialog != null) {
            try {
                mCurCommonLoadingDialog.dismiss();
            } catch (Exception e) {
            }
        }
    }
}

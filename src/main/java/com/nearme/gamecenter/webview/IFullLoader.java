/*
 * Contract for a loading overlay that NMWebViewClient moves between loading, error-hint and
 * dismissed states as pages load.
 */
package com.nearme.gamecenter.webview;

import android.view.View;

public interface IFullLoader {

    void setLoadingFloat(boolean isFloat);
    void setLoadingRootBGEnable(boolean isEnable);
    void showLoading();
    void showErrorHint();
    void showErrorHint(String content);
    void setErrorHintOnClickListener(View.OnClickListener OCL);
    void dismiss();
}

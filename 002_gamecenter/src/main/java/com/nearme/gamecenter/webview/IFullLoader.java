package com.nearme.gamecenter.webview;

public interface IFullLoader {

    void setLoadingFloat(boolean isFloat);
    void setLoadingRootBGEnable(boolean isEnable);
    void showLoading();
    void showErrorHint();
    void dismiss();
}

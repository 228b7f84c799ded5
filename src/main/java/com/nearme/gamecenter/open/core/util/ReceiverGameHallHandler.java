package com.nearme.gamecenter.open.core.util;

import android.os.Handler;
import android.os.Message;

import com.nearme.gamecenter.open.api.ApiCallback;

public class ReceiverGameHallHandler extends Handler {
    private ApiCallback ForWardSdkHandler = null;

    public ReceiverGameHallHandler(ApiCallback forWardHandler) {
        this.ForWardSdkHandler = forWardHandler;
    };

    public void handleMessage(Message msg) {
    }
}

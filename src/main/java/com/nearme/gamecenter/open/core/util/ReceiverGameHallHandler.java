/*
 * Handler subclass that keeps the ApiCallback passed to its constructor; its handleMessage body is
 * empty, so messages sent to it cause no action.
 */
package com.nearme.gamecenter.open.core.util;

import android.os.Handler;
import android.os.Message;

import com.nearme.gamecenter.open.api.ApiCallback;

public class ReceiverGameHallHandler extends Handler {
    private ApiCallback mForwardCallback = null;

    public ReceiverGameHallHandler(ApiCallback forwardCallback) {
        this.mForwardCallback = forwardCallback;
    };

    public void handleMessage(Message msg) {
    }
}

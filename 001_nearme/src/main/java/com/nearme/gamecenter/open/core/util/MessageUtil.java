/*
 * Turns results into Handler messages and callback calls. The send methods post a Message whose
 * what is 1 for success or 0 for failure, with a Bundle as its data, and getCommonHandler builds
 * the Handler that turns those two values back into CommonHDCallback calls. The ApiCallback
 * helpers report a result code together with the text Util.getStringByCode gives for it.
 */
package com.nearme.gamecenter.open.core.util;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.nearme.gamecenter.open.api.ApiCallback;
import com.nearme.gamecenter.open.api.GameCenterSDK;

public class MessageUtil {
    public static void sendOkToHandler(Handler handler) {
        Bundle b = new Bundle();
        // obtainMessage ties the message to this handler, so sendToTarget delivers it on the
        // handler's own thread.
        Message m = handler.obtainMessage();
        m.setData(b);
        m.what = 1;
        m.sendToTarget();
    }

    public static void sendOkToHandler(Handler handler, Bundle b) {
        Message m = handler.obtainMessage();
        m.setData(b);
        m.what = 1;
        m.sendToTarget();
    }

    public static void sendFailToHandler(Handler handler) {
        Bundle b = new Bundle();
        Message m = handler.obtainMessage();
        m.setData(b);
        m.what = 0;
        m.sendToTarget();
    }

    public static void sendFailToHandler(Handler handler, Bundle b) {
        Message m = handler.obtainMessage();
        m.setData(b);
        m.what = 0;
        m.sendToTarget();
    }

    public static void sendOkCodeToCallback(ApiCallback callback, int code) {
        // Codes that getStringByCode does not list reach the callback with an empty message.
        callback.onSuccess(Util.getStringByCode(code), code);
    }

    public static void sendFailCodeToCallback(ApiCallback callback, int code) {
        callback.onFailure(Util.getStringByCode(code), code);
    }

    public abstract interface CommonHDCallback {
        public void onSuccess(Bundle msg);

        public void onFailure(Bundle msg);
    }

    public static Handler getCommonHandler(final CommonHDCallback callback) {
        // The no-argument Handler binds to the Looper of the thread that calls getCommonHandler,
        // so call it from a thread that has one, such as the main thread; what values other than 0
        // and 1 are ignored.
        return (new Handler() {
            public void dispatchMessage(Message msg) {
                int type = msg.what;
                Bundle b = msg.getData();
                switch (type) {
                    case 0:
                        callback.onFailure(b);
                        if (GameCenterSDK.getInstance() != null) {
                            // A failure Bundle is also passed to the SDK instance, when one
                            // exists, after the callback has run.
                            GameCenterSDK.getInstance().checkNeedForceReLogin(b);
                        }
                        break;
                    case 1:
                        callback.onSuccess(b);
                        break;
                }
            }
        });
    }

}

/*
 * Registers a broadcast receiver for the game hall's login response and passes the extras of each
 * broadcast on to a Handler the caller supplies. A caller sets the handler with setResultHandler,
 * then calls registerResultReceiver, and calls unregisterResultReceiver when done. The bRegistered
 * flag refuses a second registration and an unregister that has no registration before it. The
 * extras reach the handler as msg.obj of a message whose what is 0, on that handler's thread.
 */
package com.nearme.gamecenter.open.core.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

public class ReceiverManager {
    private GameHallReceiver mResultReceiver = null;
    private Context mContext = null;
    private Handler mResultHandler = null;

    /**
     * True only between a successful registerReceiver call and the matching unregister, which
     * keeps Context.unregisterReceiver from being called for a receiver it does not hold.
     */
    private boolean bRegistered = false;

    public ReceiverManager(Context context) {
        this.mContext = context;
    }

    public void registerResultReceiver() {

        if (mResultReceiver != null || bRegistered) {
            Logger.error("对大厅的广播已注册，不要重复注册！");
            return;
        }

        this.mResultReceiver = new GameHallReceiver();
        IntentFilter filter = new IntentFilter("com.nearme.gamecenter.open.action.hall_response_sdk_login");
        if (this.mContext == null) {
            Logger.error("in ReceiverManager registerResultReceiver() mContext is null !!");
            return;
        }
        // the game centre app's reply: only a sender that holds this permission is heard
        this.mContext.registerReceiver(mResultReceiver, filter,
                "com.nearme.gamecenter.permission.SDK_LOGIN_RESPONSE", null);
        bRegistered = true;
    }

    public void unregisterResultReceiver() {
        if (this.mContext == null) {
            Logger.error("in ReceiverManager unregisterResultReceiver() mContext is null !!");
            return;
        }

        if (!bRegistered) {
            Logger.error("对大厅的广播还未注册，不能注销！");
            return;
        }

        if (mResultReceiver != null) {
            mContext.unregisterReceiver(mResultReceiver);
        }

        mResultReceiver = null;

        bRegistered = false;
    }
    
    public void setResultHandler(Handler resultHandler) {
        this.mResultHandler = resultHandler;
    }

    private class GameHallReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle data = null;
            try {
                data = intent.getExtras();
                // If no handler has been set, the NullPointerException lands in the catch below,
                // and the broadcast is logged and dropped.
                mResultHandler.sendMessage(Message.obtain(ReceiverManager.this.mResultHandler, 0,
                        data));
            } catch (Exception e) {
                Logger.error("onGameHallReceiver exception, msg:" + e.getMessage());
                e.printStackTrace();
            }
        }
    }
}

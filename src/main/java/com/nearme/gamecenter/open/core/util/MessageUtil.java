/*
 * Links Handlers to callbacks through a fixed message convention. The sendOk and sendFail methods
 * post a message whose what is 1 or 0, carrying a Bundle. getCommonHandler builds a main-looper
 * Handler that turns what 0 into onFailure and what 1 into onSuccess with that Bundle. The two
 * code helpers skip the Handler and call an ApiCallback directly, passing the code and its text
 * from Util.getStringByCode.
 */
package com.nearme.gamecenter.open.core.util;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.nearme.gamecenter.open.api.ApiCallback;

public class MessageUtil {
    /**
     * 
     * 向Handler发送成功信息
     * 
     * @param handler
     */
    public static void sendOkToHandler(Handler handler) {
	final Bundle b = new Bundle();
	final Message m = handler.obtainMessage();
	m.setData(b);
	// what 1 means success; it is matched by case 1 in getCommonHandler.
	m.what = 1;
	m.sendToTarget();

    }

    /**
     * 
     * 向Handler发送成功信息，携带数据
     * 
     * @param handler
     * @param data
     */
    public static void sendOkToHandler(Handler handler, Bundle data) {
	Message m = handler.obtainMessage();
	m.setData(data);
	m.what = 1;
	m.sendToTarget();
    }

    /**
     * 
     * 向Handler发送Fail消息
     * 
     * @param handler
     */
    public static void sendFailToHandler(Handler handler) {
	Bundle b = new Bundle();
	Message m = handler.obtainMessage();
	m.setData(b);
	// what 0 means failure; it is matched by case 0 in getCommonHandler.
	m.what = 0;
	m.sendToTarget();
    }

    /**
     * 
     * 向Handler发送Fail消息，携带数据
     * 
     * @param handler
     * @param data
     */
    public static void sendFailToHandler(Handler handler, Bundle data) {
	Message m = handler.obtainMessage();
	m.setData(data);
	m.what = 0;
	m.sendToTarget();
    }

    /**
     * 
     * 向ApiCallback发送成功消息
     * 
     * @param callback
     * @param code
     */
    public static void sendOkCodeToCallback(ApiCallback callback, int code) {
	// Runs on the caller's thread, not through a Handler, so the callback must be ready for that
	// thread.
	callback.onSuccess(Util.getStringByCode(code), code);
    }

    /**
     * 
     * 向ApiCallback发送失败消息
     * 
     * @param callback
     * @param code
     */
    public static void sendFailCodeToCallback(ApiCallback callback, int code) {
	callback.onFailure(Util.getStringByCode(code), code);
    }

    public interface CommonHDCallback {
	void onSuccess(Bundle data);

	void onFailure(Bundle data);
    }

    /**
     * 
     * 封装一个常用的Handler，负责把Message里的数据取出，以简化开发
     * 
     * @param callback
     */
    public static Handler getCommonHandler(final CommonHDCallback callback) {
	// Bound to the main looper, so the callbacks run on the UI thread whichever thread creates the
	// handler.
	return new Handler(Looper.getMainLooper()) {
	    @Override
	    public void dispatchMessage(Message msg) {
		int type = msg.what;
		Bundle b = msg.getData();
		switch (type) {
		case 0:
		    callback.onFailure(b);
		    break;
		case 1:
		    callback.onSuccess(b);
		    break;
		// Any other what value is ignored and no callback fires.
		default:
		    break;
		}
	    }
	};
    }
}

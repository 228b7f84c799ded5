package com.nearme.gamecenter.open.core.util;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.util.Base64;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import java.io.ByteArrayOutputStream;

/**
 * Floating views over the game's window (the sprite, the ad, the floating page and the welcome
 * bar), the plain loading dialog, the screen and avatar pictures as Base64.
 */
public class ViewUtil {

	/**
	 * Window of a floating ad; location (from the server) places it: 0 top, 1 left, 2 right,
	 * 4 bottom, any other value (3) the middle of the screen.
	 */
	public static WindowManager.LayoutParams getAdLayout(int location) {
		WindowManager.LayoutParams params = getLeftTopWindowLayout();
		switch (location) {
		case 0:
			params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
			break;
		case 1:
			params.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
			break;
		case 2:
			params.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
			break;
		case 4:
			params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
			break;
		default:
			params.gravity = Gravity.CENTER;
		}
		return params;
	}

	/**
	 * Window at the top left corner that leaves the keys and the touches outside it to the game.
	 */
	public static WindowManager.LayoutParams getLeftTopWindowLayout() {
		WindowManager.LayoutParams params = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.TYPE_APPLICATION,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
						| WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
				PixelFormat.TRANSLUCENT);
		params.gravity = Gravity.LEFT | Gravity.TOP;
		return params;
	}

	/**
	 * Shows the view over the window of the context (an Activity); a view already shown stays.
	 */
	public static void addViewToTop(Context ctx, View view, WindowManager.LayoutParams params) {
		try {
			((WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE)).addView(view, params);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Takes the view away; nothing happens when it is not shown.
	 */
	public static void removeViewInTop(Context ctx, View view) {
		try {
			((WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE)).removeView(view);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static Dialog createLoadingDia(Activity activity, String msg) {
		ProgressDialog dialog = new ProgressDialog(activity);
		dialog.setMessage(msg);
		dialog.setCancelable(false);
		return dialog;
	}

	public static Display getPhoneDisplay(Context context) {
		WindowManager wm = (WindowManager) context.getApplicationContext().getSystemService(
				Context.WINDOW_SERVICE);
		return wm.getDefaultDisplay();
	}

	/**
	 * The picture as Base64 of its PNG, on one line; "" when there is none.
	 */
	public static String getBitmapStrBase64(Bitmap bitmap) {
		if (bitmap == null) {
			return "";
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
	}
}

/*
 * Base for these dialogs: keeps the context and account manager for subclasses, blocks closing on
 * outside touches, and manages one reusable loading dialog. showLoading creates that dialog on
 * first use and reuses it after that, restarting its rotation animation each time. dismissLoading
 * stops the animation and hides the dialog but keeps it for later.
 */
package com.nearme.gamecenter.open.core.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.nearme.gamecenter.open.core.account.AccountManager;
import com.nearme.gamecenter.open.core.framework.GCInternal;
import com.nearme.gamecenter.open.core.util.GetResource;

public class BaseDialog extends Dialog {

	public Context mContext;
	protected AccountManager mAccountManager;
	private LoadingDialog mLoadingDialog;

	public BaseDialog(Context context, int theme) {
		super(context, theme);
		mContext = context;
		// Set before any subclass constructor body or onCreate runs, so subclasses can use it
		// right away.
		mAccountManager = GCInternal.getInstance().getAccountManager();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setCanceledOnTouchOutside(false);
	}

	protected void showLoading(String msg) {
		if (mLoadingDialog == null) {
			// On first use the message goes to the constructor; later calls set the text view
			// instead.
			mLoadingDialog = new LoadingDialog(mContext,
					GetResource.getStyleResource("nmgc_loading_dialog"), msg);
			mLoadingDialog.setCancelable(false);

			// Failures while showing or animating are swallowed, so the caller carries on even if
			// the loading dialog never appears.
			try {
				mLoadingDialog.show();
				// 设置外框旋转动画
				Animation anim = AnimationUtils.loadAnimation(mContext,
						GetResource.getAnimResource("nmgc_rotate_ani"));
				if (mLoadingDialog.mLoadingOuter != null) {
					if (mLoadingDialog.mLoadingOuter.getAnimation() != null) {
						// Any animation still attached is cancelled before the rotation starts
						// again.
						mLoadingDialog.mLoadingOuter.getAnimation().cancel();
					}
					mLoadingDialog.mLoadingOuter.startAnimation(anim);
				}
			} catch (Exception e) {

			}
		} else {
			try {
				mLoadingDialog.show();
				// 设置外框旋转动画
				Animation anim = AnimationUtils.loadAnimation(mContext,
						GetResource.getAnimResource("nmgc_rotate_ani"));
				if (mLoadingDialog.mLoadingOuter != null) {
					if (mLoadingDialog.mLoadingOuter.getAnimation() != null) {
						mLoadingDialog.mLoadingOuter.getAnimation().cancel();
					}
					mLoadingDialog.mLoadingOuter.startAnimation(anim);
				}
				((TextView) mLoadingDialog.findViewById(GetResource.getIdResource("nmgc_loading_txt")))
						.setText(msg);
			} catch (Exception e) {

			}
		}
	}

	protected void dismissLoading() {
		if (mLoadingDialog != null) {
			try {
				if (mLoadingDialog.mLoadingOuter != null) {
					if (mLoadingDialog.mLoadingOuter.getAnimation() != null) {
						mLoadingDialog.mLoadingOuter.getAnimation().cancel();
					}
				}
				// Only hidden, so a later showLoading reuses the same dialog and its views.
				mLoadingDialog.dismiss();
			} catch (Exception e) {

			}
		}
	}
}

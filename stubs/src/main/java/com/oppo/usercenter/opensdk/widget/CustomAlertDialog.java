/* Stand-in for the outside user-center open SDK's CustomAlertDialog, written from the project's callers. */
package com.oppo.usercenter.opensdk.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class CustomAlertDialog extends AlertDialog {

	private CustomAlertDialog(Context context) {
		super(context);
	}

	public static class Builder {
		private final CustomAlertDialog mDialog;

		public Builder(Context context) {
			mDialog = new CustomAlertDialog(context);
		}

		public Builder setTitle(String title) {
			mDialog.setTitle(title);
			return this;
		}

		public Builder setTitle(int titleId) {
			mDialog.setTitle(titleId);
			return this;
		}

		public Builder setMessage(int messageId) {
			mDialog.setMessage(mDialog.getContext().getString(messageId));
			return this;
		}

		public Builder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
			mDialog.setButton(BUTTON_POSITIVE, mDialog.getContext().getString(textId), listener);
			return this;
		}

		public Builder setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
			mDialog.setButton(BUTTON_NEGATIVE, mDialog.getContext().getString(textId), listener);
			return this;
		}

		public Builder setCanceledOnTouchOutside(boolean cancel) {
			mDialog.setCanceledOnTouchOutside(cancel);
			return this;
		}

		public Builder setCancelable(boolean cancelable) {
			mDialog.setCancelable(cancelable);
			return this;
		}

		public Builder setView(View view) {
			mDialog.setView(view);
			return this;
		}

		public CustomAlertDialog create() {
			return mDialog;
		}

		public CustomAlertDialog show() {
			mDialog.show();
			return mDialog;
		}
	}
}

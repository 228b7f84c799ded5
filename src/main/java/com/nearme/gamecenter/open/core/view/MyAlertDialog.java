/*
 * Message dialog whose layout and text view depend on mType. TYPE_ONE uses nmgc_alert_one and
 * TYPE_ALERT_TWO uses nmgc_alert_two. Any other value, TYPE_TWO included, uses
 * dialog_improvement_notify. Only the (context, content, type) constructor sets the type; the
 * others keep TYPE_ONE.
 */
package com.nearme.gamecenter.open.core.view;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

import com.nearme.gamecenter.open.core.dialog.BaseDialog;
import com.nearme.gamecenter.open.core.util.GetResource;

/**
 * 
 * 提示框
 * 
 */
public class MyAlertDialog extends BaseDialog {

	public static final int TYPE_ONE = 1001;
	public static final int TYPE_TWO = 1002;
	/** Two buttons (nmgc_alert_left/right) and a title, on the nmgc_alert_two layout. */
	public static final int TYPE_ALERT_TWO = 1003;

	private TextView mTextView;

	private String content = "";

	/**
	 * Default layout choice for every constructor that does not take a type.
	 */
	private int mType = TYPE_ONE;

	public MyAlertDialog(Context context) {
		super(context, GetResource.getStyleResource("nmgc_common_dialog"));
	}

	public MyAlertDialog(Context context, String content, int type) {
		super(context, GetResource.getStyleResource("nmgc_common_dialog"));
		this.content = content;
		this.mType = type;
	}

	public MyAlertDialog(Context context, int theme) {
		super(context, theme);
	}

	public MyAlertDialog(Context context, int theme, String content) {
		super(context, theme);
		this.content = content;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (mType == TYPE_ONE) {
			setContentView(GetResource.getLayoutResource("nmgc_alert_one"));
		} else if (mType == TYPE_ALERT_TWO) {
			setContentView(GetResource.getLayoutResource("nmgc_alert_two"));
		} else {
			setContentView(GetResource
					.getLayoutResource("dialog_improvement_notify"));
		}
		mTextView = (TextView) findViewById(GetResource
				.getIdResource(mType == TYPE_ONE || mType == TYPE_ALERT_TWO ? "nmgc_alert_content" : "nmgc_dialog_content"));
		// Empty or null content falls back to the nmgc_loading_text string.
		if (TextUtils.isEmpty(content)) {
			mTextView.setText(GetResource.getStringResource("nmgc_loading_text"));
		} else {
			mTextView.setText(content);
		}
	}
}

package com.nearme.gamecenter.open.core.view;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

import com.nearme.gamecenter.open.core.util.GetResource;

/**
 * 
 * 提示框
 * 
 */
public class MyAlertDialog extends BaseDialog {

	public static final int TYPE_ONE = 1001;
	public static final int TYPE_TWO = 1002;

	private TextView mTextView;

	private String content = "";

	/**
	 * With TYPE_ONE, no layout is set here, so the content view must come from BaseDialog or the
	 * theme. Otherwise nmgc_dialog_content is not found.
	 */
	private int mType = TYPE_ONE;

	public MyAlertDialog(Context context) {
		super(context, GetResource.getStyleResource("nmgc_common_dialog"));
	}

	/**
	 * Only this constructor sets the type. All the others keep TYPE_ONE.
	 */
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
		if (mType != TYPE_ONE) {
			setContentView(GetResource
					.getLayoutResource("dialog_improvement_notify"));
		}
		mTextView = (TextView) findViewById(GetResource
				.getIdResource("nmgc_dialog_content"));
		if (TextUtils.isEmpty(content)) {
			// An empty content shows the loading text, the same fallback as in
			// LoadingDialogSecond.
			mTextView.setText(GetResource.getStringResource("nmgc_loading_text"));
		} else {
			mTextView.setText(content);
		}
	}
}

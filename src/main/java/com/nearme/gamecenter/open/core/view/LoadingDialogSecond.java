/*
 * Loading dialog with one text line, taken from the constructor or, if empty or null, from the
 * nmgc_loading_text string. The constructors without a theme use the nmgc_common_dialog style.
 * Touches outside the dialog do not close it.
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
 * 加载框
 * 
 */
public class LoadingDialogSecond extends BaseDialog {

	private TextView mTextView;

	/**
	 * Empty by default, so constructors without content fall back to the default loading text.
	 */
	private String content = "";

	public LoadingDialogSecond(Context context) {
		super(context, GetResource.getStyleResource("nmgc_common_dialog"));
	}


    public LoadingDialogSecond(Context context,String content) {
        super(context, GetResource.getStyleResource("nmgc_common_dialog"));
        this.content = content;
    }

	public LoadingDialogSecond(Context context, int theme) {
		super(context, theme);
	}

    public LoadingDialogSecond(Context context, int theme, String content) {
        super(context, theme);
        this.content = content;
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(GetResource.getLayoutResource("loading_dialog_second_layout"));
		setCanceledOnTouchOutside(false);
		mTextView = (TextView) findViewById(GetResource.getIdResource("nmgc_loading_txt"));
		// TextUtils.isEmpty also catches a null content passed to a constructor.
		if(TextUtils.isEmpty(content)){
            mTextView.setText(GetResource.getStringResource("nmgc_loading_text"));
        }else{
            mTextView.setText(content);
        }
	}
}

/*
 * Shows a loading dialog like LoadingDialog but inflated from loading_dialog_second_layout and
 * with no exposed image view. The text is the given string or, if that is empty, a default
 * resource.
 */
package com.nearme.gamecenter.open.core.dialog;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

import com.nearme.gamecenter.open.core.util.GetResource;

/**
 * 网络加载框
 */
public class LoadingDialogSecond extends BaseDialog{
	
	/**
	 * Stays "" unless a loadingContent constructor sets it.
	 */
	private String content = "";
	
	private TextView mTextView;

	public LoadingDialogSecond(Context context) {
        super(context, GetResource.getStyleResource("nmgc_common_dialog"));
    }

    public LoadingDialogSecond(Context context, String loadingContent) {
    	super(context, GetResource.getStyleResource("nmgc_common_dialog"));
    	this.content = loadingContent;
    }
    
    public LoadingDialogSecond(Context context, int theme) {
        super(context, theme);
    }
    
    public LoadingDialogSecond(Context context, int theme,String loadingContent) {
    	super(context,theme);
    	this.content = loadingContent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(GetResource.getLayoutResource("loading_dialog_second_layout"));
        setCanceledOnTouchOutside(false);
        mTextView = (TextView) this.findViewById(GetResource
                .getIdResource("nmgc_loading_txt"));
        // Null or empty content falls back to the nmgc_loading_text resource id, which
        // setText(int) resolves.
        if (TextUtils.isEmpty(content)) {
        	mTextView.setText(GetResource.getStringResource("nmgc_loading_text"));
		} else {
			mTextView.setText(content);
		}
    }
}

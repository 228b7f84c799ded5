/*
 * Shows a loading dialog whose text is either the string given to the constructor or a default
 * string resource, and exposes its image view to callers. Constructors without a theme use the
 * nmgc_common_dialog style; the others take the theme as given.
 */
package com.nearme.gamecenter.open.core.dialog;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.nearme.gamecenter.open.core.util.GetResource;

/**
 * 网络加载框
 */
public class LoadingDialog extends BaseDialog {

    /**
     * Empty by default, so the constructors without loadingContent show the default text.
     */
    private String content = "";

    private TextView mTextView;
    public ImageView mLoadingOuter;

    public LoadingDialog(Context context,String loadingContent) {
    	super(context, GetResource.getStyleResource("nmgc_common_dialog"));
    	this.content = loadingContent;
    }
    
    public LoadingDialog(Context context) {
        super(context, GetResource.getStyleResource("nmgc_common_dialog"));
    }

    public LoadingDialog(Context context, int theme,String loadingContent) {
    	super(context,theme);
    	this.content = loadingContent;
    }
    
    public LoadingDialog(Context context, int theme) {
        super(context, theme);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(GetResource.getLayoutResource("nmgc_loading"));
        setCanceledOnTouchOutside(false);
        mTextView = (TextView) this.findViewById(GetResource
                .getIdResource("nmgc_loading_txt"));
        // Null or empty content selects the resource id, which setText(int) resolves to the
        // string.
        if (TextUtils.isEmpty(content)) {
        	mTextView.setText(GetResource.getStringResource("nmgc_loading_text"));
		} else {
			mTextView.setText(content);
		}
        
        // Public so callers can reach the loading image; it is assigned only in onCreate, so it is
        // null until the dialog is first shown.
        mLoadingOuter=(ImageView) this.findViewById(GetResource
                .getIdResource("inc_loading_full_loading_view"));
    }

}

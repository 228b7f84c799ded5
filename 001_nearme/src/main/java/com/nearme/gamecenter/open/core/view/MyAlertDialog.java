/*
 * Shows a single-message dialog whose layout is picked by type and whose text falls back to a
 * loading string when no content is given. The constructors only record content and type; onCreate
 * reads them when the dialog is first created, so changing them later has no effect on an already
 * created dialog.
 */
package com.nearme.gamecenter.open.core.view;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

import com.nearme.gamecenter.open.R;

public class MyAlertDialog extends BaseDialog {
    
    /**
     * TYPE_ONE selects the first alert layout; any other value, not only TYPE_TWO, selects the
     * second.
     */
    public static final int TYPE_ONE = 1001;
    public static final int TYPE_TWO = 1002;
    
    private TextView mTextView;
    /**
     * Left empty by the constructors that take no content, which makes onCreate show the loading
     * text.
     */
    private String content = "";
    
    private int mType = TYPE_ONE;

    public MyAlertDialog(Context context) {
        super(context, R.style.nmgc_common_dialog);
    }
    
    public MyAlertDialog(Context context,String content,int type) {
        super(context, R.style.nmgc_common_dialog);
        this.content = content;
        mType = type;
    }

    public MyAlertDialog(Context context, int theme) {
        super(context, theme);
    }
    
    public MyAlertDialog(Context context, int theme,String content) {
        super(context, theme);
        this.content = content;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both layouts must contain a view with id nmgc_alert_content, or mTextView is null and
        // setText throws.
        if (mType == TYPE_ONE) {
            setContentView(R.layout.nmgc_alert_one);
        } else {
            setContentView(R.layout.nmgc_alert_two);
        }
        
        mTextView = (TextView)findViewById(R.id.nmgc_alert_content);
        
        // isEmpty treats null and "" alike, so new MyAlertDialog(ctx, null, TYPE_TWO) shows the
        // loading text in the second layout.
        if (TextUtils.isEmpty(content)) {
            mTextView.setText(R.string.nmgc_loading_text);
        } else {
            mTextView.setText(content);
        }
    }
}

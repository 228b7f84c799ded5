/*
 * Shows a centred dialog with three tappable text entries, all wired to one click listener
 * supplied by the caller, and closes when the user taps outside it. initView finds the entries in
 * the layout that onCreate sets, so it must run after the dialog is created; called earlier,
 * findViewById returns null and the first setOnClickListener throws.
 */
package com.nearme.gamecenter.open.core.view;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.nearme.gamecenter.open.R;

public class BoyClickDialog extends BaseDialog {

    
    /**
     * These stay null until initView runs.
     */
    private TextView button1;
    private TextView button2;
    private TextView button3;
    
    public BoyClickDialog(Context context) {
        super(context, R.style.nmgc_dialog_center);
    }
    
    public BoyClickDialog(Context context, int theme) {
        super(context, theme);
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.nmgc_boyclick_dialog_layout);
        setCanceledOnTouchOutside(true);
    }
    
    /**
     * One listener serves all three entries, so it has to tell them apart by the clicked view's
     * id.
     */
    public void initView(View.OnClickListener listener){
        button1 = (TextView)findViewById(R.id.nmgc_boy_click_dialog_button1);
        button2 = (TextView)findViewById(R.id.nmgc_boy_click_dialog_button2);
        button3 = (TextView)findViewById(R.id.nmgc_boy_click_dialog_button3);
        button1.setOnClickListener(listener);
        button2.setOnClickListener(listener);
        button3.setOnClickListener(listener);
    }

}

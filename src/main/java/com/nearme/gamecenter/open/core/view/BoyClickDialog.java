/*
 * Shows a centred dialog built from a layout looked up by resource name, with three text views
 * that all share the one click listener the caller passes to initView, so that listener must tell
 * the views apart itself.
 */
package com.nearme.gamecenter.open.core.view;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.nearme.gamecenter.open.core.dialog.BaseDialog;
import com.nearme.gamecenter.open.core.util.GetResource;

public class BoyClickDialog extends BaseDialog {

	private TextView button1;
	private TextView button2;
	private TextView button3;

	public BoyClickDialog(Context context) {
		// The style is found by its resource name at run time, so this constructor always uses
		// that one centred style.
		super(context, GetResource.getStyleResource("nmgc_dialog_center"));
	}

	public BoyClickDialog(Context context, int theme) {
		super(context, theme);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(GetResource.getLayoutResource("nmgc_boyclick_dialog_layout"));
		// A tap outside the dialog dismisses it.
		setCanceledOnTouchOutside(true);
	}

	/**
	 * Call this only after onCreate has set the content view, which Dialog runs on create() or the
	 * first show(); before that findViewById finds nothing and setting the listeners throws.
	 */
	public void initView(View.OnClickListener OCL) {
		button1 = (TextView) findViewById(GetResource.getIdResource("nmgc_boy_click_dialog_button1"));
		button2 = (TextView) findViewById(GetResource.getIdResource("nmgc_boy_click_dialog_button2"));
		button3 = (TextView) findViewById(GetResource.getIdResource("nmgc_boy_click_dialog_button3"));
		button1.setOnClickListener(OCL);
		button2.setOnClickListener(OCL);
		button3.setOnClickListener(OCL);
	}
}

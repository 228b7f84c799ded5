/*
 * Lets the user pick one of two SIM numbers given to the constructor. Tapping a row passes
 * FastRegActivity.selectedSIM1 or selectedSIM2 to SelectCB and then dismisses the dialog. Because
 * the dialog cannot be cancelled, a pick is the only way to close it. setSelectCB must therefore
 * be called before the dialog is shown.
 */
package com.nearme.gamecenter.open.core.view;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.nearme.gamecenter.open.core.FastRegActivity;
import com.nearme.gamecenter.open.core.dialog.BaseDialog;
import com.nearme.gamecenter.open.core.util.GetResource;

public class ChosePhoneNumDialog extends BaseDialog {
	private TextView mSIM1;
	private TextView mSIM2;

	private String num1;
	private String num2;

	private SelectCB mSelectCB;

	public ChosePhoneNumDialog(Context context, int theme,String num1,String num2) {
		super(context, theme);
		this.num1=num1;
		this.num2=num2;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Back presses and outside touches are disabled, which forces a SIM choice.
		setCancelable(false);
		setCanceledOnTouchOutside(false);
		setContentView(GetResource.getLayoutResource("nmgc_chose_sim_dialog"));
		initViews();
	}

	private void initViews(){
		mSIM1=(TextView)findViewById(GetResource.getIdResource("nmgc_sim1_num"));
		mSIM2=(TextView)findViewById(GetResource.getIdResource("nmgc_sim2_num"));

		// The numbers are shown as given; a null number shows as empty text.
		mSIM1.setText(num1);
		mSIM2.setText(num2);

		mSIM1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mSelectCB.onSelected(FastRegActivity.selectedSIM1);
				dismiss();
			}
		});

		mSIM2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mSelectCB.onSelected(FastRegActivity.selectedSIM2);
				dismiss();
			}
		});
	}

	public void setSelectCB(SelectCB mSelectCB) {
		this.mSelectCB = mSelectCB;
	}


	
	public interface SelectCB{
		void onSelected(int sim);
	}
}

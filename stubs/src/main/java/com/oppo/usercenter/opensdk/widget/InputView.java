/* Stand-in for the outside user-center open SDK's InputView (a text field in a layout), written from the project's callers. */
package com.oppo.usercenter.opensdk.widget;

import android.content.Context;
import android.text.InputFilter;
import android.util.AttributeSet;
import android.widget.EditText;

public class InputView extends EditText {

	public InputView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setMaxLenght(int maxLength) {
		setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxLength) });
	}

	public String getInputContent() {
		return getText().toString();
	}

	public void inputFocus() {
		requestFocus();
	}
}

/*
 * Compound input field: a label, an EditText and a clear icon inflated from nmgc_input_bar_layout.
 * Custom XML attributes under NAMESPACE set the hint, label, maximum length and password mode.
 * mTextWatcher shows the clear icon only while there is text, and tapping the icon empties the
 * field. Focus on the EditText is copied to this view's selected state. Only the AttributeSet
 * constructor inflates the layout and finds the children; with the Context-only constructor the
 * fields stay null and the null-guarded setters do nothing.
 */
package com.nearme.gamecenter.open.core.view;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nearme.gamecenter.open.core.util.GetResource;

/**
 * 自定义的输入条形式布局,通过AttributeSet获取输入提示,Label内容
 * 
 * 
 */
public class InputBar extends FrameLayout {
	private ImageView mInputClear;
	public EditText mInputArea;
	private TextView mInputLabel;
	private View mLayoutRoot;
	/**
	 * Used only as the key to read custom attributes, so layout XML must declare the same URI.
	 */
	private String NAMESPACE = "http://com.nearme.gamecenter.open.core.view";

	public InputBar(Context context) {
		super(context);
	}

	public InputBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(
				GetResource.getLayoutResource("nmgc_input_bar_layout"), this,
				true);
		setupViews(attrs, context);
	}

	private void setupViews(AttributeSet attrs, Context context) {
		// A result of 0 means the attribute is absent, since valid resource ids are nonzero.
		int editHintResId = attrs.getAttributeResourceValue(NAMESPACE,
				"input_hint", 0);
		int labelResId = attrs.getAttributeResourceValue(NAMESPACE,
				"input_label", 0);
		// The default -1 means no length limit. Example: input_length="11" caps input at 11
		// characters, while "0" would block all typing.
		int maxLength = attrs.getAttributeIntValue(NAMESPACE,
				"input_length", -1);
		boolean isPassword = attrs.getAttributeBooleanValue(NAMESPACE,
				"is_password", false);
		mInputArea = (EditText) findViewById(GetResource
				.getIdResource("input_bar_edit_id"));
		mInputClear = (ImageView) findViewById(GetResource
				.getIdResource("input_bar_clear_id"));
		mInputLabel = (TextView) findViewById(GetResource
				.getIdResource("input_bar_label_id"));
		mLayoutRoot = (RelativeLayout) findViewById(GetResource
				.getIdResource("input_root"));
		if (labelResId != 0) {
			mInputLabel.setText(labelResId);
		}
		if (editHintResId != 0) {
			mInputArea.setHint(editHintResId);
		}
		if (maxLength >= 0) {
			// setFilters replaces any filters set on the EditText in the inflated layout.
			mInputArea.setFilters(new InputFilter[] { new InputFilter.LengthFilter(
					maxLength) });
		}
		// mTextWatcher is already assigned here, because field initializers run before this code
		// in the constructor.
		mInputArea.addTextChangedListener(mTextWatcher);
		if (isPassword) {
			// Text class plus the password variation, which hides the typed characters.
			mInputArea.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
		}
		mInputClear.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mInputArea.setText("");
			}
		});
		mInputArea.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Copies EditText focus to the whole bar, so the bar's own selected-state
				// drawables react to focus.
				setSelected(hasFocus);
			}
		});
	}

	/**
	 * 文本变化侦听,处理清除按钮的显示及隐藏
	 * */
	private TextWatcher mTextWatcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {
			// Runs after every edit, including setText calls, so the clear icon always matches
			// whether the field is empty.
			if (!TextUtils.isEmpty(s)) {
				mInputClear.setVisibility(VISIBLE);
			} else {
				mInputClear.setVisibility(GONE);
			}
		}
	};

	/**
	 * 获取文本框的内容
	 * */
	public CharSequence getInputText() {
		return mInputArea.getText();
	}

	/**
	 * 设置文本框的内容
	 * */
	public void setInputText(CharSequence str) {
		// Setting the text fires the watcher, which updates the clear icon.
		mInputArea.setText(str);
		if (!TextUtils.isEmpty(str)) {
			// The cursor goes to the length of the trimmed text. Example: "abc  " puts it at 3,
			// before the trailing spaces, and "  ab" puts it at 2.
			mInputArea.setSelection(mInputArea.getText().toString().trim()
					.length());
		}
	}

	/**
	 * 设置背景的图片
	 * */
	public void setInputBackground(int imageId) {
		// The guard covers the Context-only constructor, where mLayoutRoot was never found.
		if (mLayoutRoot != null)
			mLayoutRoot.setBackgroundDrawable(getResources().getDrawable(
					imageId));
	}

	/**
	 * 设置label文本大小
	 * */
	public void setLabelTextSize(float textSize) {
		if (mInputLabel != null)
			mInputLabel.setTextSize(textSize);
	}
	/**
	 * 设置label是否可见
	 * */
	public void setLabelVisiblity(boolean isVisible) {
		if (mInputLabel != null){
			if(isVisible){
				mInputLabel.setVisibility(View.VISIBLE);
			}else{
				// INVISIBLE keeps the label's space, so the input does not shift when the label is
				// hidden.
				mInputLabel.setVisibility(View.INVISIBLE);
			}
		}
	}
}

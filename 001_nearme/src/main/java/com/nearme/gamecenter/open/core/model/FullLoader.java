/*
 * Drives a full-area overlay inside a given root that shows a loading view or an error hint. Each
 * show method makes the root visible and leaves exactly one of the two children shown, while
 * dismiss hides the whole root. setFloat swaps the root background between transparent and a
 * drawable.
 */
package com.nearme.gamecenter.open.core.model;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.nearme.gamecenter.open.R;

public class FullLoader {

	private ViewGroup mRoot;
	private ViewGroup mLoadingRoot;
	private TextView mHint;
	
	/**
	 * The root must contain both child ids, otherwise the fields stay null and later calls fail.
	 */
	public FullLoader(ViewGroup root) {
		mRoot = root;
		mLoadingRoot = (ViewGroup) root.findViewById(R.id.nmgc_fullload_loading);
		mHint = (TextView) root.findViewById(R.id.nmgc_fullload_hint);
		
	}
	
	public void showLoading() {
		mRoot.setVisibility(View.VISIBLE);
		mLoadingRoot.setVisibility(View.VISIBLE);
		mHint.setVisibility(View.GONE);
	}
	
	public void showErrorHint() {
		mRoot.setVisibility(View.VISIBLE);
		mLoadingRoot.setVisibility(View.GONE);
		mHint.setVisibility(View.VISIBLE);
	}
	public void showErrorHint(String content) {
		mRoot.setVisibility(View.VISIBLE);
		mLoadingRoot.setVisibility(View.GONE);
		mHint.setVisibility(View.VISIBLE);
		mHint.setText(content);
	}
	
	public void setErrorHintOnClickListener(View.OnClickListener cl) {
		mHint.setOnClickListener(cl);
	}
	
	public void setFloat(boolean isFloat) {
		if(isFloat) {
			mRoot.setBackgroundResource(android.R.color.transparent);
		}else {
			mRoot.setBackgroundResource(R.drawable.nmgc_main_bg);
		}
	}
	
	public void dismiss() {
		mRoot.setVisibility(View.GONE);
	}
	
	public TextView getHint() {
		return mHint;
	}
	
}

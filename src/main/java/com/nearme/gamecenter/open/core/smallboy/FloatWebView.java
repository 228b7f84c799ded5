/*
 * Layout that sees touches before its children and takes over any touch landing on the child
 * nmgc_ad_x, reporting onClose to the callback. Touch coordinates plus the scroll offset are
 * tested against each child's hit rectangle. All other touches pass on to the children unchanged.
 */
package com.nearme.gamecenter.open.core.smallboy;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.nearme.gamecenter.open.core.util.GetResource;

import java.util.ArrayList;
import java.util.List;

public class FloatWebView extends RelativeLayout {

	private IBoyAction mBoyAction;
	public FloatWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Field initializers run before this constructor body, so the list already exists here.
		// The switch-account id only makes the list non-empty; only nmgc_ad_x is matched below.
		mInterceptIds.add(GetResource.getIdResource("nmgc_ad_x"));
		mInterceptIds.add(GetResource.getIdResource("nmgc_switch_account_btn"));
	}

	private List<Integer> mInterceptIds = new ArrayList<Integer>();

	public void setCallback(IBoyAction action) {
		mBoyAction = action;
	}

	/*
	 * 点中关闭按钮时拦截事件并通知onClose
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (mInterceptIds == null || mInterceptIds.size() == 0) {
			return super.onInterceptTouchEvent(ev);
		}
		float xf = ev.getX();
		float yf = ev.getY();
		float scrolledXFloat = xf + getScrollX();
		float scrolledYFloat = yf + getScrollY();
		Rect frame = new Rect();
		int scrolledXInt = (int) scrolledXFloat;
		int scrolledYInt = (int) scrolledYFloat;
		int count = getChildCount();
		for (int i = 0; i < count; i++) {
			final View child = getChildAt(i);
			// An invisible child is still tested while it has an animation attached.
			if (child.getVisibility() != View.VISIBLE
					&& child.getAnimation() == null) {
				continue;
			}
			child.getHitRect(frame);
			if (frame.contains(scrolledXInt, scrolledYInt)) {
				// 拦截
				if (child.equals(findViewById(GetResource
						.getIdResource("nmgc_ad_x")))) {
					// onClose fires on the first event that reaches interception, normally the
					// down event, and the rest of that gesture goes to this layout's own
					// onTouchEvent.
					if (mBoyAction != null) {
						mBoyAction.onClose();
					}
					// 拦截事件后return true
					return true;
				}
			}
		}
		return super.onInterceptTouchEvent(ev);
	}
}

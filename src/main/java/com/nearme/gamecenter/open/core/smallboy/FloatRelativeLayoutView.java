/*
 * Floating sprite view that the user drags across the screen in its own WindowManager window, or
 * taps. A down event remembers the start point and the finger's offset inside the view, and has
 * SmallBoyManager cancel its pending fade and make the sprite fully opaque. Each move shifts the
 * window so that point stays under the finger. An up event counts as a click when the finger
 * barely moved, then schedules the fade again. setWindowLayoutParams must be called before any
 * move, since updatePosition writes into those parameters.
 */
package com.nearme.gamecenter.open.core.smallboy;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nearme.gamecenter.open.core.framework.GCInternal;
import com.nearme.gamecenter.open.core.util.GetResource;

public class FloatRelativeLayoutView extends RelativeLayout {

    private final String TAG = FloatRelativeLayoutView.class.getSimpleName();
    private float x;
    private float y;
    /**
     * Top of the visible display frame, read once in the constructor. Every raw y value is reduced
     * by it before use.
     */
    private int statusBarHeight;
    private float firstX;
    private float firstY;
    private float offsetX;
    private float offsetY;
    private WindowManager wm = (WindowManager) getContext().getApplicationContext().getSystemService(
            Context.WINDOW_SERVICE);
    private WindowManager.LayoutParams params = null;
    private IBoyAction mCallback;

    public FloatRelativeLayoutView(Context context, AttributeSet attrs) {
        super(context, attrs);

        setFocusable(true);
        setDrawingCacheEnabled(true);
        Rect frame = new Rect();
        getWindowVisibleDisplayFrame(frame);
        statusBarHeight = frame.top;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        x = event.getRawX();
        y = event.getRawY() - statusBarHeight;

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                Log.d(TAG, "ACTION_DOWN");
                firstX = x;
                firstY = y;
                // Touch point inside the view, kept so that dragging does not snap the view's
                // corner to the finger.
                offsetX = event.getX();
                offsetY = event.getY();
                GCInternal.getInstance().getSmallBoyManager().removeAlphaChange();
                GCInternal.getInstance().getSmallBoyManager().setSpriteAlpha(255);
                break;
            case MotionEvent.ACTION_MOVE:
                updatePosition();
                break;
            case MotionEvent.ACTION_UP:
                endUp();
                GCInternal.getInstance().getSmallBoyManager().prepareToChangeAlpha();
                break;
        }
        return true;
    }

    private void endUp() {
        // Tap test: under 3 pixels of travel on both axes. Example: down at (100, 200) and up at
        // (102, 201) gives differences of 2 and 1, so onClick fires; a 3-pixel move on either axis
        // does not fire it.
        if (Math.abs(firstX - x) < 3.0f && Math.abs(firstY - y) < 3.0f) {
            if (mCallback != null) {
                mCallback.onClick();
            }
        }
    }

    private void updatePosition() {
        params.x = (int)(x - offsetX);
        params.y = (int)(y - offsetY);
        try {
            // updateViewLayout throws when the view is not attached to the window manager. That
            // failure is swallowed, and the drag step is lost.
            wm.updateViewLayout(this, params);
        } catch (Exception e) {
            // could not update.
        }
    }


    public WindowManager.LayoutParams getWindowLayoutParams() {
        return params;
    }

    public void setWindowLayoutParams(WindowManager.LayoutParams layoutParams) {
        params = layoutParams;
        x = layoutParams.x;
        y = layoutParams.y;
    }

    public void setCallback(IBoyAction action) {
        mCallback = action;
    }

    /** Shows the message in the sprite's bubble for 5 s. */
    public void displayMessage(String message) {
        // The inflated layout must contain a keke_bubble_text view; otherwise findViewById returns
        // null and setText fails.
        final TextView text = (TextView) findViewById(GetResource.getIdResource("keke_bubble_text"));
        text.setText(message);
        text.setVisibility(VISIBLE);
        postDelayed(new Runnable() {
            public void run() {
                text.setVisibility(GONE);
            }
        }, 5000);
    }

    public void showAnimation() {
        FlyIntoAnimation animation = new FlyIntoAnimation(0, 0, 0, 0);
        animation.setDuration(500);
        startAnimation(animation);
    }
}

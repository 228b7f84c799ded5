package com.nearme.gamecenter.open.core.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView that shows its picture in the largest circle of its middle (the avatars).
 */
public class RoundImageView extends ImageView {

	private Path mPath = new Path();

	public RoundImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		mPath.reset();
		// For a 200 by 100 view this is a circle at 100, 50 with radius 50.
		mPath.addCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f,
				Path.Direction.CW);
		// Must come before super.onDraw, which does the drawing.
		canvas.clipPath(mPath);
		super.onDraw(canvas);
	}
}

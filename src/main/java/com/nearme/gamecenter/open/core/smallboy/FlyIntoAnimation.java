/*
 * Animates a view so it grows, holds at that size, then shrinks while moving from a start offset
 * to an end offset. The constructor stores raw offsets. initialize resolves them as absolute
 * pixels and records the view center as the scale pivot. applyTransformation then builds the
 * matrix for each frame from the interpolated time.
 */
package com.nearme.gamecenter.open.core.smallboy;

import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class FlyIntoAnimation extends Animation {
    
    private float mFromXValue;
    private float mFromYValue;
    private float mToXValue;
    private float mToYValue;
    
    private float mFromXDelta;
    private float mFromYDelta;
    private float mToXDelta;
    private float mToYDelta;
    
    private float mCenterX;
    private float mCenterY;
    
    public FlyIntoAnimation(float fromXValue, float toXValue, float fromYValue, float toYValue) {
        mFromXValue = fromXValue;
        mToXValue = toXValue;
        mFromYValue = fromYValue;
        mToYValue = toYValue;
    }
    
    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
        
        
        // Values are taken as absolute pixel offsets.
        mFromXDelta = resolveSize(ABSOLUTE, mFromXValue, width, parentWidth);
        mToXDelta = resolveSize(ABSOLUTE, mToXValue, width, parentWidth);
        mFromYDelta = resolveSize(ABSOLUTE, mFromYValue, height, parentHeight);
        mToYDelta = resolveSize(ABSOLUTE, mToYValue, height, parentHeight);
        
        
        // The pivot is the view's own center, so growing and shrinking stay centered on it.
        mCenterX = width / 2F;
        mCenterY = height / 2F;
    }
    
    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        float dx = mFromXDelta;
        float dy = mFromYDelta;
        Matrix matrix = t.getMatrix();
        
        // Movement happens only when the X offsets differ. With equal X offsets, the view stays at
        // the start offset on both axes for the whole run.
        if (mFromXDelta != mToXDelta) {
            if (interpolatedTime >= 0.6) {
                // Translation uses only the last 40% of the time. At t = 0.8, the fraction is (0.8
                // - 0.6) / 0.4 = 0.5, which is halfway.
                dx = (mFromXDelta + ((mToXDelta - mFromXDelta) * (interpolatedTime - 0.6F) / 0.4F));
                dy = (mFromYDelta + ((mToYDelta - mFromYDelta) * (interpolatedTime - 0.6F) / 0.4F));
            }
        }
        
        float sx;
        float sy;
        // The scale grows from 1 to 1.2 over t < 0.2, holds at 1.2 until 0.6, then shrinks
        // linearly. At t = 1 it reaches 1.2 - 0.95 = 0.25.
        if (interpolatedTime < 0.2) {
            sx = 1 + interpolatedTime;
            sy = (sx);
        } else if (interpolatedTime >= 0.2 && interpolatedTime < 0.6) {
            sx = 1.2F;
            sy = (1.2F);
        } else {
            sx = 1.2F - ((interpolatedTime - 0.6F) * 0.95F / 0.4F);
            sy = (sx);
        }
        matrix.setScale(sx, sy, mCenterX, mCenterY);
        // The translation is post-applied after the scale, so the offsets are not themselves
        // scaled.
        matrix.postTranslate(dx, dy);
    }

}

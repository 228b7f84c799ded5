package com.nearme.gamecenter.open.core.smallboy;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.nearme.gamecenter.open.core.util.GetResource;

/**
 * Floating ad: a tap on its picture is onClick, a tap on its close child ("nmgc_ad_x", caught by
 * FloatWebView) onClose.
 */
public class FloatAdView extends FloatWebView {

    public FloatAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setCallback(final IBoyAction action) {
        super.setCallback(action);
        // The layout must contain nmgc_ad_image, or findViewById returns null and this throws.
        // Each call replaces the previous listener.
        findViewById(GetResource.getIdResource("nmgc_ad_image")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                action.onClick();
            }
        });
    }
}

/*
 * Switches a container view between a spinning loading panel and an error-hint panel, and can hide
 * it altogether. The constructor looks up each child view by resource name through GetResource.
 * showLoading shows the loading panel, hides the hint and restarts the rotation; showErrorHint
 * does the reverse and stops the rotation. dismiss hides only the root. The show methods use the
 * panels and the hint text without null checks, so those IDs must exist in the layout; only the
 * spinner image is null-checked.
 */
package com.nearme.gamecenter.open.core.model;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.nearme.gamecenter.open.core.util.GetResource;
import com.nearme.gamecenter.webview.IFullLoader;

public class FullLoader implements IFullLoader {
    private ViewGroup mRoot;
    private ViewGroup mLoadingRoot;
    private ViewGroup mHintRoot;
    private TextView mHint;
    private TextView mLoadingText;
    private ImageView mLoadingView;

    public FullLoader(ViewGroup root) {
        mRoot = root;
        // IDs are resolved by name at runtime rather than through generated R fields.
        mLoadingRoot = (ViewGroup) root
                .findViewById(GetResource
                        .getIdResource("inc_loading_full_loding_root"));
        mHintRoot = (ViewGroup) root
                .findViewById(GetResource
                        .getIdResource("inc_loading_full_hint_root"));
        mHint = (TextView) root.findViewById(GetResource
                .getIdResource("inc_loading_full_hint_text"));
        mLoadingText = (TextView) root.findViewById(GetResource
                .getIdResource("inc_loading_progress_txt"));
        mLoadingView = (ImageView) root
                .findViewById(GetResource
                        .getIdResource("inc_loading_full_loading_view"));

        tryShowCacheLoadingWord();
    }

    private void startAnimation(Context context) {
        // The animation is loaded afresh on every call.
        Animation rotateAnimation = AnimationUtils
                .loadAnimation(context,
                        GetResource.getAnimResource("nmgc_rotate_ani"));
        if (mLoadingView != null) {
            // Cancelling any running animation first means a repeated showLoading restarts the
            // rotation instead of stacking it.
            if (mLoadingView.getAnimation() != null) {
                mLoadingView.getAnimation().cancel();
            }
            mLoadingView.startAnimation(rotateAnimation);
        }
    }

    private void stopAnimation() {
        if (mLoadingView != null && mLoadingView.getAnimation() != null) {
            mLoadingView.getAnimation().cancel();
        }
    }

    @Override
    public void showLoading() {
        // The root is made visible as well, because dismiss hides it.
        mRoot.setVisibility(View.VISIBLE);
        mLoadingRoot.setVisibility(View.VISIBLE);

        mHintRoot.setVisibility(View.GONE);
        mHint.setVisibility(View.GONE);
        tryShowCacheLoadingWord();
        startAnimation(mRoot.getContext());
    }

    private void tryShowCacheLoadingWord() {
        
    }

    @Override
    public void showErrorHint() {
        mRoot.setVisibility(View.VISIBLE);

        mLoadingRoot.setVisibility(View.GONE);
        mHintRoot.setVisibility(View.VISIBLE);
        mHint.setVisibility(View.VISIBLE);

        // Passes a string resource ID, so the int overload of setText is used.
        mHint.setText(GetResource.getStringResource("nmgc_data_error"));

        // The loading panel is hidden, so the rotation is stopped as well.
        stopAnimation();
    }

    @Override
    public void showErrorHint(String content) {
        mRoot.setVisibility(View.VISIBLE);

        mLoadingRoot.setVisibility(View.GONE);
        mHintRoot.setVisibility(View.VISIBLE);
        mHint.setVisibility(View.VISIBLE);

        mHint.setText(content);

        stopAnimation();
    }

    @Override
    public void setErrorHintOnClickListener(View.OnClickListener OCL) {
        // The listener is set on the whole hint panel, not just the text, so a tap anywhere in
        // that area triggers it.
        mHintRoot.setOnClickListener(OCL);
    }

    public void enabledErrorHintOnClick(boolean can) {
        // Android's setOnClickListener makes a view clickable again, so disabling must come after
        // setErrorHintOnClickListener to hold.
        mHintRoot.setClickable(can);
    }

    public void setLoadingFloat(boolean isFloat) {
        if (isFloat) {
            mRoot.setBackgroundResource(android.R.color.transparent);
        } else {
            mRoot.setBackgroundResource(GetResource
                    .getDrawableResource("rank_listitem_bg"));
        }
    }

    /**
     * Differs from setLoadingFloat only in the drawable used when not floating.
     */
    public void setFloat(boolean isFloat) {
        if (isFloat) {
            mRoot.setBackgroundResource(android.R.color.transparent);
        } else {
            mRoot.setBackgroundResource(GetResource
                    .getDrawableResource("nmgc_main_bg"));
        }
    }

    public void setLoadingRootBGEnable(boolean enable) {
        if (enable) {
            // 8dp becomes 16px at density 2.0. This branch sets padding and white text but no
            // background; the other branch sets a transparent background and black text and leaves
            // the padding unchanged.
            int padding = FullLoader.dip2px(mRoot.getContext(), 8);
            mLoadingRoot.setPadding(padding, padding, padding, padding);
            mLoadingText.setTextColor(mRoot.getContext().getResources().getColor(android.R.color.white));
        } else {
            mLoadingRoot
                    .setBackgroundResource(android.R.color.transparent);
            mLoadingText.setTextColor(mRoot.getContext().getResources().getColor(android.R.color.black));
        }
    }
    

    public static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 rounds instead of truncating: 5dp at density 1.5 gives 7.5, which becomes 8.
        return (int) (dpValue * scale + 0.5f);
    }

    public void dismiss() {
        mRoot.setVisibility(View.GONE);
    }

    public TextView getHint() {
        return mHint;
    }
}

/*
 * Owns the default floating sprite: it inflates the view once, restores its saved "x;y" position,
 * and adds it on top of the screen through ViewUtil. While the user is logged in, each showing
 * asks for the unread message count and draws it in a badge. The sprite background goes to full
 * alpha on show and on touch, then drops to 80 after 5 seconds through a posted runnable.
 * FloatRelativeLayoutView drives that cycle through GCInternal, and saveBoyPosition writes the
 * position back in the same format showDefaultBoy parses.
 */
package com.nearme.gamecenter.open.core.smallboy;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.nearme.gamecenter.open.api.ApiCallback;
import com.nearme.gamecenter.open.api.GameCenterSDK;
import com.nearme.gamecenter.open.core.account.AccountManager;
import com.nearme.gamecenter.open.core.framework.GCInternal;
import com.nearme.gamecenter.open.core.util.GetResource;
import com.nearme.gamecenter.open.core.util.SPUtil;
import com.nearme.gamecenter.open.core.util.ViewUtil;
import com.nearme.oauth.log.LogUtil;

public class SmallBoyManager {

    private FloatRelativeLayoutView mDefaultBoy = null;
    private TextView mBubbleText;
    private ImageView mSprite;

    /**
     * A view without window parameters gets left-top ones at (0, 0). Otherwise its existing
     * parameters, which drags have been updating, are reused.
     */
    public void showBoy(Activity activity, FloatRelativeLayoutView boy) {
        if (boy.getWindowLayoutParams() == null) {
            WindowManager.LayoutParams params = ViewUtil.getLeftTopWindowLayout();
            params.x = 0;
            params.y = 0;
            showBoyWithLayout(activity, boy, params);
        } else {
            showBoyWithLayout(activity, boy, boy.getWindowLayoutParams());
        }
    }

    private void showBoyWithLayout(Context activity, FloatRelativeLayoutView boy,
            WindowManager.LayoutParams layoutParams) {
        updateUserMsgCount(activity);
        // The parameters are set on the view before it is added, so drags update the same object
        // the window was given.
        boy.setWindowLayoutParams(layoutParams);
        ViewUtil.addViewToTop(activity, boy.getRootView(), layoutParams);
    }

    /**
     * context must be an Activity, because it is cast for doGetMsgCount. The request time is
     * stored when the request is sent, not when the answer arrives.
     */
    public void updateUserMsgCount(Context context) {
        AccountManager accountManager = (AccountManager) GCInternal.getInstance().getService(
                "account_service");
        if (!accountManager.isLogin()) {
            return;
        }
        GameCenterSDK.getInstance().doGetMsgCount(new ApiCallback() {

            @Override
            public void onSuccess(String content, int code) {
                // content must be a decimal integer; anything else makes parseInt throw inside
                // this callback.
                int n = Integer.parseInt(content);
                refreshBubbleText(n);
            }

            @Override
            public void onFailure(String content, int code) {
                LogUtil.i("NearMeOauth", "get msg count error");
                if (mBubbleText != null) {
                    mBubbleText.setVisibility(View.GONE);
                }
            }
        }, (Activity) context);
        SPUtil.getInstance().saveLongPreByTag("open.last_get_msg_time", System.currentTimeMillis());
    }

    /**
     * Example: 7 shows "7" and 99 shows "99". A count of 100 or more shows the keke_max_msg_count
     * string, and 0 or less hides the badge.
     */
    private void refreshBubbleText(int n) {
        if (n > 0 && mBubbleText != null) {
            if (n < 100) {
                String count = String.valueOf(n);
                mBubbleText.setText(count);
            } else {
                mBubbleText.setText(GetResource.getStringResource("keke_max_msg_count"));
            }
            mBubbleText.setVisibility(View.VISIBLE);
        } else {
            if (mBubbleText != null) {
                mBubbleText.setVisibility(View.GONE);
            }
        }
    }

    public void dismissBubble(Context context) {
        if (mBubbleText != null) {
            mBubbleText.setVisibility(View.GONE);
        }
    }

    /**
     * The first call inflates the view and reads the saved position. Later calls reuse the view
     * with its current parameters and only replace the callback. Either way, the sprite ends fully
     * opaque with a fade queued.
     */
    public void showDefaultBoy(Activity activity, IBoyAction callback) {
        if (mDefaultBoy == null) {
            LayoutInflater inflater = LayoutInflater.from(activity);
            mDefaultBoy = (FloatRelativeLayoutView) inflater.inflate(
                    GetResource.getLayoutResource("keke_float_bubble_view"), null);
            mBubbleText = (TextView) mDefaultBoy.findViewById(GetResource.getIdResource("bubble_message_count"));
            mSprite = (ImageView)mDefaultBoy.findViewById(GetResource.getIdResource("keke_bubble"));
            String position = SPUtil.getInstance().getStringPreByTag("open.boy_position");
            WindowManager.LayoutParams params = ViewUtil.getLeftTopWindowLayout();
            if (!TextUtils.isEmpty(position)) {
                // Example: "120;340" puts the view at (120, 340). With "120" only x is set before
                // the index lookup fails. A non-numeric x leaves both values as
                // getLeftTopWindowLayout gave them.
                try {
                    params.x = Integer.parseInt(position.split(";")[0]);
                    params.y = Integer.parseInt(position.split(";")[1]);
                } catch (Exception e) {
                    // ignore
                }
            }
            mDefaultBoy.setWindowLayoutParams(params);
            mDefaultBoy.setCallback(callback);
            GCInternal.getInstance().whetherShowTopWebView(activity);
            showBoy(activity, mDefaultBoy);
        } else {
            mDefaultBoy.setCallback(callback);
            GCInternal.getInstance().whetherShowTopWebView(activity);
            showBoyWithLayout(activity, mDefaultBoy, mDefaultBoy.getWindowLayoutParams());
        }
        setSpriteAlpha(PRESS_SPRITE_ALPHA);
        prepareToChangeAlpha();
    }

    public FloatRelativeLayoutView getDefaultBoy() {
        return mDefaultBoy;
    }

    public void dimissDefaultBoy(Activity activity) {
        if (mDefaultBoy == null) {
            return;
        }
        ViewUtil.removeViewInTop(activity, mDefaultBoy);
        // Clearing the field makes the next showDefaultBoy inflate a new view and reread the saved
        // position, so saveBoyPosition must run before this to keep a dragged position.
        mDefaultBoy = null;
    }

    /**
     * Handler() binds to the looper of the thread that constructs this manager, so that must be a
     * looper thread such as the main thread.
     */
    private Handler mAlphaHandler = new Handler();
    private int PRESS_SPRITE_ALPHA = 255;
    private int OTHER_SPRITE_ALPHA = 80;

    public void prepareToChangeAlpha() {
        // Posts without cancelling an earlier pending fade.
        mAlphaHandler.postDelayed(mAlphaRunnable, 5000);
    }

    private Runnable mAlphaRunnable = new Runnable() {
        public void run() {
            setSpriteAlpha(OTHER_SPRITE_ALPHA);
        }
    };

    public void removeAlphaChange() {
        if (mAlphaHandler != null) {
            mAlphaHandler.removeCallbacks(mAlphaRunnable);
        }
    }

    public void setSpriteAlpha(int alpha) {
        if (mSprite != null) {
            // Sets the background drawable's alpha on a 0 to 255 scale. The sprite must have a
            // background, since getBackground is used without a null check.
            mSprite.getBackground().setAlpha(alpha);
        }
    }

    public void saveBoyPosition() {
        if (mDefaultBoy != null) {
            WindowManager.LayoutParams params = mDefaultBoy.getWindowLayoutParams();
            if (params != null) {
                String boyPosition = params.x + ";" + params.y;
                SPUtil.getInstance().saveStringPreByTag("open.boy_position",
                    boyPosition);
            }
        }
    }
}

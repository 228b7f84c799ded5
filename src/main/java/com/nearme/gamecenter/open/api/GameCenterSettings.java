package com.nearme.gamecenter.open.api;

/**
 * What the game hands to GameCenterSDK.init: its app key and secret, and the switches the SDK
 * reads. The game subclasses it; onForceReLogin tells it that its login has expired.
 */
public abstract class GameCenterSettings {

    public static boolean isDebugModel = false;

    /**
     * Static, so one value serves every settings object. AccountLoginActivity picks its portrait
     * or landscape layout from it.
     */
    public static boolean isOritationPort = true;

    public static boolean isNeedShowLoading = true;

    public static boolean isNeedFullscreen = false;

    public static boolean proInnerSwitcher = false;

    public String app_key;

    public String app_secret;

    public GameCenterSettings(String app_key, String app_secret) {
        this.app_key = app_key;
        this.app_secret = app_secret;
    }

    public abstract void onForceReLogin();
}

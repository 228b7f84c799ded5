package com.nearme.gamecenter.open.api;

/**
 * Flags shared by the re-login flow: RELOGIN_STATUS asks for a re-login once the floating page
 * closes, SWITCH_DIA_ON is true while the account picker is open.
 */
public class ApiParams {

    /**
     * Static, so there is one value per process whatever the SDK instance.
     */
    public static boolean RELOGIN_STATUS = false;

    public static boolean SWITCH_DIA_ON = false;
}

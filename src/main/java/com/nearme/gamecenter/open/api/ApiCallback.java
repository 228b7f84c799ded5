package com.nearme.gamecenter.open.api;

/**
 * Result of an SDK call: content is the reply or message, code the result code (1001 = ok,
 * 1002 = not logged in, 1003 = network error, ... as Util.getStringByCode names them).
 */
public interface ApiCallback {

    /**
     * doLogin also reports 2001 here when a login is already current.
     */
    public void onSuccess(String content, int code);

    public void onFailure(String content, int code);
}

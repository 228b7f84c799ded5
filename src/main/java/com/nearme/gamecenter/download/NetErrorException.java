/*
 * Checked exception that adds nothing beyond its message.
 */
package com.nearme.gamecenter.download;

public class NetErrorException extends Exception {

    private static final long serialVersionUID = -4214396456438025642L;

    public NetErrorException(String s) {
        super(s);
    }
}

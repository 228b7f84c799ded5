/*
 * Checked exception with just a message and no other state.
 */
package com.nearme.gamecenter.download;

public class ReadTaskFileException extends Exception {

    private static final long serialVersionUID = -987388795353475400L;

    public ReadTaskFileException(String s) {
        super(s);
    }
}

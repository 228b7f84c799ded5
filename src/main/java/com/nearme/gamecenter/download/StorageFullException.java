/*
 * Checked exception that holds only the message it is given.
 */
package com.nearme.gamecenter.download;

public class StorageFullException extends Exception {

    private static final long serialVersionUID = 772788333425079289L;

    public StorageFullException(String s) {
        super(s);
    }
}

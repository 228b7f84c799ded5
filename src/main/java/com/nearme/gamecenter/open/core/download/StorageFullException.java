/*
 * A checked exception that carries only a detail message and a fixed serialVersionUID.
 */
package com.nearme.gamecenter.open.core.download;

public class StorageFullException extends Exception {

    private static final long serialVersionUID = 772788333425079289L;

    public StorageFullException(String detailMessage) {
        super(detailMessage);
    }

}

/*
 * A checked exception that carries only a detail message and a fixed serialVersionUID.
 */
package com.nearme.gamecenter.open.core.download;

public class ReadTaskFileException extends Exception {

    private static final long serialVersionUID = -987388795353475400L;

    public ReadTaskFileException(String detailMessage) {
        super(detailMessage);
    }

}

/*
 * A checked exception that carries only a detail message and a fixed serialVersionUID.
 */
package com.nearme.gamecenter.open.core.download;

public class CreateTaskFileException extends Exception {

    private static final long serialVersionUID = -7064853511275392926L;

    public CreateTaskFileException(String detailMessage) {
        super(detailMessage);
    }

}

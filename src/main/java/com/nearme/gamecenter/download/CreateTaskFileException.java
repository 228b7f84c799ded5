/*
 * Checked exception that carries only a message string.
 */
package com.nearme.gamecenter.download;

public class CreateTaskFileException extends Exception {

    private static final long serialVersionUID = -7064853511275392926L;

    public CreateTaskFileException(String s) {
        super(s);
    }
}

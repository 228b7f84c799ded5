/*
 * Checked exception that carries only a message string.
 */
package com.nearme.gamecenter.download;

public class PatchUpdateError extends Exception {

    private static final long serialVersionUID = -7519918655073809456L;

    public PatchUpdateError(String s) {
        super(s);
    }
}

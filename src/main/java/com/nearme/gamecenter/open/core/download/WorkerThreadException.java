/*
 * A checked exception that carries only a detail message and a fixed serialVersionUID.
 */
package com.nearme.gamecenter.open.core.download;

public class WorkerThreadException extends Exception {

    private static final long serialVersionUID = 3758155485190124983L;

    public WorkerThreadException(String detailMessage) {
        super(detailMessage);
    }

}

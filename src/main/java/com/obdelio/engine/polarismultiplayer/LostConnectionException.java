package com.obdelio.engine.polarismultiplayer;

import java.io.IOException;

/**
 * The LostConnectionException class signals that a connection was lost.
 */
public class LostConnectionException extends IOException {
    /**
     * Kept fixed so serialized instances stay compatible across builds. As an IOException subtype
     * it is also caught by plain IOException handlers.
     */
    private static final long serialVersionUID = -123L;

    /**
     * Construct a LostConnectionException with no detail message.
     */
    public LostConnectionException() {
        super ();
    }

    /**
     * Constructs a LostConnectionException with the passed detail message.
     * @param s the detail message.
     */
    public LostConnectionException(String s) {
        super(s);
    }

    /**
     * Constructs a LostConnectionException with the specified exception and detail message.
     * @param s the detail message
     * @param t the cause
     */
    public LostConnectionException(String s, Throwable t) {
        super(s, t);
    }

    /**
     * Constructs a LostConnectionException with the specified exception.
     * @param t the cause
     */
    public LostConnectionException(Throwable t) {
        super(t);
    }
}

/*
 * Base unchecked exception that keeps an optional root throwable beside the message and prints
 * that root's description on a second line in toString.
 */
package com.bellano.library.exception;

public class WBRuntimeException extends RuntimeException {

    private Throwable root;

    public WBRuntimeException() {

    }

    public WBRuntimeException(String message) {
        super(message);
    }

    /**
     * The throwable goes into root and is not passed on to RuntimeException, so toString is where
     * it shows.
     */
    public WBRuntimeException(String message, Throwable t) {
        super(message);
        root = t;
    }

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer(super.toString());
        buffer.append("\n  ");
        if (root != null) {
            buffer.append(root.toString());
        }
        return buffer.toString();
    }
}

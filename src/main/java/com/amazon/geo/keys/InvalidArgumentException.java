/*
 * A RuntimeException, so callers need not declare or catch it; it carries only a message and no
 * cause.
 */
package com.amazon.geo.keys;

/**
 * Unchecked. Thrown for a request that cannot be built from its input (a missing package or
 * required parameter) or that the service rejected as malformed (status 400).
 */
public class InvalidArgumentException extends RuntimeException {

    private static final long serialVersionUID = -1L;

    public InvalidArgumentException(String msg) {
        super(msg);
    }
}

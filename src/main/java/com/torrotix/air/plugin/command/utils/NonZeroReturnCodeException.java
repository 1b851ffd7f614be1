/*
 * A message-only runtime exception, raised without a throws declaration.
 */
package com.torrotix.air.plugin.command.utils;

public class NonZeroReturnCodeException extends RuntimeException {

    public NonZeroReturnCodeException(String message) {
        super(message);
    }
}

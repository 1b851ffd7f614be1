/*
 * An unchecked exception that carries only a message, so callers need not declare it.
 */
package com.torrotix.air.plugin.command.utils;

public class DatasetException extends RuntimeException {

    public DatasetException(String message) {
        super(message);
    }
}

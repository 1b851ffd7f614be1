/*
 * Unchecked and message-only; throwing it needs no throws clause.
 */
package com.torrotix.air.plugin.command.utils;

public class FileException extends RuntimeException {

    public FileException(String message) {
        super(message);
    }
}

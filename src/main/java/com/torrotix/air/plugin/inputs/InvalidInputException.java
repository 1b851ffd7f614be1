/*
 * Unchecked exception whose only content is the message passed in.
 */
package com.torrotix.air.plugin.inputs;

public class InvalidInputException extends RuntimeException {

    public InvalidInputException(String message) {
        super(message);
    }
}

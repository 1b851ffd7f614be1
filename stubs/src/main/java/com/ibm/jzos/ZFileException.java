/*
 * Stand-in for the z/OS toolkit's exception of a failed data set operation.
 */
package com.ibm.jzos;

import java.io.IOException;

public class ZFileException extends IOException {
    public ZFileException(String message) {
        super(message);
    }
}

/*
 * Stand-in for the z/OS toolkit's exception of a failed system service, with its return code.
 */
package com.ibm.jzos;

public class RcException extends RuntimeException {
    private final int rc;

    public RcException(String message, int rc) {
        super(message + " (rc=" + rc + ")");
        this.rc = rc;
    }

    public int getRc() {
        return rc;
    }
}

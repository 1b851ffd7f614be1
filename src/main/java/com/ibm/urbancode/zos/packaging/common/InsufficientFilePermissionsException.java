package com.ibm.urbancode.zos.packaging.common;

import java.io.FileNotFoundException;

/**
 * A file exists but lacks the permissions that the step needs.
 */
public class InsufficientFilePermissionsException extends FileNotFoundException {

    public InsufficientFilePermissionsException(String message) {
        super(message);
    }
}

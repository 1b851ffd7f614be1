/*
 * Checks that a version type string is FULL or INCREMENTAL, ignoring case, and throws
 * InvalidInputException otherwise; build it with the value, then call validate.
 */
package com.torrotix.air.plugin.inputs;

public class VersionTypeValidator {
    private final String versionType;

    public VersionTypeValidator(String versionType) {
        this.versionType = versionType;
    }

    public void validate() {
        // Rejects only when both checks fail, so "full" or "Incremental" passes but "PARTIAL"
        // throws.
        if (versionTypeIsNotFull() && versionTypeIsNotIncremental()) {
            throw new InvalidInputException("Invalid version type - " + versionType + ". Version Type must be either " + "FULL" + " or " + "INCREMENTAL");
        }
    }

    private boolean versionTypeIsNotIncremental() {
        return !versionType.equalsIgnoreCase("INCREMENTAL");
    }

    private boolean versionTypeIsNotFull() {
        return !versionType.equalsIgnoreCase("FULL");
    }
}

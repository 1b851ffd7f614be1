/*
 * Checks that a version type string names a constant of the VersionType enum and fails with a
 * message listing every allowed constant when it does not.
 */
package com.torrotix.air.plugin.command;

import com.ibm.team.enterprise.automation.common.VersionType;

import java.util.Arrays;

public class VersionTypeValidator {

    private VersionTypeValidator() {
    }

    /**
     * Utility method to validate the input version type. Input versionType is compared against the
     * defined VersionType Enum values.
     * @param versionType
     * @throws IllegalArgumentException if versionType provided is not defined in VersionType Enum
     */
    public static void validate(String versionType) {
        try {
            // If enum does not have a corresponding value, then IllegalArgumentException is thrown
            VersionType.valueOf(versionType.toUpperCase());
        }
        catch (IllegalArgumentException e) {
            // Input is upper-cased before lookup, so letter case does not matter; a null input
            // fails at toUpperCase before reaching this catch.
            throw new IllegalArgumentException(
                    "Invalid Version Type. Allowed values are " + Arrays.toString(VersionType.values()));
        }
    }
}

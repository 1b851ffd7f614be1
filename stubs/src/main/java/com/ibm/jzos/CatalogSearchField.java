/*
 * Stand-in for the z/OS toolkit's field of a catalog search entry.
 */
package com.ibm.jzos;

public class CatalogSearchField {
    private final String value;

    CatalogSearchField(String value) {
        this.value = value;
    }

    public String getFString() {
        return value;
    }
}

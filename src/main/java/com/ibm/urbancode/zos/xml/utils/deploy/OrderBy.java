package com.ibm.urbancode.zos.xml.utils.deploy;

/**
 * The order of the containers by name, and of the resources by name within each.
 */
public enum OrderBy {
    ASC, DESC
}

/*
 * Stand-in for the build toolkit's version types of a component version.
 */
package com.ibm.team.enterprise.automation.common;

public enum VersionType {
    FULL, INCREMENTAL, LINKED
}

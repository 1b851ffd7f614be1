package com.ibm.urbancode.zos.generate.artifact.info;

/**
 * What a deployment did to a resource, as its rollback manifest records it.
 */
public enum DeploymentAction {
    CREATED, UPDATED
}

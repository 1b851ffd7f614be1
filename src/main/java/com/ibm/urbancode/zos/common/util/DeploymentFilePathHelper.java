package com.ibm.urbancode.zos.common.util;

import java.io.File;

/**
 * Paths of the deployed versions on the agent: each deployed version of a component is a folder
 * named by the version in {@code <deployBasePath>/<resourceId>/<componentName>}.
 */
public final class DeploymentFilePathHelper {

    private DeploymentFilePathHelper() {
    }

    public static String getComponentPathInDeployBasePath(String deployBasePath, String resourceId, String componentName) {
        return deployBasePath + File.separator + resourceId + File.separator + componentName;
    }
}

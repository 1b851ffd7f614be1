package com.ibm.urbancode.zos.generate.artifact.info.utils;

/**
 * What ServerManifest needs to get a version's package manifest from the server.
 */
public interface ServerInputs {
    String getVersionName();

    String getVersionId();
}

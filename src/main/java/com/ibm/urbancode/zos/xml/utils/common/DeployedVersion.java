/*
 * Locates one deployed version's folder from the step's input properties and reads the two
 * manifests stored in it. exist lets a caller check the folder first; each getter opens its file
 * afresh on every call and throws if the file is absent.
 */
package com.ibm.urbancode.zos.xml.utils.common;

import com.ibm.urbancode.zos.common.util.DeploymentFilePathHelper;
import com.ibm.urbancode.zos.xml.utils.deploy.PackageManifest;
import com.ibm.urbancode.zos.xml.utils.rollback.RollbackManifest;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import javax.xml.stream.XMLStreamException;

/**
 * A version as deployed on the agent: the folder {@code <deployBasePath>/<resourceId>/<componentName>/<versionName>}
 * holding the version's packageManifest.xml and rollbackManifest.xml.
 */
public class DeployedVersion {
    private final File folder;

    public DeployedVersion(Properties inputProperties) {
        // Each input is trimmed and a missing one counts as empty; e.g. /deploy, r1, comp and 1.0
        // give /deploy/r1/comp/1.0.
        folder = new File(DeploymentFilePathHelper.getComponentPathInDeployBasePath(
                inputProperties.getProperty("deployBasePath", "").trim(), inputProperties.getProperty("resourceId", "").trim(),
                inputProperties.getProperty("componentName", "").trim()), inputProperties.getProperty("versionName", "").trim());
    }

    public boolean exist() {
        return folder.isDirectory();
    }

    public PackageManifest getPackageManifest() throws XMLStreamException, IOException {
        // The stream is closed once parsing ends; a missing file throws FileNotFoundException.
        try (InputStream in = new FileInputStream(new File(folder, "packageManifest.xml"))) {
            return PackageManifest.read(in);
        }
    }

    public RollbackManifest getRollbackManifest() throws XMLStreamException, IOException {
        try (InputStream in = new FileInputStream(new File(folder, "rollbackManifest.xml"))) {
            return RollbackManifest.read(in);
        }
    }
}

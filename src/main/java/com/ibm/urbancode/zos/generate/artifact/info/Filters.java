package com.ibm.urbancode.zos.generate.artifact.info;

import java.util.Map;

/**
 * The template of one generated property and the filters that choose its items. An empty filter
 * lets every item pass.
 */
public interface Filters {
    LoopType getLoopType();

    String getTemplate();

    String getSourceContainer();

    String getTargetDataset();

    String getResource();

    String getDeployType();

    /** Values may be of any type and are compared as text; the map may be null. */
    Map<String, ?> getCustomProperties();

    DeploymentAction getDeploymentAction();
}

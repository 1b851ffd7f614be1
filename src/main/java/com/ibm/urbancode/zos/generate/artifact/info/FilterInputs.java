/*
 * Mutable Filters filled from step inputs: the loop type and the template are fixed at
 * construction, and every other filter is set afterwards, each one left null letting every item
 * pass.
 */
package com.ibm.urbancode.zos.generate.artifact.info;

import java.util.Map;

/**
 * The filters of one generated property as the step's inputs give them.
 */
public class FilterInputs implements Filters {
    /**
     * Decides which container list and which kind of item ArtifactInfo walks.
     */
    private final LoopType loopType;
    private final String template;
    private String sourceContainer;
    private String targetDataset;
    private String resource;
    private String deployType;
    /**
     * Narrows the interface's Map<String, ?> to text values; when null, ArtifactInfo skips the
     * custom check.
     */
    private Map<String, String> customProperties;
    /**
     * Null turns off the action filter; otherwise only items whose recorded action has this name,
     * ignoring case, pass.
     */
    private DeploymentAction deploymentAction;

    public FilterInputs(LoopType loopType, String template) {
        this.loopType = loopType;
        this.template = template;
    }

    @Override
    public LoopType getLoopType() {
        return loopType;
    }

    @Override
    public String getTemplate() {
        return template;
    }

    @Override
    public String getSourceContainer() {
        return sourceContainer;
    }

    public void setSourceContainer(String sourceContainer) {
        this.sourceContainer = sourceContainer;
    }

    @Override
    public String getTargetDataset() {
        return targetDataset;
    }

    public void setTargetDataset(String targetDataset) {
        this.targetDataset = targetDataset;
    }

    @Override
    public String getResource() {
        return resource;
    }

    public void setResource(String resource) {
        this.resource = resource;
    }

    @Override
    public String getDeployType() {
        return deployType;
    }

    public void setDeployType(String deployType) {
        this.deployType = deployType;
    }

    @Override
    public Map<String, String> getCustomProperties() {
        return customProperties;
    }

    public void setCustomProperties(Map<String, String> customProperties) {
        this.customProperties = customProperties;
    }

    @Override
    public DeploymentAction getDeploymentAction() {
        return deploymentAction;
    }

    public void setDeploymentAction(DeploymentAction deploymentAction) {
        this.deploymentAction = deploymentAction;
    }
}

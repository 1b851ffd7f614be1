/*
 * Records the outcome of a deployment or rollback of one version in one environment in a remote Z
 * Inventory table through ZInventoryHttpService. The two static entry points return early when the
 * skip system property is set; otherwise they build an instance holding the version and
 * environment ids and pick a path. A plain deploy posts the resources built by
 * ZInventoryRequestGenerator together with a deploy time. A linked-version deploy merges those
 * resources with existing inventory data, posts them, and writes them to zInventory.json in the
 * working directory for later deploy steps. Rollbacks send the environment and version as request
 * parameters.
 */
package com.ibm.urbancode.zos.zinventory;

import com.ibm.urbancode.zos.common.util.Console;
import com.ibm.urbancode.zos.common.util.FileHelper;
import com.torrotix.air.plugin.command.version.rollback.RollbackPackageInputs;
import com.torrotix.air.plugin.inputs.DeployPackageInputs;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.xml.stream.XMLStreamException;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class ZInventoryTable {

    private static final String ENVIRONMENT = "environment";

    private static final String VERSION = "version";

    private static final String DEPLOY_TIME = "deploy-time";

    private static final String RESOURCES = "resources";

    private static final String OVERWRITE_UPDATED_FILES = "overwriteUpdatedFiles";

    private static final String VERSION_NAME_GLOB = "versionNameGlob";

    private static final String ENVIRONMENTS = "environments";

    private static final String COMPONENTS = "components";

    /**
     * Package-private name of the system property read by shouldSkipUpdateToZInventory.
     */
    static final String SKIP_Z_INVENTORY_UPDATE = "skipZInventoryUpdate";

    private final String environmentId;

    private final String versionId;

    public ZInventoryTable(String versionId, String environmentId) {
        this.versionId = versionId;
        this.environmentId = environmentId;
    }

    /**
     * A linked version goes through the merge path, which sends no deploy time; any other deploy
     * sends the time taken from the TimeTracker.
     */
    public static void updateDeploymentData(DeployPackageInputs pluginInputs,
            TimeTracker timeTracker, String componentVersionWorkingDir) throws IOException, XMLStreamException, JSONException, URISyntaxException {
        if (shouldSkipUpdateToZInventory()) {
            return;
        }

        Console.printActionTitle("Z Inventory Table Update:");
        ZInventoryTable zInventoryTable = new ZInventoryTable(pluginInputs.getVersionId(), pluginInputs.getEnvironmentId());
        if (pluginInputs.isLinkedVersion()) {
            zInventoryTable.updateForDeployWithLinkedVersion(pluginInputs, componentVersionWorkingDir);
        } else {
            zInventoryTable.updateForDeploy(timeTracker.getDeployTime(), componentVersionWorkingDir);
        }
    }

    /**
     * The non-risky rollback differs from the plain rollback only by the extra
     * overwriteUpdatedFiles=false parameter.
     */
    public static void updateRollbackData(RollbackPackageInputs pluginInputs) throws IOException, URISyntaxException {
        if (shouldSkipUpdateToZInventory()) {
            return;
        }

        Console.printActionTitle("Z Inventory Table Update:");
        ZInventoryTable zInventoryTable = new ZInventoryTable(pluginInputs.getVersionId(), pluginInputs.getEnvironmentId());
        if (pluginInputs.shouldRollbackNonRiskyArtifacts()) {
            zInventoryTable.updateForNonRiskyRollback();
        } else {
            zInventoryTable.updateForRollback();
        }
    }

    /**
     * An unset property defaults to "false"; Boolean.parseBoolean accepts "true" in any letter
     * case, so "TRUE" skips, but "yes" or "1" does not.
     */
    static boolean shouldSkipUpdateToZInventory() {
        return Boolean.parseBoolean(System.getProperty(SKIP_Z_INVENTORY_UPDATE, "false"));
    }

    private void updateForDeployWithLinkedVersion(DeployPackageInputs pluginInputs, String componentVersionWorkingDir) throws JSONException, XMLStreamException, IOException, URISyntaxException {
        JSONObject requestBody = new JSONObject();
        requestBody.put(ENVIRONMENT, environmentId);
        requestBody.put(VERSION, versionId);

        // The resources are built from the working directory before the existing inventory data is
        // looked up.
        JSONArray resources = getResources(componentVersionWorkingDir);
        Optional<String> currentZInventoryData = getCurrentZInventoryData(pluginInputs, componentVersionWorkingDir);
        // When existing data is found, it is merged with the new resources; otherwise only
        // resources whose operation-type is DEPLOY are sent.
        if (currentZInventoryData.isPresent()) {
            resources = ZInventoryDataMerger.mergeData(resources, new JSONArray(currentZInventoryData.get()));
        }
        else {
            resources = getDeployedResources(resources);
        }
        requestBody.put(RESOURCES, resources);

        ZInventoryHttpService.addDeploymentDataToZInventoryTable(requestBody.toString());
        // The file is written only after the HTTP call returns without throwing, and a later step
        // in the same working directory reads it in getCurrentZInventoryData instead of querying
        // the server.
        storeZInventoryResourcesToFileForSuccessiveDeploySteps(resources, componentVersionWorkingDir);
    }

    /**
     * Looks in three places in turn: the local zInventory.json file, then a server search by
     * environment and component, then, if the server throws UnsupportedZInventoryOperation, a
     * search by version name.
     */
    private Optional<String> getCurrentZInventoryData(DeployPackageInputs pluginInputs, String componentVersionWorkingDir) throws IOException, JSONException, URISyntaxException {
        String zInventoryJsonFilePath = componentVersionWorkingDir + File.separator + "zInventory.json";
        if (FileHelper.isFileExist(zInventoryJsonFilePath)) {
            return Optional.of(FileHelper.getFileContent(zInventoryJsonFilePath));
        }

        try {
            return Optional.of(getAllActiveZInventoryDataFromServerForEnvAndComponent(pluginInputs.getComponentId(), pluginInputs.getEnvironmentId()));
        } catch(UnsupportedZInventoryOperation e) {
            // An empty from-version type means the search uses this deploy's own version name;
            // otherwise it uses the from-version name.
            if(pluginInputs.getFromVersionType().isEmpty()) {
                return Optional.of(getCurrentZInventoryDataFromServer(pluginInputs.getVersionName()));
            }
            return Optional.of(getCurrentZInventoryDataFromServer(pluginInputs.getFromVersionName()));
        }
    }

    /**
     * With componentId C1 and environmentId E1, the body is
     * {"environments":["E1"],"components":["C1"]}.
     */
    private String getAllActiveZInventoryDataFromServerForEnvAndComponent(String componentId, String environmentId) throws IOException, URISyntaxException, JSONException, UnsupportedZInventoryOperation {
        JSONObject requestBody = new JSONObject();

        JSONArray environments = new JSONArray();
        environments.put(environmentId);

        JSONArray components = new JSONArray();
        components.put(componentId);

        requestBody.put(ENVIRONMENTS, environments);
        requestBody.put(COMPONENTS, components);

        return ZInventoryHttpService.searchDataInZInventoryTable(requestBody.toString());
    }

    private void updateForRollback() throws IOException, URISyntaxException {
        List<NameValuePair> params = getConstantRollbackParams();
        ZInventoryHttpService.rollbackDataInZInventoryTable(params);
    }

    /**
     * The parameters are sent in order: environment, version, then overwriteUpdatedFiles=false.
     */
    private void updateForNonRiskyRollback() throws IOException, URISyntaxException {
        List<NameValuePair> params = getConstantRollbackParams();
        params.add(new BasicNameValuePair(OVERWRITE_UPDATED_FILES, "false"));
        ZInventoryHttpService.rollbackDataInZInventoryTable(params);
    }

    /**
     * Builds a new mutable ArrayList on each call, so updateForNonRiskyRollback can append to it
     * without affecting the other path.
     */
    private List<NameValuePair> getConstantRollbackParams() {
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair(ENVIRONMENT, environmentId));
        params.add(new BasicNameValuePair(VERSION, versionId));
        return params;
    }

    /**
     * The environment list is always this instance's single environment id, and versionName is
     * sent as the glob value.
     */
    private String getCurrentZInventoryDataFromServer(String versionName) throws JSONException, IOException, URISyntaxException {
        JSONObject requestBody = new JSONObject();
        JSONArray environments = new JSONArray();
        environments.put(environmentId);
        requestBody.put(ENVIRONMENTS, environments);
        requestBody.put(VERSION_NAME_GLOB, versionName);

        return ZInventoryHttpService.searchDataInZInventoryTable(requestBody.toString());
    }

    /**
     * getString throws JSONException when a resource has no operation-type, and the match is
     * case-sensitive; for operation types DEPLOY, DELETE, deploy only the first resource is kept.
     */
    private JSONArray getDeployedResources(JSONArray resources) throws JSONException {
        JSONArray deployedResources = new JSONArray();
        for (int i = 0; i < resources.length(); i++) {
            JSONObject resource = resources.getJSONObject(i);
            String operationType = resource.getString("operation-type");
            if(operationType.equals("DEPLOY")) {
                deployedResources.put(resource);
            }
        }
        return deployedResources;
    }

    private void storeZInventoryResourcesToFileForSuccessiveDeploySteps(JSONArray updatedResources, String componentVersionWorkingDir) throws JSONException, IOException {
        String filePath = componentVersionWorkingDir + File.separator + "zInventory.json";
        // The array is written as JSON indented by four spaces.
        FileHelper.writeStringToFile(updatedResources.toString(4), filePath);
    }

    /**
     * Unlike the linked-version path, this path makes no HTTP call when there are no resources; it
     * prints a message and returns.
     */
    private void updateForDeploy(long deployTime, String componentVersionWorkingDir) throws XMLStreamException, JSONException, IOException, URISyntaxException {
        JSONObject requestBody = new JSONObject();
        requestBody.put(ENVIRONMENT, environmentId);
        requestBody.put(VERSION, versionId);
        requestBody.put(DEPLOY_TIME, deployTime);

        JSONArray resources = getResources(componentVersionWorkingDir);
        if (resources.length() == 0) {
            Console.printProcessOutput("No artifacts found to update in Z Inventory.");
            return;
        }

        requestBody.put(RESOURCES, resources);

        ZInventoryHttpService.addDeploymentDataToZInventoryTable(requestBody.toString());
    }

    /**
     * A new generator is created on each call, and each deploy path calls this method once.
     */
    private JSONArray getResources(String componentVersionWorkingDir) throws XMLStreamException, IOException {
        ZInventoryRequestGenerator zInventoryRequestGenerator = new ZInventoryRequestGenerator(componentVersionWorkingDir);
        return zInventoryRequestGenerator.buildRequestPayload();
    }
}

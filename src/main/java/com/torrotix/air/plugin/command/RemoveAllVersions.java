/*
 * Runs as a standalone step that removes every version of a component from an environment through
 * EnvironmentClient and cleans the matching version directories under the deploy base path. main
 * loads step properties through AirPluginTool, checks the names and that the component directory
 * exists, then calls deleteAllVersions with the negation of isDryRun. In a dry run it only lists
 * the returned version names; otherwise it passes each version's directory to FileHelper.cleanDir.
 * The process ends with exit code 0, or 8 on a failed check or any exception.
 */
package com.torrotix.air.plugin.command;

import com.ibm.urbancode.zos.common.util.DeploymentFilePathHelper;
import com.ibm.urbancode.zos.common.util.FileHelper;
import com.ibm.urbancode.zos.dataset.util.DatasetHelper;
import com.torrotix.airplugins.AirPluginTool;
import com.torrotix.ud.client.EnvironmentClient;

import java.io.File;
import java.net.URI;
import java.util.Properties;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;

public class RemoveAllVersions {

	public static void main(String[] args) {

		// 8 is the exit code for every failure path, both the checks and the catch below.
		int ERR_CODE = 8;

		try {
			/* Create plugin object and set properties */ 
			AirPluginTool apTool = new AirPluginTool(args[0], args[1]);
			Properties inputProperties = apTool.getStepProperties();
			
			boolean isDryRun = Boolean.parseBoolean(inputProperties.getProperty("isDryRun"));
			String resourceId = inputProperties.getProperty("resourceId");
			String applicationName = inputProperties.getProperty("applicationName");
			String environmentName = inputProperties.getProperty("environmentName");
			String componentName = inputProperties.getProperty("componentName");
			String deployBasePath = inputProperties.getProperty("deployBasePath");
			
			// System.exit ends the process at once, so each failed check stops the step before any
			// later line runs.
			if(DatasetHelper.isNullOrEmpty(applicationName)) {
				System.out.println(" [Error] Application name is either null or empty.");
				System.exit(ERR_CODE);	
			}
			
			if(DatasetHelper.isNullOrEmpty(environmentName)) {
				System.out.println(" [Error] Environment name is either null or empty.");
				System.exit(ERR_CODE);	
			}
			
			if(DatasetHelper.isNullOrEmpty(componentName)) {
				System.out.println(" [Error] Component name is either null or empty.");
				System.exit(ERR_CODE);	
			}
			
			if(DatasetHelper.isNullOrEmpty(deployBasePath)) {
				System.out.println(" [Error] Deploy base path is either null or empty.");
				System.exit(ERR_CODE);	
			}

			String pathContainsVersions = DeploymentFilePathHelper.getComponentPathInDeployBasePath(deployBasePath, resourceId, componentName);
			if (!FileHelper.directoryExist(pathContainsVersions)) {
				System.out.println(" [Error] Component directory does not exist - " + pathContainsVersions);
				System.exit(ERR_CODE);
			}
			
			String udUser = apTool.getAuthTokenUsername();
			String udPass = apTool.getAuthToken();
			// The server address comes from the AH_WEB_URL environment variable, and the
			// credentials come from the plugin's auth token.
			String webUrl = System.getenv("AH_WEB_URL");
			
			EnvironmentClient envClient = new EnvironmentClient(new URI(webUrl), udUser, udPass);
			
			// The flag is false in a dry run, and the returned array is listed in both modes.
			JSONArray versions = envClient.deleteAllVersions(environmentName, applicationName, componentName, !isDryRun);
			
			int length = versions.length();
			System.out.println();
			System.out.println("Application : " + applicationName);
			System.out.println("Environment : " + environmentName);
			System.out.println("Component   : " + componentName);
			System.out.println();
			
			if(length > 0) {
				int counter = 0;
				if(isDryRun) {
					System.out.println("Versions to be removed:");
					System.out.println("-----------------------------------");

					for (int i = 0; i < length; i++) {
						JSONObject version = versions.getJSONObject(i);
						if ( null != version && version.has("name") && !DatasetHelper.isNullOrEmpty(version.getString("name"))) {
							counter++;
							System.out.println(version.getString("name"));
						}
					}
				}else {
					// Here counter counts only versions whose directory exists under the component
					// path, so the total can be lower than the number of names printed as removed.
					for (int i = 0; i < length; i++) {
						JSONObject version = versions.getJSONObject(i);
						if ( null != version && version.has("name") && !DatasetHelper.isNullOrEmpty(version.getString("name"))) {
							String versionName = version.getString("name");
							System.out.println("Removed version:" + versionName);
							File versionPathToDel = new File(pathContainsVersions + File.separator + versionName);
							if(versionPathToDel.isDirectory()) {
								counter++;
								FileHelper.cleanDir(versionPathToDel.getCanonicalPath());	
							}
						}
					}
				}
			
				System.out.println("\n Total number of versions - " + counter);
			}else {
				System.out.println("No versions to remove");
			}
			System.exit(0);
		}catch (Exception e) {
			System.out.println("Error while removing all versions: " + e.getMessage());
			e.printStackTrace();
			System.exit(ERR_CODE);
		}
	}
}

/*
 * Inputs shared by the JSON and YAML forms and read by MultiGenerateArtifactInfo. Extending
 * ServerInputs also lets the same object feed ServerManifest.from.
 */
package com.torrotix.air.plugin.command;

import com.ibm.urbancode.zos.generate.artifact.info.FilterInputs;
import com.ibm.urbancode.zos.generate.artifact.info.LoopType;
import com.ibm.urbancode.zos.generate.artifact.info.utils.ServerInputs;
import com.ibm.urbancode.zos.xml.utils.common.DeployedVersion;
import com.ibm.urbancode.zos.xml.utils.deploy.OrderBy;

import java.util.Map;

public interface MultiGenerateInfoInputs extends ServerInputs {
	LoopType getLoopType();

	DeployedVersion getDeployedVersion();

	OrderBy getOrderBy();

	Map<String, FilterInputs> getCombinedProperties();

	boolean isIgnoreUnresolved();

	String getVersionType();
}

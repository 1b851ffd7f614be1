/*
 * Reads the YAML-form plugin properties, where all filters come from one YAML text that
 * YamlInfoParser turns into the property map on each getCombinedProperties call.
 * getValidatedInputs is the only way to create an instance. It requires the filters text, a
 * version id and a version type, with no loop-type limits like those of the JSON form.
 */
package com.torrotix.air.plugin.command;

import com.ibm.team.enterprise.automation.common.VersionType;
import com.ibm.urbancode.zos.generate.artifact.info.FilterInputs;
import com.ibm.urbancode.zos.generate.artifact.info.LoopType;
import com.ibm.urbancode.zos.xml.utils.common.DeployedVersion;
import com.ibm.urbancode.zos.xml.utils.deploy.OrderBy;

import java.util.Map;
import java.util.Properties;

class MultiGenerateInfoYamlInputs implements MultiGenerateInfoInputs{

	public static final String LOOP_TYPE = "loopType";
	public static final String ORDER_BY = "orderBy";
	public static final String FILTERS = "filters";
	public static final String IGNORE_UNRESOLVED = "ignoreUnresolved";
	public static final String DEPLOY_BASE_PATH = "deployBasePath";
	public static final String COMPONENT_NAME = "componentName";
	public static final String VERSION_NAME = "versionName";
	public static final String RESOURCE_ID = "resourceId";
	public static final String VERSION_TYPE = "versionType";
	public static final String VERSION_ID = "versionId";
	public static final String CURRENT_VERSION_ID = "currentVersionId";

	private final LoopType loopType;
	private final OrderBy orderBy;
	private final String filtersYaml;
	private final boolean ignoreUnresolved;
	private final String componentName;
	private final String versionName;
	private final String resourceId;
	private final DeployedVersion deployedVersion;
	private final String versionType;
	private final String versionId;
	private final String currentVersionId;

	private MultiGenerateInfoYamlInputs(Properties inputProperties) {

		// valueOf needs the exact, case-sensitive constant name; an unknown name throws
		// IllegalArgumentException.
		loopType = LoopType.valueOf(inputProperties.getProperty(LOOP_TYPE));
		orderBy = OrderBy.valueOf(inputProperties.getProperty(ORDER_BY));
		// Unlike the other values this one is not trimmed, so YAML of only spaces passes the
		// emptiness check. A missing key leaves null, which then fails in validateInputs.
		filtersYaml = inputProperties.getProperty(FILTERS);
		// Only "true", in any case, gives true; anything else, including a missing value, gives
		// false.
		ignoreUnresolved = Boolean.parseBoolean(inputProperties.getProperty(IGNORE_UNRESOLVED));
		componentName = inputProperties.getProperty(COMPONENT_NAME).trim();
		versionName = inputProperties.getProperty(VERSION_NAME).trim();
		resourceId = inputProperties.getProperty(RESOURCE_ID).trim();
		// DeployedVersion is given the full Properties and reads its own keys from it.
		deployedVersion = new DeployedVersion(inputProperties);
		versionType = inputProperties.getProperty(VERSION_TYPE).trim();
		versionId = inputProperties.getProperty(VERSION_ID).trim();
		currentVersionId = inputProperties.getProperty(CURRENT_VERSION_ID).trim();
	}

	public static MultiGenerateInfoYamlInputs getValidatedInputs(Properties inputProperties) {

		MultiGenerateInfoYamlInputs pluginInputs = new MultiGenerateInfoYamlInputs(inputProperties);
		pluginInputs.validateInputs();

		return pluginInputs;
	}

	private void validateInputs() {

		// Checks run in order and only the first failure is reported.
		if (filtersYaml.isEmpty()) {
			throw new MissingInputException("Filter YAML cannot be empty.");
		}
		if (versionId.isEmpty()) {
			throw new MissingInputException("Version ID cannot be empty.");
		}
		if (versionType.isEmpty()) {
			throw new MissingInputException("Version Type cannot be empty.");
		}
		// Rules beyond non-emptiness are left to VersionTypeValidator.
		VersionTypeValidator.validate(versionType);
	}

	@Override
	public LoopType getLoopType() {
		return loopType;
	}

	@Override
	public OrderBy getOrderBy() {
		return orderBy;
	}

	@Override
	public String getVersionType() {
		return versionType;
	}

	@Override
	public Map<String, FilterInputs> getCombinedProperties() {
		// The loop type is passed so that the parser can give it to every filter it builds.
		return YamlInfoParser.parse(loopType, filtersYaml);
	}

	@Override
	public boolean isIgnoreUnresolved() {
		return ignoreUnresolved;
	}

	public String getComponentName() {
		return componentName;
	}

	public String getVersionId() {
		return versionId;
	}

	public String getCurrentVersionId() {
		return currentVersionId;
	}

	public boolean isLinkedVersion() {
		// Compares ignoring case against the name of the LINKED constant.
		return versionType.equalsIgnoreCase(VersionType.LINKED.name());
	}

	@Override
	public String getVersionName() {
		return versionName;
	}

	public String getResourceId() {
		return resourceId;
	}

	@Override
	public DeployedVersion getDeployedVersion() {
		return deployedVersion;
	}

	public String getFiltersYaml() {
		return filtersYaml;
	}
}

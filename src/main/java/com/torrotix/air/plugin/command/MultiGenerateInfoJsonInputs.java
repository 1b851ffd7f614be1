/*
 * Reads the JSON-form plugin properties into typed, trimmed values. getValidatedInputs is the only
 * way to create an instance, and it checks the values once at creation. Each filter input stays as
 * raw JSON text, and getCombinedProperties passes this object to JsonInfoParser to parse it.
 * Validation requires a template, a version id and a version type. It also limits deployment
 * action and target dataset filters to the loop types that support them.
 */
package com.torrotix.air.plugin.command;

import com.ibm.team.enterprise.automation.common.VersionType;
import com.ibm.urbancode.zos.generate.artifact.info.FilterInputs;
import com.ibm.urbancode.zos.generate.artifact.info.LoopType;
import com.ibm.urbancode.zos.xml.utils.common.DeployedVersion;
import com.ibm.urbancode.zos.xml.utils.deploy.OrderBy;

import java.util.Map;
import java.util.Properties;

class MultiGenerateInfoJsonInputs implements MultiGenerateInfoInputs {

	/**
	 * Each key the constructor reads must be present: getProperty returns null for a missing key,
	 * and the trim call then throws NullPointerException.
	 */
	public static final String LOOP_TYPE = "loopType";
	public static final String ORDER_BY = "orderBy";
	public static final String DEPLOY_TYPE_NAME = "deployTypeName";
	public static final String SRC_DATASET_NAME = "srcDatasetName";
	public static final String DATASET_NAME = "datasetName";
	public static final String MEMBER_NAME = "memberName";
	public static final String CUST_PROPERTIES = "custProperties";
	public static final String TEMPLATE_TEXT = "templateText";
	public static final String IGNORE_UNRESOLVED = "ignoreUnresolved";
	public static final String DEPLOY_ACTION = "deployAction";
	public static final String DEPLOY_BASE_PATH = "deployBasePath";
	public static final String COMPONENT_NAME = "componentName";
	public static final String VERSION_NAME = "versionName";
	public static final String RESOURCE_ID = "resourceId";
	public static final String VERSION_TYPE = "versionType";
	public static final String VERSION_ID = "versionId";
	public static final String CURRENT_VERSION_ID = "currentVersionId";

	private final LoopType loopType;
	private final OrderBy orderBy;
	private final String deployTypeJSON;
	private final String sourceDatasetJSON;
	private final String targetDatasetJSON;
	private final String memberJSON;
	private final String customPropertiesJSON;
	private final String templateJSON;
	private final boolean ignoreUnresolved;
	private final String deployActionJSON;
	private final String componentName;
	private final String versionName;
	private final String resourceId;
	private final DeployedVersion deployedVersion;
	private final String versionType;
	private final String versionId;
	private final String currentVersionId;

	private MultiGenerateInfoJsonInputs(Properties inputProperties) {
		// valueOf needs the exact, case-sensitive constant name; an unknown name throws
		// IllegalArgumentException and an absent one throws NullPointerException.
		loopType = LoopType.valueOf(inputProperties.getProperty(LOOP_TYPE));
		orderBy = OrderBy.valueOf(inputProperties.getProperty(ORDER_BY));
		// Trimming makes whitespace-only input count as empty both in validation and in
		// JsonInfoParser.
		sourceDatasetJSON = inputProperties.getProperty(SRC_DATASET_NAME).trim();
		targetDatasetJSON = inputProperties.getProperty(DATASET_NAME).trim();
		memberJSON = inputProperties.getProperty(MEMBER_NAME).trim();
		deployTypeJSON = inputProperties.getProperty(DEPLOY_TYPE_NAME).trim();
		customPropertiesJSON = inputProperties.getProperty(CUST_PROPERTIES).trim();
		templateJSON = inputProperties.getProperty(TEMPLATE_TEXT).trim();
		// Only "true", in any case, gives true; a missing or other value gives false, so
		// unresolved properties are checked by default.
		ignoreUnresolved = Boolean.parseBoolean(inputProperties.getProperty(IGNORE_UNRESOLVED));
		deployActionJSON = inputProperties.getProperty(DEPLOY_ACTION).trim();
		componentName = inputProperties.getProperty(COMPONENT_NAME).trim();
		versionName = inputProperties.getProperty(VERSION_NAME).trim();
		resourceId = inputProperties.getProperty(RESOURCE_ID).trim();
		// DeployedVersion is given the full Properties and reads its own keys from it.
		deployedVersion = new DeployedVersion(inputProperties);
		versionType = inputProperties.getProperty(VERSION_TYPE).trim();
		versionId = inputProperties.getProperty(VERSION_ID).trim();
		currentVersionId = inputProperties.getProperty(CURRENT_VERSION_ID).trim();
	}

	/**
	 * Validation runs before the instance is returned, so an invalid input throws and no instance
	 * escapes.
	 */
	public static MultiGenerateInfoJsonInputs getValidatedInputs(Properties inputProperties) {

		MultiGenerateInfoJsonInputs pluginInputs = new MultiGenerateInfoJsonInputs(inputProperties);
		pluginInputs.validateInputs();

		return pluginInputs;
	}

	private void validateInputs() {

		// Checks run in order and only the first failure is reported.
		if (templateJSON.isEmpty()) {
			throw new MissingInputException("Template JSON cannot be empty.");
		}
		if (versionId.isEmpty()) {
			throw new MissingInputException("Version ID cannot be empty.");
		}
		if (versionType.isEmpty()) {
			throw new MissingInputException("Version Type cannot be empty.");
		}
		// Rules beyond non-emptiness are left to VersionTypeValidator.
		VersionTypeValidator.validate(versionType);

		// Only whether the text is empty is checked, so even "{}" counts as a passed deployment
		// action; with loop type Sequential or Member it is accepted, and with any other loop type
		// it is rejected.
		boolean isLoopTypeNeitherSequentialNorMember = loopType != LoopType.Sequential && loopType != LoopType.Member;
		if (!deployActionJSON.isEmpty() && isLoopTypeNeitherSequentialNorMember) {
			throw new IllegalArgumentException(
				"Unsupported Loop Type '" + loopType + "' found with deployment action. "
					+ "Deployment Action is supported for Loop Types - 'Sequential' or 'PDS Member'");
		}

		// As above, any non-empty target dataset text, even "{}", needs a loop type for which
		// LoopType.isDatasetLevel is true.
		if(!targetDatasetJSON.isEmpty() && !LoopType.isDatasetLevel(loopType)){
			throw new IllegalArgumentException("Target Dataset Filter JSON is applicable for only dataset/member loop types.");
		}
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
	public Map<String, FilterInputs> getCombinedProperties() {
		// Builds a new parser and a new map on each call, so a caller that changes the filters
		// must keep the returned map.
		return new JsonInfoParser(this).parse();
	}

	public String getDeployTypeJSON() {
		return deployTypeJSON;
	}

	public String getSourceDatasetJSON() {
		return sourceDatasetJSON;
	}

	public String getTargetDatasetJSON() {
		return targetDatasetJSON;
	}

	public String getMemberJSON() {
		return memberJSON;
	}

	public String getCustomPropertiesJSON() {
		return customPropertiesJSON;
	}

	public String getTemplateJSON() {
		return templateJSON;
	}

	@Override
	public boolean isIgnoreUnresolved() {
		return ignoreUnresolved;
	}

	public String getDeployActionJSON() {
		return deployActionJSON;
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
	public String getVersionType() {
		return versionType;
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
}

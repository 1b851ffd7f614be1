/*
 * Turns the template JSON and six filter JSON inputs into one FilterInputs per output property
 * name. The constructor parses each JSON text once into an object, and parse then walks only the
 * template's keys, looking each key up in every filter object. A key absent from a filter object
 * yields an empty string, so a filter applies only to the properties that name it. Every template
 * value must be non-blank, and a non-blank deployment action must match a DeploymentAction
 * constant.
 */
package com.torrotix.air.plugin.command;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.ibm.urbancode.zos.generate.artifact.info.DeploymentAction;
import com.ibm.urbancode.zos.generate.artifact.info.FilterInputs;
import com.ibm.urbancode.zos.generate.artifact.info.utils.CustomPropertiesParser;

import java.util.Map;
import java.util.stream.Collectors;

class JsonInfoParser {

	private static final String TEMPLATE_JSON = "Template JSON";
	private static final String CONTAINER_NAME_FILTER_JSON = "Container Name filter JSON";
	private static final String TARGET_NAME_FILTER_JSON = "Target Name filter JSON";
	private static final String RESOURCE_NAME_FILTER_JSON = "Resource Name filter JSON";
	private static final String DEPLOY_TYPE_FILTER_JSON = "Deploy Type filter JSON";
	private static final String CUSTOM_PROPERTIES_FILTER_JSON = "Custom properties filter JSON";
	private static final String DEPLOYMENT_ACTION_FILTER_JSON = "Deployment action filter JSON";
	private static final String EMPTY_STRING = "";

	/**
	 * One parsed object per input; an empty input becomes an empty object, so every lookup on it
	 * returns an empty string.
	 */
	private final JsonObject sourceContainerJson, targetContainerJson, resourceJson, deployTypeJson,
		customPropertiesJson, deployActionJson,
		templateJson;
	private final MultiGenerateInfoJsonInputs pluginInputs;

	public JsonInfoParser(MultiGenerateInfoJsonInputs pluginInputs) {
		this.pluginInputs = pluginInputs;
		// Parsing runs here, so a malformed JSON input fails while the parser is being built,
		// before any property is processed.
		templateJson = getJsonObject(pluginInputs.getTemplateJSON(), TEMPLATE_JSON);
		sourceContainerJson = getJsonObject(pluginInputs.getSourceDatasetJSON(), CONTAINER_NAME_FILTER_JSON);
		targetContainerJson = getJsonObject(pluginInputs.getTargetDatasetJSON(), TARGET_NAME_FILTER_JSON);
		resourceJson = getJsonObject(pluginInputs.getMemberJSON(), RESOURCE_NAME_FILTER_JSON);
		deployTypeJson = getJsonObject(pluginInputs.getDeployTypeJSON(), DEPLOY_TYPE_FILTER_JSON);
		customPropertiesJson = getJsonObject(pluginInputs.getCustomPropertiesJSON(), CUSTOM_PROPERTIES_FILTER_JSON);
		deployActionJson = getJsonObject(pluginInputs.getDeployActionJSON(), DEPLOYMENT_ACTION_FILTER_JSON);
	}

	public Map<String, FilterInputs> parse() {

		// Output keys are exactly the template's keys; keys found only in a filter JSON are
		// ignored. Collectors.toMap promises no ordering, so later iteration need not follow
		// template order.
		return templateJson.entrySet().stream()
			.collect(Collectors.toMap(Map.Entry::getKey, this::getFilterInputs));
	}

	private FilterInputs getFilterInputs(Map.Entry<String, JsonElement> entry) {

		// getAsString turns numbers into text, but it throws for a nested object value.
		String template = entry.getValue().getAsString();
		validateTemplate(entry.getKey(), template);

		FilterInputs filterInputs = new FilterInputs(pluginInputs.getLoopType(), template);

		filterInputs.setSourceContainer(getValue(sourceContainerJson, entry.getKey()));
		filterInputs.setTargetDataset(getValue(targetContainerJson, entry.getKey()));
		filterInputs.setResource(getValue(resourceJson, entry.getKey()));
		filterInputs.setDeployType(getValue(deployTypeJson, entry.getKey()));

		// The custom properties value is raw text that CustomPropertiesParser splits into the map
		// stored on the filter.
		String customPropertyLines = getValue(customPropertiesJson, entry.getKey());
		Map<String, String> customPropertiesMap = CustomPropertiesParser.parseIntoMap(customPropertyLines);
		filterInputs.setCustomProperties(customPropertiesMap);

		// Trimmed so a blank value counts as absent: "  " leaves the action unset, and that
		// property then does not ask for a rollback manifest.
		String deploymentActionValue = getValue(deployActionJson, entry.getKey()).trim();
		if (!deploymentActionValue.isEmpty()) {
			DeploymentAction deploymentAction = convertToEnum(entry.getKey(), deploymentActionValue);
			filterInputs.setDeploymentAction(deploymentAction);
		}

		return filterInputs;
	}

	private DeploymentAction convertToEnum(String propertyName, String deploymentActionValue) {

		try {
			// Upper-casing the input makes matching case-insensitive on the input side; the
			// accepted names are the DeploymentAction constants.
			return DeploymentAction.valueOf(deploymentActionValue.toUpperCase());
		} catch (IllegalArgumentException e) {
			// Rethrown with the property name; MultiGenerateArtifactInfoJson prints only this
			// message for IllegalArgumentException.
			throw new IllegalArgumentException("ERROR: Invalid value '" + deploymentActionValue + "' has been assigned to property '"
				+ propertyName + "' in Deployment Action Filter input. Action value can be either 'created' or 'updated'.");
		}
	}

	private void validateTemplate(String propertyKey, String template) {

		// A value of only spaces counts as missing.
		if (template.trim().isEmpty()) {
			throw new MissingInputException("Template JSON does not contain value for property '" + propertyKey + "'");
		}
	}

	private JsonObject getJsonObject(String jsonString, String name) {

		// The inputs arrive already trimmed, so empty means not supplied.
		if (jsonString.isEmpty()) {
			return new JsonObject();
		}

		Gson gson = new Gson();
		try {
			JsonElement element = gson.fromJson(jsonString, JsonElement.class);
			// Valid JSON that is not an object, such as an array, makes getAsJsonObject throw
			// IllegalStateException, which this catch does not handle.
			return element.getAsJsonObject();
		} catch (JsonSyntaxException e) {
			// The Gson message does not say which input failed, so the name is printed before the
			// same exception is rethrown.
			System.out.println("Error while processing JSON for '" + name + "'");
			throw e;
		}
	}

	private String getValue(JsonObject jsonObject, String key) {

		// An explicit JSON null still passes has(), and getAsString on it then throws.
		if (jsonObject.has(key)) {
			return jsonObject.get(key).getAsString();
		}

		return EMPTY_STRING;
	}
}

/*
 * Turns a YAML document of per-property filter settings into a map from property name to
 * FilterInputs. The text is loaded into a generic map, and each top-level key is taken as a
 * property whose value must itself be a mapping. For each property, the keys are first checked
 * against a fixed set, then the template is required, then optional fields are copied into a new
 * FilterInputs. Any malformed part stops the whole parse with an IllegalArgumentException naming
 * the property involved.
 */
package com.torrotix.air.plugin.command;

import com.ibm.urbancode.zos.generate.artifact.info.DeploymentAction;
import com.ibm.urbancode.zos.generate.artifact.info.FilterInputs;
import com.ibm.urbancode.zos.generate.artifact.info.LoopType;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

public class YamlInfoParser {

    private static final String TEMPLATE = "template";
    
    private static final String SOURCE_CONTAINER = "sourceContainer";

    private static final String TARGET_CONTAINER = "targetContainer";

    private static final String RESOURCE = "resource";

    private static final String DEPLOY_TYPE = "deployType";
    
    private static final String DEPLOY_ACTION = "deployAction";

    private static final String CUSTOM_PROPERTIES = "customProperties";

    /**
     * Whitelist of keys allowed inside a property's mapping; matching is case-sensitive, so a key
     * spelled as "Template" is rejected.
     */
    private static final Set<String> VALID_YAML_KEYS = Stream
            .of(TEMPLATE, SOURCE_CONTAINER, TARGET_CONTAINER, RESOURCE, DEPLOY_TYPE, DEPLOY_ACTION, CUSTOM_PROPERTIES)
            .collect(Collectors.toSet());

    private YamlInfoParser() {
    }

    /**
     * Parses the yaml filter input and returns Filter Inputs for each of the properties
     * @param loopType
     * @param yamlFilters
     * @return FilterInputs for each property provided in the yamlFilters
     */
    static Map<String, FilterInputs> parse(LoopType loopType, String yamlFilters) {
        Map<String, Object> yamlMap = getYamlMap(yamlFilters);
        Map<String, FilterInputs> propertyFilterMap = new HashMap<>();
        // Every property is validated and converted before the next one starts, so an error in any
        // property discards all results.
        for (Map.Entry<String, Object> entry : yamlMap.entrySet()) {
            String propertyName = entry.getKey();

            Map<String, Object> propertyKeyValuePairs = getPropertyKeyValuePairs(entry);

            validateAttributes(propertyKeyValuePairs, propertyName);

            FilterInputs filterInputs = getFilterInputs(loopType, propertyKeyValuePairs, propertyName);
            // Entries are stored in a HashMap, so the order of properties in the YAML is not kept.
            propertyFilterMap.put(propertyName, filterInputs);
        }
        return propertyFilterMap;
    }

    private static Map<String, Object> getYamlMap(String yamlFilters) {
        try {
            // SafeConstructor limits loading to standard YAML types such as maps, lists, strings
            // and numbers rather than arbitrary Java objects.
            Yaml yaml = new Yaml(new SafeConstructor());
            // The cast to a Map happens here inside the try, so a top-level value that is not a
            // mapping is reported as a load failure.
            return yaml.load(yamlFilters);
        }
        catch (Exception e) {
            throw new IllegalArgumentException("Failed to load YAML filters - " + e.getMessage());
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> getPropertyKeyValuePairs(Map.Entry<String, Object> entry) {
        try {
            // Erasure means only the Map type is checked at runtime; a scalar or list value throws
            // ClassCastException, which is rewrapped below.
            return (Map<String, Object>) entry.getValue();
        }
        catch (Exception e) {
            throw new IllegalArgumentException(
                    "Failed to read key-value pairs for property '" + entry.getKey() + "'");
        }
    }

    private static void validateAttributes(Map<String, Object> propertyConfigs, String propertyName) {
        Set<String> propertyKeys = propertyConfigs.keySet();
        for (String key : propertyKeys) {
            // One unknown key rejects the whole input rather than being ignored.
            if (!VALID_YAML_KEYS.contains(key)) {
                throw new IllegalArgumentException(
                        "Key '" + key + "' for property '" + propertyName + "' is either incorrect or unsupported. "
                                + "Valid keys are " + VALID_YAML_KEYS);
            }
        }
    }

    private static FilterInputs getFilterInputs(LoopType loopType, Map<String, Object> propertyKeyValuePairs,
            String propertyName) {

        // Must run before the constructor call, because the template value is read without a null
        // check on the next line.
        validateTemplate(propertyKeyValuePairs, propertyName);
        String templateValue = propertyKeyValuePairs.get(TEMPLATE).toString();
        FilterInputs filterInputs = new FilterInputs(loopType, templateValue);

        // Absent optional keys become empty strings; note that targetContainer is stored through
        // setTargetDataset.
        filterInputs.setSourceContainer(propertyKeyValuePairs.getOrDefault(SOURCE_CONTAINER, "").toString());
        filterInputs.setTargetDataset(propertyKeyValuePairs.getOrDefault(TARGET_CONTAINER, "").toString());
        filterInputs.setResource(propertyKeyValuePairs.getOrDefault(RESOURCE, "").toString());
        filterInputs.setDeployType(propertyKeyValuePairs.getOrDefault(DEPLOY_TYPE, "").toString());
        // customProperties and deployAction are set only when their keys are present and are
        // otherwise left unset here.
        if (propertyKeyValuePairs.containsKey(CUSTOM_PROPERTIES)) {
            Map<String, String> customProperties = getCustomProperties(propertyKeyValuePairs, propertyName);
            filterInputs.setCustomProperties(customProperties);
        }
        if (propertyKeyValuePairs.containsKey(DEPLOY_ACTION)) {
            String deployAction = propertyKeyValuePairs.get(DEPLOY_ACTION).toString();
            DeploymentAction deploymentAction = getDeploymentAction(deployAction, propertyName);
            filterInputs.setDeploymentAction(deploymentAction);
        }

        return filterInputs;
    }

    private static void validateTemplate(Map<String, Object> propertyConfigs, String propertyName) {
        if (!propertyConfigs.containsKey(TEMPLATE)) {
            throw new IllegalArgumentException(
                    "Mandatory key '" + TEMPLATE + "' not found for property '" + propertyName + "'");
        }
        // The value is stringified first, so a numeric template such as 5 is accepted as "5",
        // while a missing or whitespace-only value is rejected.
        if (propertyConfigs.get(TEMPLATE) == null || propertyConfigs.get(TEMPLATE).toString().trim().isEmpty()) {
            throw new IllegalArgumentException("Template value is blank for property '" + propertyName + "'");
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, String> getCustomProperties(Map<String, Object> propertyKeyValuePairs,
            String propertyName) {
        try {
            // Only the Map type is checked at runtime; entry values are not converted, so a number
            // stays a non-String object inside the map.
            return (Map<String, String>) propertyKeyValuePairs.get(CUSTOM_PROPERTIES);
        }
        catch (Exception e) {
            throw new IllegalArgumentException(
                    "Failed to read 'custom properties' as key-value pairs for property '" + propertyName
                            + "'");
        }
    }
    
    private static DeploymentAction getDeploymentAction(String deployAction, String propertyName) {
    	try {
    		// Deploy action is matched against the enum constants in uppercase
			return DeploymentAction.valueOf(deployAction.toUpperCase());		
		} catch (IllegalArgumentException e) {
			// The lookup's own exception is replaced by a message naming the rejected value and
			// the property it came from.
			throw new IllegalArgumentException("ERROR: Invalid value '" + deployAction + "' has been assigned"
					+ " to property '" + propertyName + "' in '" + DEPLOY_ACTION + "' input." 
					+ " Action value can be either 'created' or 'updated'.");
		}
    }
}

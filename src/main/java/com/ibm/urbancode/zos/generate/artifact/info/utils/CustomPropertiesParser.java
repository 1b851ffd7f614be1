/*
 * Turns name=value text, one pair per line, into a map of trimmed strings.
 */
package com.ibm.urbancode.zos.generate.artifact.info.utils;

import java.util.HashMap;
import java.util.Map;

public final class CustomPropertiesParser {

    private CustomPropertiesParser() {
    }

    /**
     * Parses name=value lines into a map; empty text gives an empty map.
     */
    public static Map<String, String> parseIntoMap(String propertyLines) {
        Map<String, String> properties = new HashMap<>();
        for (String line : propertyLines.split("\\r?\\n")) {
            int separator = line.indexOf('=');
            // Splits at the first '=', so a=b=c maps a to b=c; lines without '=' or starting with
            // it are skipped, and a repeated name keeps its last value.
            if (separator > 0) {
                properties.put(line.substring(0, separator).trim(), line.substring(separator + 1).trim());
            }
        }
        return properties;
    }
}

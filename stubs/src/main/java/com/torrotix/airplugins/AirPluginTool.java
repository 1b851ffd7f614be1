/*
 * Stand-in for the deployment agent's plugin tool: the step's input properties file, its output
 * properties file, and the step's auth token (AUTH_TOKEN) with the agent's user name.
 */
package com.torrotix.airplugins;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

public class AirPluginTool {
    private final String inputPropertiesFile;
    private final String outputPropertiesFile;

    public AirPluginTool(String inputPropertiesFile, String outputPropertiesFile) {
        this.inputPropertiesFile = inputPropertiesFile;
        this.outputPropertiesFile = outputPropertiesFile;
    }

    public Properties getStepProperties() throws IOException {
        Properties properties = new Properties();
        try (InputStream in = new FileInputStream(inputPropertiesFile)) {
            properties.load(in);
        }
        return properties;
    }

    public void storeOutputProperties(Properties outputProperties) throws IOException {
        try (OutputStream out = new FileOutputStream(outputPropertiesFile)) {
            outputProperties.store(out, null);
        }
    }

    public String getAuthToken() {
        return System.getenv("AUTH_TOKEN");
    }

    public String getAuthTokenUsername() {
        return System.getProperty("user.name");
    }
}

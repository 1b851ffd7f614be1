/*
 * Runs generation for JSON-form inputs: validates them, generates the artifact information, and
 * returns 0 on success or 1 on any failure. Input and argument errors print just their message,
 * while other exceptions print a stack trace.
 */
package com.torrotix.air.plugin.command;

import java.util.Properties;

public class MultiGenerateArtifactInfoJson {

	private final Properties inputProperties;
	private final Properties outputProperties;
	/**
	 * Starts at 0; only a caught exception sets it to 1.
	 */
	private int exitCode = 0;

	public MultiGenerateArtifactInfoJson(Properties inputProperties, Properties outputProperties) {
		this.inputProperties = inputProperties;
		this.outputProperties = outputProperties;
	}

	public int execute() {

		try {
			MultiGenerateInfoInputs pluginInputs = MultiGenerateInfoJsonInputs.getValidatedInputs(inputProperties);
			MultiGenerateArtifactInfo artifactInfo = new MultiGenerateArtifactInfo(pluginInputs, outputProperties);

			artifactInfo.generateArtifactInfo();
		}
		catch (MissingInputException | IllegalArgumentException exception) {
			System.out.println(" [Error] " + exception.getMessage());
			exitCode = 1;
		}
		catch (Exception e) {
			e.printStackTrace();
			exitCode = 1;
		}

		return exitCode;
	}
}

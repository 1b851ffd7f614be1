/*
 * Generates artifact information text for each named property and stores it in the output
 * properties. It first gets the property-to-filter map and clears filters that need a deployed
 * version when none exists. It then builds one package manifest, sorted by the chosen order, and a
 * rollback manifest only when a deployment action or the DeletedMemberExcludingMissingMembers loop
 * type needs one. Each property's filters run against these shared manifests. The text, with one
 * trailing line break removed, goes under the property's name, and the match count goes under the
 * name plus "-count".
 */
package com.torrotix.air.plugin.command;

import com.ibm.urbancode.zos.generate.artifact.info.ArtifactInfo;
import com.ibm.urbancode.zos.generate.artifact.info.FilterInputs;
import com.ibm.urbancode.zos.generate.artifact.info.LoopType;
import com.ibm.urbancode.zos.generate.artifact.info.utils.ServerManifest;
import com.ibm.urbancode.zos.xml.utils.common.DeployedVersion;
import com.ibm.urbancode.zos.xml.utils.deploy.PackageManifest;
import com.ibm.urbancode.zos.xml.utils.rollback.RollbackManifest;

import java.io.IOException;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;

import javax.xml.stream.XMLStreamException;

import org.apache.commons.lang3.StringUtils;

public class MultiGenerateArtifactInfo {

	public static final int ERR_CODE = 1;
	private final MultiGenerateInfoInputs pluginInputs;
	private final Properties outputProperties;
	/**
	 * Set at the start of generateArtifactInfo and read by the private helpers, so those helpers
	 * work only after it is set.
	 */
	private Map<String, FilterInputs> combinedProperties;

	public MultiGenerateArtifactInfo(MultiGenerateInfoInputs pluginInputs, Properties outputProperties) {
		this.pluginInputs = pluginInputs;
		this.outputProperties = outputProperties;
	}

	public void generateArtifactInfo() throws Exception {

		// Fetched once and kept, so the clearing below and the loop below act on the same
		// FilterInputs objects.
		combinedProperties = pluginInputs.getCombinedProperties();

		DeployedVersion deployedVersion = pluginInputs.getDeployedVersion();
		// Clearing must come before getRollbackManifest because isDeployActionPassed reads the
		// actions; a dropped action then does not request a rollback manifest.
		if (!deployedVersion.exist()) {
			ignoreTargetDatasetIfExist();
			ignoreDeployActionIfExist();
		}

		PackageManifest packageManifest = getPackageManifest().sort(pluginInputs.getOrderBy());

		// With no deployed version, only the DeletedMemberExcludingMissingMembers loop type can
		// still lead here to reading the rollback manifest from the deployed version.
		Optional<RollbackManifest> rollbackManifest = getRollbackManifest();

		for (Map.Entry<String, FilterInputs> entry : combinedProperties.entrySet()) {

			Printer.printHeader(entry.getKey());

			ArtifactInfo artifactInfo;
			if (rollbackManifest.isPresent()) {
				artifactInfo = ArtifactInfo.generate(entry.getValue(), packageManifest, rollbackManifest.get());
			}
			else {
				artifactInfo = ArtifactInfo.generate(entry.getValue(), packageManifest);
			}

			// The raw text is checked before chomp; an exception here stops the loop, and
			// properties already written to outputProperties stay written.
			if(!pluginInputs.isIgnoreUnresolved()) {
				ArtifactInfo.checkForUnresolvedProperty(artifactInfo.getText());
			}

			// chomp removes just one trailing line ending: "a\nb\n" becomes "a\nb", and "a\n\n"
			// becomes "a\n".
			String generatedText = StringUtils.chomp(artifactInfo.getText());

			Printer.printGeneratedTextToConsole(generatedText);

			outputProperties.setProperty(entry.getKey(), generatedText);
			String count = Long.toString(artifactInfo.getCount());
			// For key "files" the outputs are "files" (the text) and "files-count" (for example
			// "3").
			outputProperties.setProperty(entry.getKey() + "-count", count);
		}
	}

	private PackageManifest getPackageManifest() throws Exception {
		DeployedVersion deployedVersion = pluginInputs.getDeployedVersion();

		// A deployed version supplies its own manifest; otherwise ServerManifest builds one from
		// the plugin inputs, which is why the inputs extend ServerInputs.
		if (deployedVersion.exist()) {
			return deployedVersion.getPackageManifest();
		}

		return ServerManifest.from(pluginInputs);
	}

	private Optional<RollbackManifest> getRollbackManifest() throws XMLStreamException, IOException {
		if (isRollbackManifestOperationsNeeded()) {
			DeployedVersion deployedVersion = pluginInputs.getDeployedVersion();
			return Optional.of(deployedVersion.getRollbackManifest());
		}

		return Optional.empty();
	}

	private boolean isRollbackManifestOperationsNeeded() {
		if (isDeployActionPassed()) {
			return true;
		}
		return pluginInputs.getLoopType() == LoopType.DeletedMemberExcludingMissingMembers;
	}

	private void ignoreTargetDatasetIfExist() {
		combinedProperties.values().forEach((FilterInputs filterInputs) -> {
			// An empty string means no target filter, so resetting to "" keeps the filter
			// disabled; the value must not be null for this check.
			if (!filterInputs.getTargetDataset().isEmpty()) {
				System.out.println("Warning: Target Dataset Name Filter ignored because version " + pluginInputs.getVersionName()
					+ " is not deployed");
				filterInputs.setTargetDataset("");
			}
		});
	}

	private void ignoreDeployActionIfExist() {
		combinedProperties.values().forEach((FilterInputs filterInputs) -> {
			if (filterInputs.getDeploymentAction() != null) {
				System.out.println("Warning: Deployment Action Filter ignored because version "
					+ pluginInputs.getVersionName() + " is not deployed");
				filterInputs.setDeploymentAction(null);
			}
		});
	}

	private boolean isDeployActionPassed() {
		return combinedProperties.values()
			.stream().anyMatch((FilterInputs filterInputs) -> filterInputs.getDeploymentAction() != null);
	}
}

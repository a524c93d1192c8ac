package com.melnevo.index.configuration.tools;

import com.melnevo.index.configuration.ExternalAnalysisGroup;
import com.melnevo.index.configuration.ExternalFindingsDescription;
import com.melnevo.index.configuration.ToolConfigurationBase;
import com.melnevo.index.configuration.tools.message.ExternalAnalysisToolMessageManager;

import eu.galriro.check.framework.scanner.ELanguage;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Optional;

import org.apache.log4j.Logger;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.AnalysisGroupDescriptor;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.configuration.model.FindingDescriptor;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;

/**
 * A {@link ToolConfigurationBase} for external analysis findings.
 */
public class ExternalAnalysisFindingsConfiguration extends ToolConfigurationBase {

	/** Logger. */
	private static final Logger LOGGER = Logger.getLogger(ExternalAnalysisFindingsConfiguration.class);

	/** Suffix for the groups JSON file. */
	public static final String GROUPS_FILE_PATH_SUFFIX = "-finding-groups.json";

	/** Suffix for the findings JSON file. */
	public static final String FINDINGS_FILE_PATH_SUFFIX = "-finding-descriptions.json";

	/**
	 * Path, relative to workspace dir, of the folder holding the custom rule
	 * description and group files.
	 */
	public static final String CUSTOM_FINDINGS_FOLDER = "custom-external-findings/";

	/** Groups/sets of external findings. */
	private final List<ExternalAnalysisGroup> groups = new ArrayList<>();

	/** The analysis tool this configuration object is based on. */
	private final EAnalysisTool externalAnalysisTool;

	/** Constructor. */
	public ExternalAnalysisFindingsConfiguration(EAnalysisTool externalAnalysisTool) throws ProjectConfigurationException {
		super(externalAnalysisTool, externalAnalysisTool.getName(), null);
		this.externalAnalysisTool = externalAnalysisTool;

		// Groups must be read before descriptions, because each description is matched against the
		// filled groups list. In the other order every description would be unmatched and only
		// logged.
		try {
			readGroups();
			readFindingDescriptions();
			// TODO do we need to check if a message manager previously existed?
			// Would be great if we could fail and tell the user why there is an
			// error instead of overwriting it.
			ExternalAnalysisToolMessageManager.initializeMessageManagerFor(externalAnalysisTool);
		} catch (IOException | SolmeRioException e) {
			// Missing files are not errors, but an unreadable or malformed JSON file makes the
			// whole configuration fail to construct.
			throw new ProjectConfigurationException(e);
		}
	}

	/**
	 * Workspace-relative, e.g. a tool constant FOO_BAR gives
	 * "custom-external-findings/foo-bar-finding-descriptions.json".
	 */
	public static String getExternalFindingDescriptionsWorkspacePath(EAnalysisTool externalTool) {
		return getExternalFilePath(externalTool, FINDINGS_FILE_PATH_SUFFIX);
	}

	public static String getExternalFindingGroupsWorkspacePath(EAnalysisTool externalTool) {
		return getExternalFilePath(externalTool, GROUPS_FILE_PATH_SUFFIX);
	}

	/**
	 * Given the path suffix for the json file extract, this method returns the
	 * path to the file in the workspace.
	 */
	private static String getExternalFilePath(EAnalysisTool externalTool, String fileSuffix) {
		return CUSTOM_FINDINGS_FOLDER + getToolPrefix(externalTool) + fileSuffix;
	}

	/**
	 * Returns a string for the passed in tool that can be used within filenames.
	 */
	private static String getToolPrefix(EAnalysisTool externalTool) {
		// Uses the enum constant name, not getName(). For example, MY_TOOL becomes "my-tool".
		return externalTool.name().toLowerCase().replaceAll("_", "-");
	}

	/**
	 * Retrieves the external findings description file for the provided analysis
	 * tool.
	 */
	public static File getExternalFindingDescriptionsFile(EAnalysisTool externalAnalysisTool) {
		return getConfigurationFile(getExternalFindingDescriptionsWorkspacePath(externalAnalysisTool));
	}

	/**
	 * Retrieves the external findings group file for the provided analysis tool.
	 */
	public static File getExternalGroupsFile(EAnalysisTool externalAnalysisTool) {
		return getConfigurationFile(getExternalFindingGroupsWorkspacePath(externalAnalysisTool));
	}

	/**
	 * Retrieves the configuration file based on the provided workspace path.
	 */
	private static File getConfigurationFile(String path) {
		// The relative path is resolved against the workspace directory, so the same tool maps to
		// a different file per workspace.
		return new File(FileSystemUtils.getWorkspaceDir(), path);
	}

	private void readGroups() throws SolmeRioException, IOException {
		ExternalAnalysisGroup[] groups = readExternalAnalysisGroups(externalAnalysisTool);
		for (ExternalAnalysisGroup externalAnalysisGroup : groups) {
			this.groups.add(externalAnalysisGroup);
			// The return value is discarded. The call reaches getGroup for every group in the
			// file, including groups no description maps to.
			getGroup(externalAnalysisGroup.getGroupName());
		}
	}

	/**
	 * Given the externalAnalysisTool, reads all available groups/sets of findings.
	 */
	public static ExternalAnalysisGroup[] readExternalAnalysisGroups(EAnalysisTool externalAnalysisTool) throws SolmeRioException, IOException {
		File customExternalFindingDescriptionsFile = getExternalGroupsFile(externalAnalysisTool);

		// A missing groups file means the tool has no groups, not an error.
		if (!customExternalFindingDescriptionsFile.exists()) {
			return new ExternalAnalysisGroup[0];
		}

		return JsonUtils.deserializeFromJSON(FileSystemUtils.readFileUTF8(customExternalFindingDescriptionsFile),
				ExternalAnalysisGroup[].class);
	}

	/**
	 * Given the externalAnalysisTool, reads the extracted findings and their
	 * descriptions.
	 */
	public static ExternalFindingsDescription[] readExternalFindingsDescriptors(EAnalysisTool externalAnalysisTool) throws SolmeRioException, IOException {
		File customExternalFindingDescriptionsFile = getExternalFindingDescriptionsFile(externalAnalysisTool);

		// A missing descriptions file yields no findings, not an error.
		if (!customExternalFindingDescriptionsFile.exists()) {
			return new ExternalFindingsDescription[0];
		}

		return JsonUtils.deserializeFromJSON(FileSystemUtils.readFileUTF8(customExternalFindingDescriptionsFile),
				ExternalFindingsDescription[].class);
	}

	private void readFindingDescriptions() throws SolmeRioException, IOException {
		ExternalFindingsDescription[] findings = readExternalFindingsDescriptors(externalAnalysisTool);

		for (ExternalFindingsDescription externalFindingDescription : findings) {
			FindingDescriptor findingDescriptor = new FindingDescriptor(
					ExternalAnalysisToolMessageManager.createFindingsGroupNameFor(externalFindingDescription),
					externalAnalysisTool, EnumSet.allOf(ELanguage.class), externalFindingDescription.getEnablement(),
					externalFindingDescription.getDescription());

			// Descriptions are matched against groups by type id, not by group name.
			Optional<ExternalAnalysisGroup> externalGroup = findMatchingGroup(externalFindingDescription.getTypeId());
			if (externalGroup.isPresent()) {
				String analysisGroupName = ExternalAnalysisToolMessageManager.createAnalysisGroupNameFor(externalGroup.get());
				AnalysisGroupDescriptor groupDescriptor = getGroup(analysisGroupName);
				registerFinding(findingDescriptor, groupDescriptor, externalFindingDescription.getTypeId());
			} else {
				// A description without a matching group is logged and dropped. It is never
				// registered as a finding.
				LOGGER.warn("No matching ExternalAnalysisGroup found for the ExternalFindingDescription type id "
						+ externalFindingDescription.getTypeId());
			}
		}
	}

	/**
	 * Returns an optional which holds the ExternalAnalysisGroup if a matching group
	 * exists or is empty which indicates no matching group was found.
	 */
	private Optional<ExternalAnalysisGroup> findMatchingGroup(String findingId) {
		// Each mapping is a regex that must match the whole type id, e.g. "AB.*" matches "AB12"
		// but "B.*" does not. The first matching group in file order wins.
		return groups.stream().filter(x -> findingId.matches(x.getMapping())).findFirst();
	}
}

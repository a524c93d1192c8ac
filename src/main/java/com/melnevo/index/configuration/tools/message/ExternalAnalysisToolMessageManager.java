package com.melnevo.index.configuration.tools.message;

import com.melnevo.index.configuration.ExternalAnalysisGroup;
import com.melnevo.index.configuration.ExternalFindingsDescription;
import com.melnevo.index.configuration.tools.ExternalAnalysisFindingsConfiguration;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * Maps rule IDs to messages in a tool category and returns the correct message
 * as a text. This Manager is used for creating readable messages for external
 * analysis tools.
 */
public class ExternalAnalysisToolMessageManager implements IMessageManager {

	/** Maps rule IDs to their findings descriptions. */
	private Map<String, ExternalFindingsDescription> ruleIdToFindingsGroupName;

	/** Current external analysis tool */
	private final EAnalysisTool tool;

	/**
	 * Statically stores a map instance of the ExternalAnalysisToolType to the
	 * respective message manager. These instances hold up to date data with
	 * respect to the config JSON file. Instances in this map are updated by the
	 * creation of {@link ExternalAnalysisFindingsConfiguration} objects.
	 */
	private static final Map<EAnalysisTool, ExternalAnalysisToolMessageManager> TOOL_TO_MESSAGE_MANAGER = new HashMap<>();

	/**
	 * Reads the descriptions file immediately, so construction fails on malformed JSON.
	 */
	public ExternalAnalysisToolMessageManager(EAnalysisTool tool) throws ProjectConfigurationException {
		this.tool = tool;
		this.initializeWithDataFromConfiguration();
	}

	/** Creates the manager from the given descriptions (e.g. those stored for the tool). */
	public ExternalAnalysisToolMessageManager(EAnalysisTool tool, List<ExternalFindingsDescription> descriptions) {
		this.tool = tool;
		ruleIdToFindingsGroupName = new HashMap<>();
		for (ExternalFindingsDescription description : descriptions) {
			ruleIdToFindingsGroupName.put(description.getTypeId(), description);
		}
	}

	/**
	 * {@link #initializeMessageManagerFor(EAnalysisTool)} should be called instead
	 * except from tests.
	 */
	public void initializeWithDataFromConfiguration() throws ProjectConfigurationException {
		try {
			// A fresh map replaces the old one, so reinitializing drops rules removed from the
			// file instead of keeping them.
			ruleIdToFindingsGroupName = new HashMap<>();
			ExternalFindingsDescription[] descriptors = ExternalAnalysisFindingsConfiguration.readExternalFindingsDescriptors(tool);
			for (ExternalFindingsDescription description : descriptors) {
				// If a type id appears twice, the later description wins.
				ruleIdToFindingsGroupName.put(description.getTypeId(), description);
			}
		} catch (SolmeRioException | IOException e) {
			throw new ProjectConfigurationException(e);
		}
	}

	/**
	 * Returns a group name with the following format: {display name of the
	 * configuration entry} ({configuration entry key}). If the readableName is null
	 * the entry key is returned.
	 */
	public static String createFindingsGroupNameFor(ExternalFindingsDescription description) {
		// An unknown rule id passed through getFindingsGroupNameFor ends here with a null
		// description and fails this assertion.
		CCSMAssert.isNotNull(description, "Unexpected findings description of value null.");

		String readableName = description.getName();
		if (readableName == null) {
			return description.getTypeId();
		}

		// Example: name "Unused import" and type id "X1" give "Unused import (X1)".
		return readableName + " (" + description.getTypeId() + ")";
	}

	/**
	 * Creates an analysis group name for the ExternalAnalysisGroup.
	 */
	public static String createAnalysisGroupNameFor(ExternalAnalysisGroup externalGroup) {
		return externalGroup.getGroupName();
	}

	/**
	 * Initializes the static map
	 * {@link #TOOL_TO_MESSAGE_MANAGER} for ExternalAnalysisTool
	 * with the correct ExternalAnalysisToolMessageManager instance
	 */
	public static void initializeMessageManagerFor(EAnalysisTool tool) throws ProjectConfigurationException {
		// Replaces any manager already stored for the tool.
		TOOL_TO_MESSAGE_MANAGER.put(tool, new ExternalAnalysisToolMessageManager(tool));
	}

	/** Stores a manager for the tool built from the given descriptions, replacing any stored one. */
	public static void initializeMessageManagerFor(EAnalysisTool tool, List<ExternalFindingsDescription> descriptions) {
		TOOL_TO_MESSAGE_MANAGER.put(tool, new ExternalAnalysisToolMessageManager(tool, descriptions));
	}

	/** Returns a manager for the tool built from the given descriptions. */
	public static ExternalAnalysisToolMessageManager getInstance(EAnalysisTool tool,
			List<ExternalFindingsDescription> descriptions) {
		return new ExternalAnalysisToolMessageManager(tool, descriptions);
	}

	/**
	 * Returns the specific instance of {@link ExternalAnalysisToolMessageManager}
	 * that is specific to the passed ExternalAnalysisTool. It's up to the caller to
	 * update the returned instance by reinitializing it with the data from the
	 * configuration!
	 */
	public static ExternalAnalysisToolMessageManager getInstance(EAnalysisTool tool) {
		// Returns null for a tool whose manager was never initialized.
		return TOOL_TO_MESSAGE_MANAGER.get(tool);
	}

	@Override
	public String getFindingCategoryName() {
		return tool.getName();
	}

	@Override
	public String getFindingsGroupNameFor(String ruleId) {
		return createFindingsGroupNameFor(ruleIdToFindingsGroupName.get(ruleId));
	}

	@Override
	public boolean hasRule(String ruleId) {
		// Callers can check this first, since the lookups below fail for unknown rule ids.
		return ruleIdToFindingsGroupName.get(ruleId) != null;
	}

	@Override
	public String getReadableNameFor(String ruleId) {
		// An unknown rule id throws NullPointerException. A known rule without a name returns
		// null.
		return ruleIdToFindingsGroupName.get(ruleId).getName();
	}

}

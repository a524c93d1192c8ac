package com.melnevo.index.configuration;

import eu.galriro.check.framework.scanner.ELanguage;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.AnalysisConfigurationBase;
import org.solmerio.engine.index.configuration.model.AnalysisGroupDescriptor;
import org.solmerio.engine.index.configuration.model.ConfigurationItemBase;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.configuration.model.FindingDescriptor;
import org.solmerio.engine.index.configuration.model.QualityIndicatorTemplate;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Base configuration for individual tools.
 */
public abstract class ToolConfigurationBase extends AnalysisConfigurationBase {

	/** The tool enabled by this configuration. */
	protected final EAnalysisTool tool;

	/** The category name for project schema. */
	private final String categoryName;

	/** The analysis group name suffix. */
	private final String analysisGroupSuffix;

	/** All analysis group descriptors registered by the current instance. */
	private final Map<String, AnalysisGroupDescriptor> groupDescriptors = new HashMap<>();

	/**
	 * All finding descriptors registered by the current instance, mapped by finding
	 * category name.
	 */
	private final Map<String, FindingDescriptor> findingDescriptors = new HashMap<>();

	/** Constructor */
	protected ToolConfigurationBase(EAnalysisTool tool, String categoryName, String analysisGroupSuffix) {
		this.tool = tool;
		this.categoryName = categoryName;
		// A null suffix leaves group names unchanged. Suffix "X" turns group "Y" into "Y (X)".
		if (analysisGroupSuffix == null) {
			this.analysisGroupSuffix = "";
		} else {
			this.analysisGroupSuffix = " (" + analysisGroupSuffix + ")";
		}
	}

	/** Registers a finding. */
	protected void registerFinding(FindingDescriptor finding, AnalysisGroupDescriptor group, String findingsGroupName) {
		// The schema map is keyed by findingsGroupName. Registering a second finding under the
		// same name replaces the first in the schema, while the group keeps both.
		addFindingDescriptor(finding);
		group.add(finding);
		findingDescriptors.put(findingsGroupName, finding);
	}

	/** Returns (and creates if necessary) the group with the given name. */
	protected AnalysisGroupDescriptor getGroup(String groupName) {
		// Callers pass the bare name. The suffix is added here, so the same bare name always
		// returns the same group instance.
		groupName += analysisGroupSuffix;

		AnalysisGroupDescriptor group = groupDescriptors.get(groupName);
		if (group == null) {
			group = new AnalysisGroupDescriptor(groupName);
			groupDescriptors.put(groupName, group);
		}
		return group;
	}

	@Override
	public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		// Every registered finding is added, with no check of the tool done in
		// registerQualityIndicators.
		for (Map.Entry<String, FindingDescriptor> entry : findingDescriptors.entrySet()) {
			proxy.addFindingsSchemaEntry(categoryName, entry.getKey(), entry.getValue());
		}
	}

	@Override
	public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages,
			Set<EAnalysisTool> tools) {
		// If the tool is not selected, none of this instance's groups are registered.
		if (!tools.contains(tool)) {
			return;
		}

		for (AnalysisGroupDescriptor group : groupDescriptors.values()) {
			template.registerAnalysisGroup(group);

			// The suffix is stripped again so that overrides decide by the bare group name. With
			// an empty suffix the name is passed unchanged.
			QualityIndicatorTemplate indicator = determineQualityIndicator(template,
					StringUtils.stripSuffix(group.getName(), this.analysisGroupSuffix));
			// A null indicator leaves the group registered but attached to no quality indicator.
			if (indicator != null) {
				indicator.addGroup(group);
			}
		}
	}

	/** Adds an parameter to the build step specifying a file (that must exist). */
	protected static void addFileParameter(TriggerBuilder triggerBuilder, String parameterName, String fileName)
			throws ProjectConfigurationException {
		// A null or empty file name silently omits the parameter. A non-empty name must exist when
		// the project is configured, and a relative path is resolved against the working
		// directory.
		if (!StringUtils.isEmpty(fileName)) {
			if (!new File(fileName).exists()) {
				throw new ProjectConfigurationException("Specified file could not be found: " + fileName);
			}

			triggerBuilder.addBlockParameter(parameterName, fileName);
		}
	}

	/**
	 * Lookup quality indicator for analysis groups that are created when this
	 * configuration is registered.
	 */
	protected QualityIndicatorTemplate determineQualityIndicator(ConfigurationTemplate template, String groupName) {
		// By default every group goes under the code anomalies indicator. Override to route groups
		// by name.
		return AnalysisContributor.getOrCreateCodeAnomaliesIndicator(template);
	}
}

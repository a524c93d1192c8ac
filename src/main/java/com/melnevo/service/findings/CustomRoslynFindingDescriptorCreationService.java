package com.melnevo.service.findings;

import com.melnevo.index.configuration.AnalysisProfileUtils;
import com.melnevo.index.configuration.ExternalAnalysisGroup;
import com.melnevo.index.configuration.ExternalFindingsDescription;
import com.melnevo.index.configuration.tools.ExternalAnalysisFindingsConfiguration;
import com.melnevo.index.upload.roslyn.data.RoslynAnalysisToolRun;
import com.melnevo.index.upload.roslyn.data.RoslynReport;
import com.melnevo.index.upload.roslyn.data.RoslynRule;
import com.melnevo.service.project.UpdateFindingsSchemaService;
import com.melnevo.service.project.analysis_profile.AnalysisProfileInfoService;
import com.melnevo.service.upload.ExternalReportUploadServiceBase;

import eu.galriro.check.framework.core.EFindingEnablement;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.indexes.AnalysisProfileIndex;
import org.solmerio.engine.index.configuration.instance.AnalysisGroup;
import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.index.configuration.instance.QualityIndicator;
import org.solmerio.engine.index.configuration.model.AnalysisGroupDescriptor;
import org.solmerio.engine.index.configuration.model.ConfigurationItemBase;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.configuration.model.FindingDescriptor;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * A service to add Roslyn rules from a rule ids report (not the result report) to Melnevo and in particular update
 * all relevant projects.
 */
@ASolmeRioService(id = "custom-roslyn-findings", scopes = ESolmeRioServiceScope.GLOBAL)
@ASolmeRioServiceDoc(description = "Given a Roslyn findings report in the payload, this service updates the specified"
		+ " analysis profile by adding the rules from the report to the analysis profile. In addition, the finding"
		+ " schema of all projects referencing the profile are updated.")
@ASolmeRioServiceParameterDoc(name = CustomRoslynFindingDescriptorCreationService.ANALYSIS_PROFILE_PARAMETER,
		description = "The name of the analysis profile to be updated.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.POST,
		returnValue = "The string 'success' if uploading worked.", description = "Uploads a Roslyn report to Melnevo.")
public class CustomRoslynFindingDescriptorCreationService extends SolmeRioServiceBase {
	/**
	 * Name of the external analysis group that holds the Roslyn custom analyzer rules.
	 */
	private static final String ROSLYN_CUSTOM_ANALYZERS_ANALYSIS_GROUP = "Roslyn Custom Analyzers";

	/**
	 * The parameter for the service containing the analysis profile. For this service, the parameter is mandatory.
	 */
	protected static final String ANALYSIS_PROFILE_PARAMETER = "analysis-profile";

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException {
		try {
			// The permission to edit external findings is checked before the request is inspected
			// or any file or index is touched.
			getPermissions().checkEditExternalFindingsSchema();

			query.checkMethod(EHttpMethod.POST);
			query.requireParameter(ANALYSIS_PROFILE_PARAMETER);

			// The null default is not reached, because requireParameter above already demands the
			// parameter.
			String analysisProfileName = query.getStringParameter(ANALYSIS_PROFILE_PARAMETER, null);
			doProcess(query, analysisProfileName);
		} catch (IOException | ProjectConfigurationException | SolmeRioException e) {
			// IO, configuration and SolmeRio failures become internal errors. The
			// BadRequestException thrown in doProcess is not caught here and reaches the caller
			// unchanged.
			throw new InternalServiceException(e);
		}
		return SUCCESS;

	}

	/**
	 * Does the processing
	 */
	private void doProcess(HttpQuery query, String analysisProfileName)
			throws IOException, ServiceException, ProjectConfigurationException, SolmeRioException {

		AnalysisProfileIndex analysisProfileIndex = openGlobalIndex(AnalysisProfileIndex.class, null);
		AnalysisProfile analysisProfile = analysisProfileIndex.getValue(analysisProfileName);

		// This check runs before the report is read, so an unknown profile leaves the description
		// and group files unchanged.
		if (analysisProfile == null) {
			throw new BadRequestException("No such analysis profile: " + analysisProfileName);
		}

		List<RoslynRule> rules = getRulesFromReports(query);
		// Only ids that were absent from the description file are returned, so known rules are not
		// appended to the group mapping a second time.
		Set<String> addedRuleIds = registerFindingDescriptions(rules);

		// The groups file is rewritten even when no rule id is new.
		ExternalAnalysisGroup roslynExternalAnalysisGroup = createRoslynExternalAnalysisGroupIfNotExists(addedRuleIds);

		ConfigurationTemplate template = AnalysisProfileUtils.getTemplateForProfile(analysisProfile,
				getGlobalStorageSystem());
		String analysisGroupName = roslynExternalAnalysisGroup.getGroupName();
		AnalysisGroupDescriptor analysisGroupDescriptor = template.getAnalysisGroup(analysisGroupName);
		// This check runs after both Roslyn files have been written, so a failure here leaves them
		// updated but the profile unchanged.
		if (analysisGroupDescriptor == null) {
			throw new BadRequestException("Unknown analysis group " + analysisGroupName);
		}
		addRulesToAnalysisGroup(analysisProfile, analysisGroupName, analysisGroupDescriptor);
		// The profile is stored before the projects are updated, because updateProject receives
		// the index and not the in-memory profile.
		analysisProfileIndex.setValue(analysisProfileName, analysisProfile);

		updateReferencingProjects(analysisProfileName, analysisProfileIndex);
	}

	/**
	 * Add all rules from the analysis group that are not already contained in the analysis profile
	 */
	private static void addRulesToAnalysisGroup(AnalysisProfile analysisProfile, String analysisGroupName,
			AnalysisGroupDescriptor analysisGroupDescriptor) throws ServiceException {
		AnalysisGroup analysisGroup = getOrCreateAnalysisGroup(analysisProfile, analysisGroupName);

		for (ConfigurationItemBase configItem : analysisGroupDescriptor.getConfigurationItems()) {
			// Options that already have a value keep it, so an enablement chosen earlier is not
			// reset. Only descriptors without a value get their default enablement.
			if (configItem instanceof FindingDescriptor && analysisGroup.getOptionValue(configItem.getName()) == null) {
				analysisGroup.setOptionValue(configItem.getName(),
						((FindingDescriptor) configItem).getEnablement().toString());
			}
		}
	}

	/** Get the analysis group with the given name or create a new one if it doesn't exist */
	private static AnalysisGroup getOrCreateAnalysisGroup(AnalysisProfile analysisProfile, String analysisGroupName)
			throws ServiceException {
		AnalysisGroup analysisGroup = AnalysisProfileUtils.getAnalysisGroup(analysisProfile, analysisGroupName);
		if (analysisGroup == null) {
			for (QualityIndicator qualityIndicator : analysisProfile.getQualityIndicators()) {
				// The new group is attached to the first quality indicator with exactly this name.
				// Without such an indicator the request fails and the profile is left unchanged.
				if (qualityIndicator.getName().equals("Code Anomalies")) {
					analysisGroup = new AnalysisGroup(analysisGroupName);
					qualityIndicator.addGroup(analysisGroup);
					return analysisGroup;
				}
			}
			throw new BadRequestException("Quality indicator for Code Anomalies not found");
		}
		return analysisGroup;
	}

	/** Update all projects referencing the analysis profile */
	private void updateReferencingProjects(String analysisProfileName, AnalysisProfileIndex analysisProfileIndex)
			throws StorageException, ServiceException {
		ProjectIndex projectIndex = getGlobalStorageSystem().openGlobalIndex(ProjectIndex.class, null);
		ListMap<String, ProjectInfo> projectsByProfile = AnalysisProfileInfoService.getProjectsByProfile(projectIndex,
				getServiceInfo().getRootStorageSystemProvider());
		// A profile that no project references triggers no update.
		for (ProjectInfo project : projectsByProfile.getCollectionOrEmpty(analysisProfileName)) {
			UpdateFindingsSchemaService.updateProject(project.getId(), analysisProfileIndex, getServiceInfo());
		}
	}

	/**
	 * Creates a Roslyn custom analyzer rules group and writes it to the file. If a group already exists, the new
	 * group extends the mapping of the first existing group; the file afterwards contains only the new group.
	 */
	private static ExternalAnalysisGroup createRoslynExternalAnalysisGroupIfNotExists(Set<String> addedRuleIds)
			throws IOException, SolmeRioException {

		File externalGroupsFile = ExternalAnalysisFindingsConfiguration.getExternalGroupsFile(EAnalysisTool.ROSLYN);
		List<ExternalAnalysisGroup> allGroups = new ArrayList<>();
		// A missing or unreadable file is treated as having no groups.
		if (externalGroupsFile.canRead()) {
			// Read the existing groups so that their mapping can be extended
			String externalGroupsJson = FileSystemUtils.readFileUTF8(externalGroupsFile);
			allGroups = new ArrayList<>(
					Arrays.asList(JsonUtils.deserializeFromJson(externalGroupsJson, ExternalAnalysisGroup[].class)));
		}

		ExternalAnalysisGroup roslynAnalyzersGroup;

		if (allGroups.isEmpty()) {
			// If there is no group, create a new one with the input mapping
			roslynAnalyzersGroup = new ExternalAnalysisGroup(ROSLYN_CUSTOM_ANALYZERS_ANALYSIS_GROUP,
					StringUtils.concat(addedRuleIds, "|"));
		} else {
			// Otherwise extend the mapping of the first group with the added rule ids
			ExternalAnalysisGroup firstExternalGroup = allGroups.get(0);
			String previousMapping = firstExternalGroup.getMapping();
			String newMapping = previousMapping;
			// Without this check, an empty set would add a trailing "|" to the mapping.
			if (!addedRuleIds.isEmpty()) {
				newMapping += "|" + StringUtils.concat(addedRuleIds, "|");
			}
			roslynAnalyzersGroup = new ExternalAnalysisGroup(ROSLYN_CUSTOM_ANALYZERS_ANALYSIS_GROUP, newMapping);
			// Groups after the first are dropped, and the first is replaced by a group under the
			// fixed name. The file therefore always ends up holding exactly one group.
			allGroups.clear();
		}
		allGroups.add(roslynAnalyzersGroup);

		FileSystemUtils.writeFile(ExternalAnalysisFindingsConfiguration.getExternalGroupsFile(EAnalysisTool.ROSLYN),
				JsonUtils.serializeToJSON(allGroups.toArray()));
		return roslynAnalyzersGroup;
	}

	/**
	 * Registers the custom description in the external finding description file. If a description already exists for a
	 * rule id, it is overridden.
	 *
	 * @return the rule ids that have not been registered before.
	 */
	private static Set<String> registerFindingDescriptions(List<RoslynRule> rules) throws IOException, SolmeRioException {
		Map<String, ExternalFindingsDescription> descriptions = new HashMap<>();
		File externalFindingsFile = ExternalAnalysisFindingsConfiguration
				.getExternalFindingDescriptionsFile(EAnalysisTool.ROSLYN);
		if (externalFindingsFile.canRead()) {
			ExternalFindingsDescription[] deserializedFromJson = JsonUtils
					.deserializeFromJson(FileSystemUtils.readFileUTF8(externalFindingsFile),
							ExternalFindingsDescription[].class);
			for (ExternalFindingsDescription externalFindingsDescription : deserializedFromJson) {
				// If the file has two entries with the same type id, the later one wins.
				descriptions.put(externalFindingsDescription.getTypeId(), externalFindingsDescription);
			}
		}

		Set<String> addedRuleIds = new HashSet<>();

		for (RoslynRule rule : rules) {
			String ruleId = rule.getId();
			// "New" means absent from the file before this upload, not new within this report.
			if (!descriptions.containsKey(ruleId)) {
				addedRuleIds.add(ruleId);
			}

			// For example, the short description "Use braces" and the id "RC001" give the title
			// "Use braces (RC001)".
			ExternalFindingsDescription description = new ExternalFindingsDescription(ruleId,
					rule.getShortDescription() + " (" + ruleId + ")", rule.getFullDescription(),
					getFindingEnablement(rule));

			// An existing description is replaced, so re-uploading with changed text or a changed
			// level overwrites it.
			descriptions.put(ruleId, description);
		}

		// Entries are written in HashMap iteration order, not in their previous file order.
		FileSystemUtils.writeFile(ExternalAnalysisFindingsConfiguration
				.getExternalFindingDescriptionsFile(EAnalysisTool.ROSLYN),
				JsonUtils.serializeToJSON(descriptions.values().toArray()));

		return addedRuleIds;
	}

	/** Returns RED or YELLOW for the rule based on the default level. */
	private static EFindingEnablement getFindingEnablement(RoslynRule rule) {
		// Only the exact level "error" maps to RED. Any other level, including null, gives YELLOW.
		if ("error".equals(rule.getDefaultLevel())) {
			return EFindingEnablement.RED;
		}
		return EFindingEnablement.YELLOW;
	}

	/**
	 * Returns all rules from the reports. If a report is not parseable, an exception is thrown.
	 */
	private static List<RoslynRule> getRulesFromReports(HttpQuery query)
			throws InternalServiceException, BadRequestException {
		// Rules are keyed by the map keys of each run, so a rule that appears in several runs or
		// reports keeps the version read last.
		Map<String, RoslynRule> rules = new HashMap<>();
		List<String> reports = ExternalReportUploadServiceBase.extractReports(query);

		for (String report : reports) {
			try {
				RoslynReport roslynReport = JsonUtils.deserializeFromJsonWithNullCheck(report, RoslynReport.class);
				for (RoslynAnalysisToolRun run : roslynReport.getRuns()) {
					rules.putAll(run.getRules());
				}
			} catch (SolmeRioException e) {
				// One unparseable report aborts the whole upload before any file is written.
				throw new InternalServiceException(e);
			}
		}

		return new ArrayList<>(rules.values());
	}
}

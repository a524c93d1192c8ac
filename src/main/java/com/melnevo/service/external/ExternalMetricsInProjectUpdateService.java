package com.melnevo.service.external;

import com.melnevo.index.configuration.AnalysisProfileUtils;
import com.melnevo.index.configuration.tools.CustomExternalMetricsConfiguration;
import com.melnevo.index.external.input.ExternalAnalysisImportSessionIndex;
import com.melnevo.index.external.input.ExternalAnalysisSessionInfo;
import com.melnevo.service.external.input.SessionBasedExternalAnalysisServiceBase;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.configuration.indexes.AnalysisProfileIndex;
import org.solmerio.engine.index.configuration.instance.AnalysisGroup;
import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfos;
import org.solmerio.engine.service.shared.data.MetricSchemaChangeEntry;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoMetricSchemaChange;

/**
 * Service to add the metrics enabled in the analysis profile to the metric schema of a project.
 */
@ASolmeRioService(id = "update-metrics-in-project", scopes = {
		ESolmeRioServiceScope.PROJECT }) @ASolmeRioServiceDoc(description = "Allows updating the project's metric schema with the entries in the analysis profile.") @ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "success", description = "Updates the project's metric schema with the entries in the analysis profile.") @ASolmeRioServiceParameterDoc(methods = {
		EHttpMethod.GET }, name = "t", required = true, description = "The timestamp for when the project should be updated.") public class ExternalMetricsInProjectUpdateService
		extends SessionBasedExternalAnalysisServiceBase {

	/** The commit message for this service */
	private static final String COMMIT_MESSAGE = "Update metrics schema in project.";

	/** {@inheritDoc} */
	@Override
	protected HttpResult processSafe(HttpQuery query) throws ServiceException, StorageException {
		// Rejects callers without the right to create or edit analysis profiles, before any
		// profile or schema data is read or written.
		getPermissions().checkCreateOrEditAnalysisProfiles();
		// Only GET is accepted, even though the request commits a change to the project.
		query.checkMethod(EHttpMethod.GET);

		// get existing metric schema entries
		List<MetricSchemaChangeEntry> existingDescriptions = getExistingDescriptions();

		// The profile is resolved from the global profile index together with this project's
		// storage system. The returned profile, not a stored copy, decides which metrics get
		// activated.
		AnalysisProfileIndex analysisProfileIndex = openGlobalIndex(AnalysisProfileIndex.class, null);
		AnalysisProfile newAnalysisProfile = AnalysisProfileUtils
				.updateAnalysisProfile(analysisProfileIndex, getProjectStorageSystem());

		// find the metric schema entries that were enabled through the profile
		List<MetricSchemaChangeEntry> activatedMetrics = findEnabledMetricsInProfile(newAnalysisProfile,
				existingDescriptions);

		// commit changes
		commitNewMetrics(activatedMetrics, query);
		return SUCCESS;
	}

	/** Loads existing descriptions */
	private static List<MetricSchemaChangeEntry> getExistingDescriptions() throws InternalServiceException {
		try {
			return Arrays.asList(CustomExternalMetricsConfiguration.getCustomExternalMetrics());
		} catch (SolmeRioException e) {
			throw new InternalServiceException("Problem loading external metrics.", e);
		}
	}

	/**
	 * Goes through all existing metric entries and checks whether their corresponding option in the analysis profile
	 * is set to true. This identifies all metrics in the schema that need to be activated.
	 */
	private static List<MetricSchemaChangeEntry> findEnabledMetricsInProfile(AnalysisProfile newAnalysisProfile,
			List<MetricSchemaChangeEntry> existingDescriptions) {
		// Keys are the metric directory entry names, which are matched against profile option
		// names. If two existing entries share a name, toMap throws IllegalStateException.
		Map<String, MetricSchemaChangeEntry> entriesMappedByGroupName = existingDescriptions.stream()
				.collect(Collectors.toMap(entry -> entry.getMetricDirectoryEntry().getName(), Function.identity()));
		// Groups are visited indicator by indicator. A metric enabled in several groups appears
		// once per group, because nothing removes duplicates.
		return newAnalysisProfile.getQualityIndicators().stream().flatMap(indicator -> indicator.getGroups().stream())
				.flatMap(group -> enabledMetricNames(entriesMappedByGroupName, group))
				.map(entriesMappedByGroupName::get).collect(Collectors.toList());
	}

	/**
	 * Goes through all metric entries in the given analysis group and returns all names that are enabled and have a
	 * corresponding metric in the currently uploaded schema.
	 */
	private static Stream<String> enabledMetricNames(Map<String, MetricSchemaChangeEntry> entriesMappedByGroupName,
			AnalysisGroup group) {
		// Matching is case-insensitive, so "TRUE" and "True" count as enabled. Options without a
		// schema entry are dropped here, so the lookup in the caller never returns null.
		return group.getOptionNames().stream()
				.filter(name -> group.getOptionValue(name).equalsIgnoreCase("true")
						&& entriesMappedByGroupName.containsKey(name));
	}

	/**
	 * Uses an import info in a session to change metrics in the schema.
	 */
	private void commitNewMetrics(List<MetricSchemaChangeEntry> activatedMetrics, HttpQuery query)
			throws StorageException, ServiceException {
		// All activated metrics go into a single import info, stored under the project's root path (the session
		// groups its infos by path). An empty list still creates and commits a session.
		ExternalAnalysisImportInfoMetricSchemaChange info = new ExternalAnalysisImportInfoMetricSchemaChange("",
				activatedMetrics);
		ExternalAnalysisImportInfos infos = new ExternalAnalysisImportInfos(Arrays.asList(info));
		ExternalAnalysisImportSessionIndex sessionIndex = openProjectIndex(ExternalAnalysisImportSessionIndex.class,
				null);
		// A session is created, filled and committed in that order. The commit uses the message
		// and partition returned below.
		ExternalAnalysisSessionInfo session = createSession(query, sessionIndex);
		insertImportInfos(sessionIndex, session, infos);
		commitSession(sessionIndex, session, query);
	}

	/** {@inheritDoc} */
	@Override
	protected String getMessage(HttpQuery query) {
		return COMMIT_MESSAGE;
	}

	/** The partition to update metric descriptions */
	private static final String UPDATE_METRICS_IN_PROJECT_PARTITION = "update-metrics-in-project-partition";

	/** {@inheritDoc} */
	@Override
	protected String getPartition(HttpQuery query) {
		// Every run writes to the same fixed partition.
		return UPDATE_METRICS_IN_PROJECT_PARTITION;
	}
}

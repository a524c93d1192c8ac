/*
 * Serves a global HTTP endpoint over the custom external metric descriptions held by
 * CustomExternalMetricsConfiguration. GET returns the stored entries. PUT validates a JSON array
 * of entries against all analysis profiles before writing them. DELETE removes the one entry named
 * by the request target unless some analysis profile still uses it. Every request reads from or
 * writes to CustomExternalMetricsConfiguration directly, because the service keeps no state of its
 * own. Only PUT and DELETE check a permission, and they do so before their handler runs.
 */
package com.melnevo.service.external;

import com.melnevo.index.configuration.tools.CustomExternalMetricsConfiguration;
import com.melnevo.service.metrics.schema.GlobalMetricSchemaService;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.configuration.indexes.AnalysisProfileIndex;
import org.solmerio.engine.index.configuration.instance.AnalysisGroup;
import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.index.configuration.instance.NamedConfigurableObjectBase;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.shared.EMetricProperty;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.core.ISolmeRioServiceInfo;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDocs;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.EMimeType;
import org.solmerio.engine.service.shared.data.MetricSchemaChangeEntry;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.logging.ILogger;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * A service for interacting with external metric descriptions.
 */
@ASolmeRioService(id = "external-metric", scopes = ESolmeRioServiceScope.GLOBAL)
@ASolmeRioServiceDoc(description = "Service for querying/adding/modifying metrics schema entries.")
@ASolmeRioServiceMethodDocs({
		@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "metrics", description = "Returns the available external metrics."),
		@ASolmeRioServiceMethodDoc(method = EHttpMethod.DELETE, returnValue = "SUCCESS", description = "SUCCESS if the entry was deleted."),
		@ASolmeRioServiceMethodDoc(method = EHttpMethod.PUT, returnValue = "SUCCESS", description = "SUCCESS if the new entry was added.") })
public class ExternalMetricDescriptionService extends SolmeRioServiceBase {

	/**
	 * Represents a metric property together with its name.
	 */
	public static class ExternalMetricProperty implements Comparable<ExternalMetricProperty> {

		/**
		 * The wrapped enum constant; ordering between instances uses only the derived name.
		 */
		private final EMetricProperty property;

		private final String name;

		/** Constructor. */
		public ExternalMetricProperty(EMetricProperty property) {
			this.property = property;
			// The name is the constant's declared enum name, so compareTo gives case-sensitive
			// lexicographic order of those names.
			this.name = property.name();
		}

		/** {@inheritDoc} */
		@Override
		public int compareTo(ExternalMetricProperty other) {
			return name.compareTo(other.name);
		}
	}

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// PUT and DELETE check the edit permission first, so an unauthorized request fails before
		// any file or index is touched. Any other method ends in an InternalServiceException that
		// names the method.
		switch (query.getMethod()) {
		case GET:
			return getExternalMetrics(query);
		case PUT:
			getPermissions().checkEditExternalMetricsSchema();
			return putExternalMetrics(query);
		case DELETE:
			getPermissions().checkEditExternalMetricsSchema();
			return deleteExternalMetrics(query);
		default:
			throw new InternalServiceException("Unsupported method: " + query.getMethod());
		}
	}

	/**
	 * Retrieves all stored external metric descriptions.
	 */
	private HttpResult getExternalMetrics(HttpQuery query) throws ServiceException, InternalServiceException {
		try {
			// The entries are fetched through CustomExternalMetricsConfiguration on every GET and
			// serialized to the client as an array.
			MetricSchemaChangeEntry[] existingMetrics = CustomExternalMetricsConfiguration.getCustomExternalMetrics();
			return serializeObjectToHttp(existingMetrics, query);
		} catch (SolmeRioException e) {
			// A read failure is wrapped so the client gets an internal error that carries the
			// original message.
			throw new InternalServiceException(
					"Error querying external metrics descriptions on the file system: " + e.getMessage(), e);
		}
	}

	/** Deletes the external metric description. */
	private HttpResult deleteExternalMetrics(HttpQuery query) throws ServiceException {
		// The metric id is the request target with its leading slash removed, so "/my.metric"
		// gives "my.metric". A bare "/" or an empty target leaves an empty id, which is rejected.
		String metricName = StringUtils.stripPrefix(query.getTarget(), "/");
		if (StringUtils.isEmpty(metricName)) {
			throw new BadRequestException("Empty content provided.");
		}

		try {
			// Putting the entries in a hash set lets the chosen entry be removed by equality
			// before the rest is written back. Entries that compare equal collapse into one when
			// the file is rewritten.
			Set<MetricSchemaChangeEntry> existingDescriptions = CollectionUtils
					.asHashSet(CustomExternalMetricsConfiguration.getCustomExternalMetrics());

			// Entries match on exact metric id. Because of findAny, if several entries share the
			// id, only one of them is removed.
			Optional<MetricSchemaChangeEntry> metricToBeDeleted = existingDescriptions.stream()
					.filter(e -> e.getMetricId().equals(metricName)).findAny();

			// An unknown id changes nothing and still reports SUCCESS, so repeating the same
			// DELETE is harmless.
			if (!metricToBeDeleted.isPresent()) {
				// If it is already not defined in the file so we don't need to do anything.
				// Just return success
				return SUCCESS;
			}

			AnalysisProfileIndex analysisProfileIndex = openGlobalIndex(AnalysisProfileIndex.class, null);

			// Every analysis profile is scanned. Any profile that still references the metric
			// blocks the delete, and the error message lists the names of those profiles.
			List<AnalysisProfile> allProfiles = GlobalMetricSchemaService.getAllAnalysisProfiles(analysisProfileIndex);
			List<AnalysisProfile> profilesUsingMetric = allProfiles
					.stream().filter(profile -> profileUsesCustomMetric(metricToBeDeleted.get(), profile))
					.collect(Collectors.toList());
			if (!profilesUsingMetric.isEmpty()) {
				throw new BadRequestException("External metric \"" + metricName
						+ "\" is still used in analysis profile(s) "
						+ CollectionUtils.map(profilesUsingMetric, NamedConfigurableObjectBase::getName));
			}

			// The full remaining set is written back as an array, in the set's iteration order.
			existingDescriptions.remove(metricToBeDeleted.get());
			CustomExternalMetricsConfiguration
					.writeCustomMetricsToFile(
							CollectionUtils.toArray(existingDescriptions, MetricSchemaChangeEntry.class));
		} catch (SolmeRioException e) {
			throw new InternalServiceException(
					"Error updating external metrics descriptions on the file system: " + e.getMessage(), e);
		}
		return SUCCESS;
	}

	/** Adds an external metric description. */
	private HttpResult putExternalMetrics(HttpQuery query)
			throws ServiceException, BadRequestException, StorageException, InternalServiceException {
		// The request must be JSON with a non-empty body, both checked before the profile index is
		// opened.
		query.checkContentType(EMimeType.JSON);
		String content = query.getContent();
		if (StringUtils.isEmpty(content)) {
			throw new BadRequestException("Empty content provided.");
		}

		AnalysisProfileIndex analysisProfileIndex = openGlobalIndex(AnalysisProfileIndex.class, null);

		// The body is parsed as an array of entries and passed on with the logger and service info
		// that validation needs.
		return validateAndStoreMetrics(
				parseObjectFromHttp(query, MetricSchemaChangeEntry[].class),
				analysisProfileIndex, getLogger(), getServiceInfo());
	}

	/** Validates and stores the given external metrics. */
	private static HttpResult validateAndStoreMetrics(MetricSchemaChangeEntry[] schemaEntries,
			AnalysisProfileIndex analysisProfileIndex,
			ILogger logger, ISolmeRioServiceInfo serviceInfo)
			throws StorageException, InternalServiceException, BadRequestException {
		// Validation runs against all profiles before the file is written. If validateEntries
		// throws, updateMetricsDescriptionFile is never reached and the stored descriptions stay
		// unchanged.
		List<AnalysisProfile> allProfiles = GlobalMetricSchemaService.getAllAnalysisProfiles(analysisProfileIndex);
		ExternalMetricsUtils.validateEntries(schemaEntries, allProfiles,
				logger, serviceInfo);
		ExternalMetricsUtils.updateMetricsDescriptionFile(schemaEntries, logger);
		return SUCCESS;
	}

	// A metric counts as used only when the profile enables CUSTOM_METRICS and some quality
	// indicator has a group whose name equals the entry's analysis group and whose option names
	// contain the metric's directory-entry name.
	private static boolean profileUsesCustomMetric(MetricSchemaChangeEntry metricEntry, AnalysisProfile profile) {
		String metricGroupName = metricEntry.getAnalysisGroup();
		String metricUiName = metricEntry.getMetricDirectoryEntry().getName();

		if (!profile.getTools().contains(EAnalysisTool.CUSTOM_METRICS)) {
			// the metric could not be used in a profile if custom metrics are not enabled
			return false;
		}

		// Groups from all quality indicators are flattened into one list. Several groups may share
		// the metric's group name.
		List<AnalysisGroup> analysisGroupsWithMetricGroupName = profile.getQualityIndicators().stream()
				.flatMap(indicator -> indicator.getGroups().stream())
				.filter(group -> group.getName().equals(metricGroupName)).collect(Collectors.toList());

		// One matching group is enough. For example, an entry with group "Size" and name "Lines"
		// is in use when any such "Size" group lists the option "Lines".
		return analysisGroupsWithMetricGroupName.stream()
				.filter(group -> group.getOptionNames().contains(metricUiName)).findAny().isPresent();
	}

	/**
	 * Deletes all stored external metric descriptions.
	 */
	public static void deleteAllExternalMetricDescriptions() throws SolmeRioException {
		// Writing an empty array clears every stored description. Unlike the single DELETE, this
		// skips the check for profiles that still use a metric.
		CustomExternalMetricsConfiguration.writeCustomMetricsToFile(new MetricSchemaChangeEntry[0]);
	}
}

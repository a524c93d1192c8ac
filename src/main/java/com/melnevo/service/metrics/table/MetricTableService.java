package com.melnevo.service.metrics.table;

import com.melnevo.index.architecture.ArchitectureAssessmentIndex;
import com.melnevo.index.metrics.assessment.ETrend;
import com.melnevo.index.metrics.threshold.MetricThresholdSelectionUtils;
import com.melnevo.index.thresholds.ProjectThresholdConfigurationUtils;
import com.melnevo.service.metrics.assessment.MetricAssessment;
import com.melnevo.service.metrics.assessment.MetricAssessmentComputation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Optional;

import org.solmerio.engine.index.configuration.instance.EvaluatedMetricThreshold;
import org.solmerio.engine.index.configuration.instance.MetricThreshold;
import org.solmerio.engine.index.configuration.instance.MetricThresholdConfiguration;
import org.solmerio.engine.index.configuration.instance.MetricThresholdConfigurationException;
import org.solmerio.engine.index.configuration.instance.MetricThresholdIdentifier;
import org.solmerio.engine.index.resource.metrics.MetricDirectoryIndex;
import org.solmerio.engine.index.resource.metrics.values.MetricValueBase;
import org.solmerio.engine.index.resource.utils.EResourceType;
import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.resource.ResourceServiceBase;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.date.DateUtils;

/**
 * Service to provide data for the metric summary table.
 */
@ASolmeRioService(id = "metric-table", scopes = ESolmeRioServiceScope.PROJECT, type = ESolmeRioServiceType.WEB_UI)
@ASolmeRioServiceDoc(description = "A service which loads entries for tables in the metrics perspective.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "List<MetricTableEntry>", description = "Returns a list of MetricTableEntries for the given uniform path and its children.")
@ASolmeRioServiceParameterDocs({
		@ASolmeRioServiceParameterDoc(methods = EHttpMethod.GET, name = MetricTableService.CONSIDERED_METRICS_PARAMETER,
				description = "A list of metric names that will evaluated and returned. If not set, ALL metrics of the schema are used.", required = false),
		@ASolmeRioServiceParameterDoc(methods = EHttpMethod.GET, name = "configurationName",
				description = "The name of the metric threshold configuration to use.", required = true) })
public class MetricTableService extends ResourceServiceBase {

	/** Name of the parameter listing the metrics to evaluate. */
	public static final String CONSIDERED_METRICS_PARAMETER = "metrics";

	/** The evaluation date used for this table. */
	private Date evaluationDate;

	/**
	 * Utility class to assist with the computation of metric assessments.
	 */
	private MetricAssessmentComputation assessmentComputation;

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected HttpResult processQuery(HttpQuery query, String uniformPath, HistoryAccessOption historyAccessOption,
			boolean recursive) throws ServiceException, StorageException {

		// The recursive flag is not passed on; which rows appear depends only on what
		// collectAllSubPaths returns for the uniform path.
		return serializeObjectToHttp(computeMetricTable(query, uniformPath, historyAccessOption), query);
	}

	/** Returns the metric table entries for the given path. */
	protected List<MetricTableEntry> computeMetricTable(HttpQuery query, String uniformPath,
			HistoryAccessOption historyAccessOption) throws BadRequestException, StorageException {
		// The configuration is loaded first, so a missing or unknown name fails as a bad request
		// before any path or metric index is opened.
		String thresholdConfigurationName = getThresholdConfigName(query);
		MetricThresholdConfiguration thresholdConfiguration = loadThresholdConfiguration(historyAccessOption,
				thresholdConfigurationName);

		// evaluationDate and assessmentComputation are fields filled per request and must be set
		// before createEntriesForPaths runs. getDefaultMetricAssessment reads evaluationDate, and
		// the threshold lookup calls assessmentComputation.
		evaluationDate = DateUtils.getNow();

		List<SinglePathDescriptor> pathDescriptors = TableServiceUtils.collectAllSubPaths(uniformPath,
				historyAccessOption, getProjectStorageSystem());

		MetricDirectorySchema schema = getMetricDirectorySchema(uniformPath);
		assessmentComputation = new MetricAssessmentComputation(thresholdConfigurationName, evaluationDate,
				getServiceInfo(), getServiceInfo().getLogger());
		MetricDirectoryIndex directoryIndex = openMetricDirectoryIndex(uniformPath, historyAccessOption);
		// The metric names are resolved once and reused for every path, so all rows hold the same
		// metrics in the same order.
		return createEntriesForPaths(pathDescriptors, historyAccessOption, thresholdConfiguration, schema,
				determineRelevantMetricNames(schema, query), directoryIndex);
	}

	/** Create metric assessments for all the given paths and the metrics in the schema. */
	private List<MetricTableEntry> createEntriesForPaths(List<SinglePathDescriptor> pathDescriptors,
			HistoryAccessOption historyAccessOption, MetricThresholdConfiguration thresholdConfiguration,
			MetricDirectorySchema schema, List<String> metricNames, MetricDirectoryIndex directoryIndex)
			throws StorageException, BadRequestException {
		List<MetricTableEntry> result = new ArrayList<>();
		// An index loop is used instead of for-each because only the first descriptor gets root
		// handling.
		for (int i = 0; i < pathDescriptors.size(); i++) {
			SinglePathDescriptor pathDescriptor = pathDescriptors.get(i);
			MetricTableEntry tableEntry;
			// Only the first descriptor is treated as the root. Every other path is always
			// assessed normally.
			if (i == 0) {
				tableEntry = createRootMetricTableEntry(pathDescriptor, historyAccessOption, schema, metricNames,
						thresholdConfiguration, directoryIndex);
			} else {
				tableEntry = createMetricTableEntry(pathDescriptor, historyAccessOption, schema, metricNames,
						thresholdConfiguration, directoryIndex);
			}
			result.add(tableEntry);
		}
		return result;
	}

	/** Return name of the threshold configuration that will be used for assessment. */
	private static String getThresholdConfigName(HttpQuery query) throws BadRequestException {
		// requireParameter rejects a request without the name, so the value read next is present.
		query.requireParameter("configurationName");
		return query.getStringParameter("configurationName");
	}

	/**
	 * Loads the threshold config with given name.
	 *
	 * @throws BadRequestException
	 *             if the configuration doesn't exist.
	 * @throws StorageException
	 *             if it can't be loaded.
	 */
	private MetricThresholdConfiguration loadThresholdConfiguration(HistoryAccessOption historyAccessOption,
			String thresholdConfigurationName) throws StorageException, BadRequestException {
		MetricThresholdConfiguration thresholdConfiguration = ProjectThresholdConfigurationUtils
				.loadThresholdConfiguration(thresholdConfigurationName, true, info, historyAccessOption, true);
		if (thresholdConfiguration == null) {
			throw new BadRequestException("Threshold Configuration '" + thresholdConfigurationName + "' doesn't exist.");
		}
		return thresholdConfiguration;
	}

	/**
	 * Uses the "metrics" parameter to determine which metrics are requested in the request. If the parameter is empty, all
	 * metrics known by the schema are returned.
	 */
	private static List<String> determineRelevantMetricNames(MetricDirectorySchema schema, HttpQuery query) {

		List<String> passedMetricNames = query.getStringListParameter(CONSIDERED_METRICS_PARAMETER);

		// A missing parameter and an empty list are treated alike: every metric of the schema is
		// evaluated, in schema order.
		if (passedMetricNames == null || passedMetricNames.isEmpty()) {
			// A metric named in the parameter is not checked here. An unknown name only fails
			// later, in getDefaultMetricAssessment, and only when no threshold matched it.
			return CollectionUtils.map(schema.getEntries(), entry -> entry.getName());
		}
		return passedMetricNames;
	}

	/**
	 * Root node needs a special treatment, as the architecture might not have been assessed yet. Hence, this method must
	 * determine if the architecture has been assessed.
	 */
	private MetricTableEntry createRootMetricTableEntry(SinglePathDescriptor pathDescriptor,
			HistoryAccessOption historyAccessOption, MetricDirectorySchema schema, List<String> metricNames,
			MetricThresholdConfiguration thresholdConfiguration, MetricDirectoryIndex directoryIndex)
			throws StorageException, BadRequestException {

		// The empty entry is used only when the root is "-architectures-" and no assessment
		// exists. Any other root, or an assessed architecture, is handled like a child path.
		if (pathDescriptor.getUniformPath().equals("-architectures-")
				&& noArchitectureExists(historyAccessOption)) {
			// This entry keeps the full uniform path. Entries built from a descriptor use its
			// relative path instead.
			return new MetricTableEntry(pathDescriptor.getUniformPath(), Collections.emptyList(),
					pathDescriptor.getResourceType());
		} else {
			return createMetricTableEntry(pathDescriptor, historyAccessOption, schema, metricNames, thresholdConfiguration,
					directoryIndex);
		}
	}

	/** Returns true if an architecture assessment does not exist for this project. */
	private boolean noArchitectureExists(HistoryAccessOption historyAccessOption) throws StorageException {
		// The check short-circuits, so the index is opened only if it exists. An existing index
		// with no keys also counts as no architecture.
		return !projectIndexExists("architecture-assessment")
				|| openProjectIndex(ArchitectureAssessmentIndex.class, historyAccessOption).getAllKeys().isEmpty();
	}

	/**
	 * Creates a new {@link MetricTableEntry}.<br>
	 *
	 * @param historyAccessOption
	 *            The history access option to use.
	 * @param pathDescriptor
	 *            The descriptor to create the table entry for.
	 * @param thresholdConfiguration
	 *            The threshold configuration
	 * @param directoryIndex
	 *            The directory index
	 *
	 * @throws StorageException
	 *             on storage errors.
	 * @throws BadRequestException
	 *             on client request errors.
	 */
	private MetricTableEntry createMetricTableEntry(SinglePathDescriptor pathDescriptor,
			HistoryAccessOption historyAccessOption, MetricDirectorySchema schema, List<String> metricNames,
			MetricThresholdConfiguration thresholdConfiguration, MetricDirectoryIndex directoryIndex)
			throws StorageException, BadRequestException {
		List<MetricAssessment> assessments = new ArrayList<>();

		// One assessment is added per metric name, in list order. A name given twice in the
		// parameter yields two assessments.
		for (String metricName : metricNames) {
			MetricAssessment metricAssessment = getMetricAssessmentFromThresholdConfiguration(pathDescriptor.getUniformPath(),
					historyAccessOption, thresholdConfiguration, metricName).orElse(null);
			// Empty covers three cases: no matching threshold, no computed assessment, and a
			// logged configuration or evaluation error. All three fall back to the raw value.
			if (metricAssessment == null) {
				// if there is no assessment, use a default one
				metricAssessment = getDefaultMetricAssessment(pathDescriptor.getUniformPath(), schema, directoryIndex,
						metricName);
			}
			assessments.add(metricAssessment);
		}

		return new MetricTableEntry(pathDescriptor, assessments);
	}

	/**
	 * Creates an unrated assessment holding the raw metric value of the path (or the type's default value if the path
	 * has no entry).
	 *
	 * @throws BadRequestException
	 *             if the metric is not part of the schema.
	 */
	private MetricAssessment getDefaultMetricAssessment(String uniformPath, MetricDirectorySchema schema,
			MetricDirectoryIndex directoryIndex, String metricName) throws StorageException, BadRequestException {
		int valuePosition = schema.getValuePosition(metricName);
		// -1 means the schema has no such metric. This is reported as a client error because the
		// name can come straight from the request.
		if (valuePosition == -1) {
			throw new BadRequestException("Metric \"" + metricName + "\" not known or configured for project.");
		}
		MetricDirectoryEntry metricEntry = directoryIndex.getValue(uniformPath);
		MetricDirectorySchemaEntry entry = schema.getEntry(valuePosition);
		// The type's default stays in place when the path has no directory entry, or when
		// getValueOrDefault finds no value at that position.
		Object value = entry.getValueType().getDefaultValue();
		if (metricEntry != null) {
			value = metricEntry.getValueOrDefault(valuePosition, value);
		}
		// UNKNOWN colour, 0.0, ETrend.NA and "-" mark the value as unrated. The threshold is a
		// bare one for the metric name with 0.0 bounds at this request's evaluation date.
		MetricAssessment metricAssessment = new MetricAssessment(entry,
				MetricValueBase.createWithRawValue(entry, value), ETrafficLightColor.UNKNOWN, 0.0, ETrend.NA, "-",
				new EvaluatedMetricThreshold(new MetricThreshold(metricName), evaluationDate, 0.0, 0.0));
		return metricAssessment;
	}

	/**
	 * In case a threshold is configured for the given metric and path, the metric will be looked up and it's assessment
	 * computed.
	 *
	 * @param historyAccessOption
	 *            The history access option to use.
	 */
	private Optional<MetricAssessment> getMetricAssessmentFromThresholdConfiguration(String uniformPath,
			HistoryAccessOption historyAccessOption, MetricThresholdConfiguration thresholdConfiguration, String metricName)
			throws StorageException {
		try {
			// The best matching threshold depends on both the metric name and the path, so
			// different rows may be rated by different thresholds.
			Optional<MetricThresholdIdentifier> thresholdIdentifier = MetricThresholdSelectionUtils
					.findBestMatchingThresholdInConfiguration(thresholdConfiguration, metricName, uniformPath);

			if (!thresholdIdentifier.isPresent()) {
				return Optional.empty();
			}
			// The computation may itself return empty, which also leads to the default assessment.
			return assessmentComputation.computeSingleAssessment(uniformPath, thresholdIdentifier.get(), historyAccessOption);
		} catch (MetricThresholdConfigurationException e) {
			getLogger().error("Error during search for best threshold: " + e.getMessage(), e);
		} catch (BadRequestException e) {
			getLogger().error("Evaluation of threshold failed: " + e.getMessage(), e);
		}
		return Optional.empty();
	}

	/** Metric table entry class. */
	protected static final class MetricTableEntry extends TableEntryBase<MetricAssessment> {

		/** {@inheritDoc} */
		protected MetricTableEntry(String relativePath, List<MetricAssessment> values, EResourceType resourceType) {
			super(relativePath, values, resourceType);
		}

		/** Constructs a new {@link MetricTableEntry} */
		public MetricTableEntry(SinglePathDescriptor pathDescriptor, List<MetricAssessment> assessments) {
			// Rows built from a descriptor store its relative path, not the uniform path.
			this(pathDescriptor.getRelativePath(), assessments, pathDescriptor.getResourceType());
		}

	}

}

package com.melnevo.service.testgap.query;

import com.melnevo.index.testgap.MethodLastTestedIndex;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.regex.Pattern;

import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.filesystem.AntPatternUtils;

/**
 * Contains all parameters used when determining which coverage information to use for a
 * given assessment.
 */
public class CoverageSourceOptions {

	/**
	 * These are the query parameter names read by createFromHttpQuery.
	 */
	public static final String ALL_PARTITIONS_PARAMETER_NAME = "allPartitions";
	public static final String PARTITIONS_PARAMETER_NAME = "partitions";
	public static final String CROSS_ANNOTATION_PROJECT_PARAMETER_NAME = "project";
	public static final String EXECUTION_ONLY_PARAMETER_NAME = "executionOnly";
	public static final String CHURN_PARAMETER_NAME = "churn";

	/**
	 * Ant like pattern describing the projects that should be considered when
	 * cross-annotating existing test results. Empty if cross-annotation is not desired.
	 */
	private final List<Pattern> crossAnnotationProjectPatterns;

	/**
	 * A list of partitions to use test results from. If empty and
	 * {@link #useAllPartitions} is false, no test results are considered. Else,
	 * test results from all partitions are used to calculate method test status.
	 */
	private final List<String> partitions;

	/**
	 * Indicate whether the test status is to be determined
	 * taking into account only the given partitions (false) or
	 * all partitions (true)
	 */
	private final boolean useAllPartitions;

	/**
	 * Determines whether TGA only takes into account if a method has been executed or not
	 */
	private final boolean isExecutionOnly;

	/**
	 * Determines whether TGA should be in churn mode
	 */
	private final boolean isChurn;

	/** Constructor. */
	public CoverageSourceOptions(List<Pattern> crossAnnotationProjectPatterns,
								 List<String> partitions, boolean useAllPartitions,
								 boolean isExecutionOnly, boolean isChurn) {
		this.crossAnnotationProjectPatterns = crossAnnotationProjectPatterns;
		this.partitions = partitions;
		this.useAllPartitions = useAllPartitions;
		this.isExecutionOnly = isExecutionOnly;
		this.isChurn = isChurn;
	}

	/**
	 * Returns the names of all projects that match the cross-annotation project pattern.
	 * An empty collection means that cross-annotation is not desired.
	 */
	public Collection<String> getCrossAnnotationProjects(ProjectIndex projectIndex) throws StorageException {
		return projectIndex.resolvePatterns(crossAnnotationProjectPatterns);
	}

	public boolean isExecutionOnly() {
		return isExecutionOnly;
	}

	public boolean isChurn() {
		return isChurn;
	}

	/**
	 * Calculates a CoverageSourceOptions instance using the provided HttpQuery.
	 */
	public static CoverageSourceOptions createFromHttpQuery(HttpQuery query) {
		// Partitions and allPartitions are read independently. When allPartitions is true, the
		// partitions list is ignored by getPartitions.
		return new CoverageSourceOptions(createCrossAnnotationPatterns(query),
				query.getMultiParameterAsStringList(PARTITIONS_PARAMETER_NAME),
				query.getBooleanParameter(ALL_PARTITIONS_PARAMETER_NAME),
				query.getBooleanParameter(EXECUTION_ONLY_PARAMETER_NAME),
				query.getBooleanParameter(CHURN_PARAMETER_NAME));
	}

	private static List<Pattern> createCrossAnnotationPatterns(HttpQuery query) {
		List<String> patterns = query.getMultiParameterAsStringList(CROSS_ANNOTATION_PROJECT_PARAMETER_NAME);
		// Each project parameter is read as an Ant pattern. With no such parameter, the list is
		// empty and cross-annotation is not desired.
		return CollectionUtils.map(patterns, projectAntString -> AntPatternUtils.convertPattern(projectAntString, true));
	}

	/**
	 * Resolves {@link #partitions} according to {@link #useAllPartitions} against
	 * given {@link MethodLastTestedIndex}. Effectively, if useAllPartitions is false,
	 * the requested partitions are intersected with the partitions contained in
	 * latestTestedIndex. In other words, only those partitions with data in index
	 * are used. If useAllPartitions is true, all partitions in latestTestedIndex are
	 * returned.
	 */
	public List<String> getPartitions(MethodLastTestedIndex methodLastTestedIndex) throws StorageException {
		// The partitions known to the index are sorted, so the all-partitions result comes back in
		// a stable order.
		List<String> allPartitions = CollectionUtils.sort(methodLastTestedIndex.getPartitions());

		if (useAllPartitions) {
			return allPartitions;
		} else {
			// Requested partitions without data in the index are dropped, and duplicates collapse.
			// For example, requesting [a, x] against index partitions [a, b] yields [a].
			return new ArrayList<>(CollectionUtils.intersectionSet(partitions, allPartitions));
		}
	}
}

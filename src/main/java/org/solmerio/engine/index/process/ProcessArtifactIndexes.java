package org.solmerio.engine.index.process;

import org.solmerio.engine.index.resource.ContainerIndex;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.resource.metrics.MetricDirectoryIndex;
import org.solmerio.engine.index.resource.metrics.MetricSchemaIndex;
import org.solmerio.engine.index.resource.metrics.MetricTrendIndex;
import org.solmerio.engine.index.resource.metrics.MetricsIndex;

/**
 * The index types of the process artifacts (e.g. process steps uploaded by external tools). They
 * are kept like the code: artifacts, directories, metrics, metric schema, metric directory and
 * metric trend, each in an index of its own.
 */
public class ProcessArtifactIndexes {

	/** The type of the index of the process artifacts. */
	public static final Class<TokenElementIndex> PROCESS_ARTIFACT_INDEX_TYPE = TokenElementIndex.class;

	/** The type of the index of the directories of the process artifacts. */
	public static final Class<ContainerIndex> PROCESS_ARTIFACT_DIRECTORY_INDEX_TYPE = ContainerIndex.class;

	/** The type of the index of the process metrics. */
	public static final Class<MetricsIndex> PROCESS_METRICS_INDEX_TYPE = MetricsIndex.class;

	/** The type of the index of the process metric schema. */
	public static final Class<MetricSchemaIndex> PROCESS_METRIC_SCHEMA_INDEX_TYPE = MetricSchemaIndex.class;

	/** The type of the index of the process metrics by directory. */
	public static final Class<MetricDirectoryIndex> PROCESS_METRICS_DIRECTORY_INDEX_TYPE = MetricDirectoryIndex.class;

	/** The type of the index of the trend of the process metrics. */
	public static final Class<MetricTrendIndex> PROCESS_METRICS_TREND_INDEX_TYPE = MetricTrendIndex.class;
}

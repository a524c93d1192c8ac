package com.melnevo.index.configuration.tools;

import com.melnevo.index.configuration.ToolConfigurationBase;
import com.melnevo.index.external.metrics.ExternalMetricsSynchronizer;

import java.io.File;
import java.io.IOException;

import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.configuration.model.MetricDescriptor;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.shared.data.MetricSchemaChangeEntry;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * The configuration of the custom external metrics: each metric is offered in the analysis group its description
 * names, for profiles with the tool {@link EAnalysisTool#CUSTOM_METRICS}. The descriptions are kept as a JSON file in
 * the workspace so that all projects share them.
 */
public class CustomExternalMetricsConfiguration extends ToolConfigurationBase {

	/** Path of the metric descriptions file, relative to the workspace. */
	private static final String CUSTOM_METRICS_FILE_PATH = "custom-external-metrics/metric-entries.json";

	/** Constructor. */
	public CustomExternalMetricsConfiguration() throws ProjectConfigurationException {
		super(EAnalysisTool.CUSTOM_METRICS, EAnalysisTool.CUSTOM_METRICS.getName(), null);
		try {
			for (MetricSchemaChangeEntry entry : getCustomExternalMetrics()) {
				MetricDescriptor metric = new MetricDescriptor(entry.getMetricDirectoryEntry().getName(),
						"Custom external metric " + entry.getMetricId());
				addMetricDescriptor(metric);
				getGroup(entry.getAnalysisGroup()).add(metric);
			}
		} catch (SolmeRioException e) {
			throw new ProjectConfigurationException(e);
		}
	}

	/** {@inheritDoc} */
	@Override
	public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		super.configureProject(proxy);
		proxy.createTrigger(new TriggerBuilder(ExternalMetricsSynchronizer.class, ETriggerConcurrency.PARALLEL));
	}

	/** Returns the file holding the custom external metric descriptions. */
	public static File getCustomExternalMetricsFile() {
		return new File(FileSystemUtils.getWorkspaceDir(), CUSTOM_METRICS_FILE_PATH);
	}

	/** Returns the stored custom external metric descriptions; none if the file does not exist. */
	public static MetricSchemaChangeEntry[] getCustomExternalMetrics() throws SolmeRioException {
		File file = getCustomExternalMetricsFile();
		if (!file.exists()) {
			return new MetricSchemaChangeEntry[0];
		}
		try {
			return JsonUtils.deserializeFromJSON(FileSystemUtils.readFileUTF8(file), MetricSchemaChangeEntry[].class);
		} catch (IOException e) {
			throw new SolmeRioException("Could not read custom external metrics from " + file, e);
		}
	}

	/** Replaces the stored custom external metric descriptions with the given ones. */
	public static void writeCustomMetricsToFile(MetricSchemaChangeEntry[] entries) throws SolmeRioException {
		File file = getCustomExternalMetricsFile();
		try {
			FileSystemUtils.ensureParentDirectoryExists(file);
			FileSystemUtils.writeFileUTF8(file, JsonUtils.serializeToJSON(entries));
		} catch (IOException e) {
			throw new SolmeRioException("Could not write custom external metrics to " + file, e);
		}
	}

	/** Checks that each of the given entries has a metric id and a named metric directory entry. */
	public static void validateCustomExternalMetrics(MetricSchemaChangeEntry[] entries)
			throws InternalServiceException {
		for (MetricSchemaChangeEntry entry : entries) {
			if (StringUtils.isEmpty(entry.getMetricId())) {
				throw new InternalServiceException("External metric without id");
			}
			if (entry.getMetricDirectoryEntry() == null
					|| StringUtils.isEmpty(entry.getMetricDirectoryEntry().getName())) {
				throw new InternalServiceException("External metric " + entry.getMetricId() + " has no name");
			}
		}
	}
}

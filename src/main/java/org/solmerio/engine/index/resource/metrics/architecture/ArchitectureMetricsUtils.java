package org.solmerio.engine.index.resource.metrics.architecture;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.logging.ILogger;
import org.solmerio.lib.commons.logging.NoOpLogger;

import com.melnevo.index.architecture.metrics.MetricsToArchitectureMetricsMappingIndex;

/**
 * Utilities for the architecture paths of the metrics: below
 * {@link #ARCHITECTURES_PREFIX}, each architecture has a virtual tree of its
 * components, in which the files matched by a component appear under the
 * component's path (the combined path). The
 * {@link MetricsToArchitectureMetricsMappingIndex} maps files and combined paths
 * in both directions.
 */
public class ArchitectureMetricsUtils {

	/** The root of the architecture paths. */
	public static final String ARCHITECTURES_PREFIX = "-architectures-";

	/** Separates the path of a component from the path of a file in a combined path. */
	public static final String SOURCE_SEPARATOR = "/-src-/";

	/** Returns whether the path is an architecture path. */
	public static boolean isArchitectureArtifactPath(String uniformPath) {
		return uniformPath.equals(ARCHITECTURES_PREFIX) || uniformPath.startsWith(ARCHITECTURES_PREFIX + "/");
	}

	/**
	 * Returns the path of the file that a combined path stands for; other paths
	 * (also those of components) are returned as they are.
	 */
	public static String removeArchitecturePathPrefix(String uniformPath) {
		int index = uniformPath.indexOf(SOURCE_SEPARATOR);
		if (index < 0 || !isArchitectureArtifactPath(uniformPath)) {
			return uniformPath;
		}
		return uniformPath.substring(index + SOURCE_SEPARATOR.length());
	}

	/** Returns the path of a file below the path of a component. */
	public static String getCombinedPath(String componentPath, String uniformPath) {
		return componentPath + SOURCE_SEPARATOR + uniformPath;
	}

	/**
	 * Returns the files mapped to the architecture path or to paths below it, each
	 * with its combined path.
	 */
	public static Map<String, String> getRecursivePathMappings(MetricsToArchitectureMetricsMappingIndex index,
			String architecturePath, ILogger logger) throws StorageException {
		Map<String, String> result = new LinkedHashMap<>();
		for (String mapping : index.getMappingsStartingWith(architecturePath)) {
			String[] parts = MetricsToArchitectureMetricsMappingIndex.splitMapping(mapping);
			if (parts.length != 2) {
				logger.warn("Invalid architecture mapping: " + mapping);
				continue;
			}
			if (!parts[0].equals(architecturePath) && !architecturePath.endsWith("/")
					&& !parts[0].startsWith(architecturePath + "/")) {
				continue;
			}
			if (!MetricsToArchitectureMetricsMappingIndex.NO_MAPPINGS.equals(parts[1])) {
				result.put(parts[1], parts[0]);
			}
		}
		return result;
	}

	/**
	 * Returns the source files of the path: for an architecture path the files
	 * mapped below it, else the path itself.
	 */
	public static List<String> getArchitectureFreeSourcePaths(String uniformPath,
			SchemaAwareStorageSystem projectStorageSystem, HistoryAccessOption historyAccessOption)
			throws StorageException {
		if (!isArchitectureArtifactPath(uniformPath)) {
			List<String> result = new ArrayList<>();
			result.add(uniformPath);
			return result;
		}
		MetricsToArchitectureMetricsMappingIndex index = projectStorageSystem.openIndex(
				MetricsToArchitectureMetricsMappingIndex.INDEX_NAME, MetricsToArchitectureMetricsMappingIndex.class,
				historyAccessOption);
		return new ArrayList<>(getRecursivePathMappings(index, uniformPath, new NoOpLogger()).keySet());
	}
}

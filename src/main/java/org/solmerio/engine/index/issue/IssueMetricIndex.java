package org.solmerio.engine.index.issue;

import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.index.resource.utils.EResourceType;
import org.solmerio.engine.index.shared.ContainerInfo;
import org.solmerio.engine.index.shared.EMetricProperty;
import org.solmerio.engine.index.shared.EMetricValueType;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Value index for issue metric descriptors.
 */
public class IssueMetricIndex extends SerializationBasedValueIndexBase<IssueMetricDescriptor> {

	/** Name of the index */
	public static final String INDEX_NAME = "issue-metrics";

	/**
	 * Path prefix for all issue metrics.
	 */
	public static final String ISSUE_METRIC_PATH_PREFIX = "-issues-";

	/** The prefix to be used for all issue metrics. */
	public static final String ISSUE_METRIC_PATH_PREFIX_WITH_SEPARATOR = ISSUE_METRIC_PATH_PREFIX
			+ UniformPathUtils.SEPARATOR;

	/** Constructor */
	public IssueMetricIndex(IStore store) {
		super(store);
	}

	/**
	 * Returns the container info for the given path or {@code null} if the path has no children.
	 */
	public ContainerInfo getContainerInfoForPath(String path) throws StorageException {
		List<String> names = getNamesForPath(path);
		// A single name equal to the path means the path is a metric itself and has no children.
		if (isEmptyOrContainsExactly(names, path)) {
			return null;
		}

		// group by first path segment (i.e. depth increased by 1)
		Map<String, List<String>> grouped = names.stream()
				.collect(Collectors.groupingBy(name -> extractPlainName(path, name)));

		ContainerInfo container = new ContainerInfo(path);
		for (Map.Entry<String, List<String>> entry : grouped.entrySet()) {
			// Example: under path P, the names P/b/x, P/b/y and P/c form group b with two names
			// and group c with one name.
			appendContainerEntry(entry.getKey(), entry.getValue(), path, container);
		}

		return container;
	}

	/**
	 * Add the entry for a single metric (or metric hierarchy) to the provided container info.
	 * @param childNames Path names of all children
	 */
	private static void appendContainerEntry(String name, List<String> childNames, String path,
			ContainerInfo container) {
		String fullPath = path + UniformPathUtils.SEPARATOR + name;
		if (childNames.size() == 1 && childNames.contains(fullPath)) {
			// A group whose only name is the child path itself is a leaf metric. Its hash is the
			// constant "1".
			container.insertOrUpdateChildElementWithHash(fullPath, "1");
		} else {
			// Otherwise the child is a container, labelled with the path its descendants reduce
			// to.
			container.insertOrUpdateChildContainer(fullPath,
					determineCommonPrefix(childNames, fullPath + UniformPathUtils.SEPARATOR));
		}
	}

	/**
	 * @return true if the list of names to look for at the requested path are either empty or only contains
	 * the terminal path itself (as no children exist).
	 */
	private static boolean isEmptyOrContainsExactly(List<String> names, String path) {
		return names.isEmpty() || (names.size() == 1 && names.contains(path));
	}

	/**
	 * Strips the given prefix from all child names and replaces them by their parent paths until a single path
	 * remains, which is returned.
	 *
	 * @param childNames Names to reduce
	 * @param commonPrefix Prefix stripped from each of the names
	 */
	private static String determineCommonPrefix(List<String> childNames, String commonPrefix) {
		// Example: with prefix P/b/, the names P/b/x/m and P/b/x/n become x/m and x/n. The loop
		// then reduces these to {x}.
		Set<String> reduced = childNames.stream().map(name -> StringUtils.stripPrefix(name, commonPrefix))
				.collect(Collectors.toSet());
		while (reduced.size() > 1) {
			reduced = reduced.stream().map(UniformPathUtils::getParentPath).collect(Collectors.toSet());
		}
		return CollectionUtils.getAny(reduced);
	}

	/**
	 * Extracts the name of a path on the next level relative to the given query path
	 * that can be used for container infos or for metric names.
	 */
	private static String extractPlainName(String queryPath, String name) {
		String adjustedName = name;
		adjustedName = StringUtils.stripPrefix(adjustedName, queryPath);
		adjustedName = StringUtils.stripPrefix(adjustedName, UniformPathUtils.SEPARATOR);
		return UniformPathUtils.extractProject(adjustedName);
	}

	/** Returns the resource types of the direct children of the given path. */
	public Map<String, EResourceType> getChildResourceTypesForPath(String path) throws StorageException {
		List<String> names = getNamesForPath(path);
		if (isEmptyOrContainsExactly(names, path)) {
			return Collections.emptyMap();
		}

		Map<String, List<String>> grouped = names.stream()
				.collect(Collectors.groupingBy(name -> extractPlainName(path, name)));
		Map<String, EResourceType> result = new HashMap<>();
		for (Map.Entry<String, List<String>> entry : grouped.entrySet()) {
			String name = path + UniformPathUtils.SEPARATOR + entry.getKey();
			// A group whose only name is the child path itself is reported as a file.
			if (entry.getValue().size() == 1 && entry.getValue().contains(name)) {
				result.put(name, EResourceType.FILE);
			} else {
				result.put(name, EResourceType.CONTAINER);
			}
		}
		return result;
	}

	/** Returns the resource type of the given path. */
	public EResourceType getResourceTypeForPath(String path) throws StorageException {
		if (ISSUE_METRIC_PATH_PREFIX.equals(path)) {
			// the root is only a container if any issue metric is stored
			if (StorageUtils.listKeys(this.store).isEmpty()) {
				return EResourceType.UNKNOWN;
			}

			return EResourceType.CONTAINER;
		}
		List<String> names = getNamesForPath(path);
		if (names.isEmpty()) {
			return EResourceType.UNKNOWN;
		}
		if (names.size() == 1 && names.contains(path)) {
			return EResourceType.FILE;
		}
		return EResourceType.CONTAINER;
	}

	/**
	 * Find all descriptors of issue metrics/their metric hierarchies accessible through the
	 * given path argument.
	 */
	private List<String> getNamesForPath(String path) throws StorageException {
		// treat the requests for paths where the separator was left out
		if (ISSUE_METRIC_PATH_PREFIX.equals(path)) {
			// Allows the root to be requested without its trailing separator.
			path = ISSUE_METRIC_PATH_PREFIX_WITH_SEPARATOR;
		}

		if (!path.startsWith(ISSUE_METRIC_PATH_PREFIX_WITH_SEPARATOR)) {
			return Collections.emptyList();
		}

		// Keys in the store do not carry the issue prefix.
		path = StringUtils.stripPrefix(path, ISSUE_METRIC_PATH_PREFIX_WITH_SEPARATOR);
		byte[] value = this.store.getWithString(path);
		// An exact key hit means the path names a single metric.
		if (value != null) {
			return Collections.singletonList(ISSUE_METRIC_PATH_PREFIX_WITH_SEPARATOR + path);
		}

		if (!path.isEmpty()) {
			// The separator keeps "a" from matching keys such as "ab/...". An empty path matches
			// every key.
			path = StringUtils.ensureEndsWith(path, UniformPathUtils.SEPARATOR);
		}

		List<String> keys = CollectionUtils.map(StorageUtils.listKeysStartingWith(path, this.store),
				StringUtils::bytesToString);
		// The prefix is added back so that the results are comparable to the requested paths.
		return CollectionUtils.map(keys, key -> ISSUE_METRIC_PATH_PREFIX_WITH_SEPARATOR + key);
	}

	/** Determines if the provided {@code path} refers to an issue metric. */
	public static boolean isIssueMetricPath(String path) {
		if (path == null) {
			return false;
		}

		// Also true for the bare prefix without a separator.
		return path.startsWith(ISSUE_METRIC_PATH_PREFIX);
	}

	/** Creates the metric schema used for all issue metrics */
	public static MetricDirectorySchema createMetricSchema() {
		MetricDirectorySchema schema = new MetricDirectorySchema();
		schema.addEntry(new MetricDirectorySchemaEntry("Issues",
				"Number of issues matching the criteria", MetricDirectorySchemaEntry.EAggregation.SUM,
				EMetricValueType.NUMERIC, EnumSet.of(EMetricProperty.SIZE_METRIC)));
		return schema;
	}

	/** Returns the schema entry used for the issue count. */
	public static MetricDirectorySchemaEntry getNumberOfIssuesDirectorySchemaEntry(
			MetricDirectorySchema issueMetricSchema) {
		// Relies on createMetricSchema adding the issue count as its first entry.
		return issueMetricSchema.getEntry(0);
	}
}

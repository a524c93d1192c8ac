package com.melnevo.service.metrics.treemap.builder;

import com.melnevo.service.metrics.treemap.TreeMapNode;
import com.melnevo.service.metrics.treemap.TreeMapNodeBase;

import java.util.Collections;
import java.util.List;

import org.solmerio.engine.index.resource.metrics.MetricDirectoryIndex;
import org.solmerio.engine.index.resource.metrics.MetricDirectoryIndexSynchronizerBase;
import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Base builder for methods that build a treemap for metric indices
 */
public abstract class TreemapBuilderBase<T extends TreeMapNode> {

	/** Nodes with sizes smaller than this threshold are ignored */
	public static final double NODE_SIZE_THRESHOLD = 0.00001;

	/** Structure Index */
	protected MetricDirectoryIndex metricDirectoryIndex;

	/** Structure Index Schema */
	protected MetricDirectorySchema metricDirectorySchema;

	/** Index of the metric that determines the area of the nodes */
	protected int areaMetricIndex;

	/**
	 * @param metricDirectoryIndex   Metric Directory Index that contains all the
	 *                               data
	 * @param metricDirectorySchema  Schema for {@code metricDirectoryIndex}
	 * @param areaMetricIndex        Index of the metric that determines the area
	 *                               size of the leaf nodes
	 */
	protected TreemapBuilderBase(MetricDirectoryIndex metricDirectoryIndex,
			MetricDirectorySchema metricDirectorySchema, int areaMetricIndex) {
		this.metricDirectoryIndex = metricDirectoryIndex;
		this.metricDirectorySchema = metricDirectorySchema;
		this.areaMetricIndex = areaMetricIndex;
	}

	/**
	 * Build treeMap by path
	 *
	 * @param uniformPath the path that serves as root for the treemap.
	 * @return {@link TreeMapNode} the root node of the created tree map.
	 */
	public T buildTreeMap(String uniformPath) throws StorageException, TreeMapBuilderException {
		// The path itself is part of the result alongside everything below it. When the path is
		// empty, no root entry is looked up.
		List<MetricDirectoryEntry> entries = getEntriesFor(uniformPath);

		entries = filterEntries(entries, uniformPath);

		// The list must be mutable here, because add is called on it. Overrides of filterEntries
		// have to return a modifiable list.
		if (entries.isEmpty()) {
			// if no metrics are selected, create a pseudo entry for the root so that we pass
			// a correct path to the client
			entries.add(MetricDirectoryIndexSynchronizerBase
					.createMetricDirectoryEntryWithDefaultValue(uniformPath, metricDirectorySchema));
		}
		// The order matters. buildTreeMapNodes takes the first entry as root and needs each parent
		// before its children, so sorting must come before the hooks and the build.
		sortEntries(entries);
		afterEntryPreparation(entries);
		determineValueRange(entries);

		T rootNode = buildTreeMapNodes(entries);
		// The base build returns null only for an empty list, which the pseudo entry above rules
		// out. This guards overrides of buildTreeMapNodes.
		if (rootNode == null) {
			throw new TreeMapBuilderException("No data available!");
		}
		return rootNode;
	}

	/** Sorts the convert entries, if necessary. */
	protected void sortEntries(List<MetricDirectoryEntry> entries) {
		Collections.sort(entries);
	}

	/** Performs additional structure entries preparations. */
	protected void afterEntryPreparation(List<MetricDirectoryEntry> entries) throws StorageException {
		// if necessary, implementations can run additional preparations here
	}

	/**
	 * Determine the range of values to map to colors.
	 */
	protected abstract void determineValueRange(List<MetricDirectoryEntry> entries) throws TreeMapBuilderException;

	/**
	 * Return all valid structure entries for a uniform path. By default this should
	 * include the path itself an all valid entries below it. Can be overridden by
	 * subclasses to filter out some of the more technical entries.
	 */
	protected List<MetricDirectoryEntry> getEntriesFor(String uniformPath) throws StorageException,
			TreeMapBuilderException {
		return getEntriesFor(uniformPath, metricDirectoryIndex).extractSecondList();
	}

	/**
	 * Get all entries that start with a given prefix and load their designated
	 * metric values
	 */
	protected static PairList<String, MetricDirectoryEntry> getEntriesFor(String uniformPath,
			MetricDirectoryIndex metricDirectoryIndex) throws StorageException, TreeMapBuilderException {
		if (StringUtils.isEmpty(uniformPath)) {
			// An empty path selects the whole index except entries under "-architectures-". No
			// root entry is checked or added in this case.
			return metricDirectoryIndex.getEntriesStartingWithButNotWithOther(uniformPath, "-architectures-");
		}
		// The separator is appended so that a sibling with the same leading characters is not
		// matched. For example, "src" becomes "src/", which matches "src/A.java" but not
		// "srcgen/B.java".
		String prefix = StringUtils.ensureEndsWith(uniformPath, UniformPathUtils.SEPARATOR);
		PairList<String, MetricDirectoryEntry> entries = metricDirectoryIndex.getEntriesStartingWith(prefix);
		MetricDirectoryEntry rootEntry = metricDirectoryIndex.getValue(uniformPath);
		if (rootEntry == null) {
			throw new TreeMapBuilderException("Path '" + uniformPath + "' does not exist!");
		}
		// The root entry is appended after its children. sortEntries is what brings it into place
		// later.
		entries.add(rootEntry.getUniformPath(), rootEntry);
		return entries;
	}

	/**
	 * Builds a treemap and returns the top nodes.
	 */
	protected T buildTreeMapNodes(List<MetricDirectoryEntry> entries) throws StorageException, TreeMapBuilderException {
		/** Root node of the TreeMap */
		T root = null;

		/** The relative uniformPath to the root node */
		String localUniformPath;

		for (MetricDirectoryEntry metricDirectoryEntry : entries) {
			// The first entry becomes the root. Every later entry is placed relative to the root's
			// text, so a wrong first entry misplaces or drops all the rest.
			if (null == root) {
				root = createNode(metricDirectoryEntry);
				continue;
			}

			// The result still starts with the separator. For example, "src/a/B.java" under root
			// "src" gives "/a/B.java". getNodeByPath strips that leading separator.
			localUniformPath = StringUtils.stripPrefix(metricDirectoryEntry.getUniformPath(), root.getText());
			insertEntryIntoTreeMap(metricDirectoryEntry, root, localUniformPath);
		}
		return root;
	}

	/** Create node for a structure entry. */
	protected abstract T createNode(MetricDirectoryEntry metricDirectoryEntry)
			throws StorageException, TreeMapBuilderException;

	/**
	 * Inserts a new element into the tree map as a child of the root node at the
	 * given path. Ignores nodes below the {@link #NODE_SIZE_THRESHOLD}
	 *
	 * @param metricDirectoryEntry metric directory entry
	 * @param rootNode             root node of the treemap
	 * @param localUniformPath     the relative path to the treemap root
	 */
	private void insertEntryIntoTreeMap(MetricDirectoryEntry metricDirectoryEntry, T rootNode, String localUniformPath)
			throws StorageException, TreeMapBuilderException {
		// ignore vanishing nodes
		if (isMetricBelowThreshold(metricDirectoryEntry, areaMetricIndex)) {
			// Skipping a node also drops every entry below it. Their parent lookup then finds no
			// node and returns null.
			return;
		}

		T node = getNodeByPath(rootNode, localUniformPath);
		if (node != null) {
			node.addChild(createNode(metricDirectoryEntry));
		}
		// getNodeByPath returns null in case of missing architecture nodes, which will
		// just be ignored
	}

	/**
	 * Filter the entries before building the tree map.
	 */
	protected List<MetricDirectoryEntry> filterEntries(List<MetricDirectoryEntry> entries, String rootPath) {
		return entries;
	}

	/**
	 * Takes a structure entry and returns if the metric at the given index is below
	 * the threshold
	 *
	 * @param metricDirectoryEntry metric directory entry
	 * @param metricIndex          index of the metric, the threshold is applied to
	 */
	public static boolean isMetricBelowThreshold(MetricDirectoryEntry metricDirectoryEntry, int metricIndex) {
		// A missing value counts as 0, so it is always below the threshold. A non-numeric value
		// throws ClassCastException.
		double area = ((Number) metricDirectoryEntry.getValueOrDefault(metricIndex, 0d)).doubleValue();
		return area < NODE_SIZE_THRESHOLD;
	}

	/**
	 * Get node by path
	 * 
	 * @param rootNode            the root of the treeMap
	 * @param localUniformPath    the path relative to the treeMap root
	 *
	 * @return {@link TreeMapNodeBase} the searched node or <code>null</code> if no
	 *         node exists for the given path
	 */
	public static <T extends TreeMapNodeBase<?>> T getNodeByPath(T rootNode, String localUniformPath) {
		// Strip the leading / for local paths
		localUniformPath = StringUtils.stripPrefix(localUniformPath, UniformPathUtils.SEPARATOR);
		String[] path = UniformPathUtils.splitPath(localUniformPath);
		T node = rootNode;
		// The last segment is skipped because it names the entry itself, so the parent is
		// returned. For example, "a/b/C.java" walks "a" then "b" and returns "b". A single segment
		// returns rootNode.
		for (int i = 0; i < path.length - 1; i++) {
			T childNode = node.getChild(path[i]);
			if (childNode == null) {
				return null;
			}
			node = childNode;
		}
		return node;
	}

}

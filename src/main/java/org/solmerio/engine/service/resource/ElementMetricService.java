package org.solmerio.engine.service.resource;

import java.util.List;
import java.util.Map;

import org.solmerio.engine.commons.CommonUtils;
import org.solmerio.engine.index.issue.IssueMetricIndex;
import org.solmerio.engine.index.resource.metrics.MetricDirectoryIndex;
import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.issue.IssueMetricQueryUtils;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Returns the metric values for a resource.
 */
@ASolmeRioService(id = "metrics", scopes = { ESolmeRioServiceScope.PROJECT })
@ASolmeRioServiceDoc(description = "Returns the metric values for a resource or a resource sub-tree.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "MetricDirectoryEntry or List<MetricDirectoryEntry>", description = "Returns the metric values for the resource provided after the slash. "
		+ "For recursive queries, returns a list with all metric values of resources found in the sub-tree. "
		+ "The returned metrics are to be interpreted with respect to a schema, which can be queried using an explicit parameter.")
public class ElementMetricService extends ResourceServiceBase {

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected Object processQuery(HttpQuery query, String uniformPath,
			HistoryAccessOption historyAccessOption, boolean recursive)
			throws StorageException, BadRequestException {

		// recursive case: all entries in the sub-tree
		if (recursive) {
			MetricDirectoryIndex index = openMetricDirectoryIndex(uniformPath,
					historyAccessOption);
			List<MetricDirectoryEntry> entries = index
					.getEntriesStartingWith(uniformPath).extractSecondList();
			// Recursive results are only padded to the current schema. The coverage adjustment
			// done for single entries is not applied here.
			adjustSchemaInEntries(entries, uniformPath);
			return entries;
		}

		// non-recursive cases
		if (IssueMetricIndex.isIssueMetricPath(uniformPath)) {
			// Only the timestamp of the access option is passed on, so the branch does not affect
			// issue metric entries.
			return IssueMetricQueryUtils.getIssueMetricEntry(uniformPath,
					historyAccessOption.getTimestampOrNow(),
					getProjectStorageSystem(), getGlobalStorageSystem());
		}

		MetricDirectoryEntry entry = getDirectMetricDirectoryEntry(
				uniformPath, historyAccessOption);

		// A path missing at the requested time but present at the default branch head gives an
		// empty entry instead of an error. Only paths unknown at the head are rejected.
		if (entry == null) {
			MetricDirectoryEntry latestEntry = getDirectMetricDirectoryEntry(
					uniformPath, readDefaultBranchHead());

			if (latestEntry == null) {
				throw new BadRequestException("Path not found: " + uniformPath);
			}

			entry = createEmptyMetricDirectoryEntry(uniformPath);
		}

		return entry;
	}

	/**
	 * Appends default values for metrics that are missing in the entries
	 * compared to the current schema, so that older commits can be compared
	 * with newer commits regarding the same metrics.
	 * 
	 * @param entries
	 *            all entries, which need to be updated
	 * @param uniformPath
	 *            needed only to access the projects metric schemas, not the one
	 *            of a 'old' commit
	 */
	private void adjustSchemaInEntries(List<MetricDirectoryEntry> entries,
			String uniformPath) throws StorageException {
		// Returns early on an empty list, because the first entry's values are read next.
		if (entries.isEmpty()) {
			return;
		}

		// value of metric schema
		MetricDirectorySchema schema = getMetricDirectorySchema(uniformPath);
		// value of metric entry per project (at specific commit)
		Object[] values = entries.get(0).getValues();

		// entries lacking newer metrics get default values for them
		if (values.length < schema.getEntries().size()) {
			// Only the first entry's length is checked, so all entries must have the same value
			// count. Example: 5 values and 7 schema entries append 2 defaults to every entry and
			// child.
			Object[] newValues = calculateDeltaToSchema(schema, values);
			for (MetricDirectoryEntry entry : entries) {
				updateEntry(newValues, entry);
			}
		}
	}

	/**
	 * Returns an array of default Object values, one value per schema entry,
	 * from index values.length up to schema size
	 */
	private static Object[] calculateDeltaToSchema(
			MetricDirectorySchema schema, Object[] values) {
		// Requires values.length not to exceed the schema size, otherwise the array size is
		// negative. Example: schema size 7 and 5 values give 2 slots, filled with the defaults of
		// schema entries 5 and 6.
		Object[] newValues = new Object[schema.getEntries()
				.size() - values.length];

		for (int i = 0; i < newValues.length; i++) {
			newValues[i] = schema.getEntry(values.length + i).getValueType()
					.getDefaultValue();
		}
		return newValues;
	}

	/**
	 * Appends the given values to the values of the entry and of all its
	 * children.
	 */
	private static void updateEntry(Object[] newAdditionalValues,
			MetricDirectoryEntry entry) {
		// Children are padded with the same default values as their parent, so both keep the same
		// length as the schema.
		entry.setValues(CollectionUtils.concatenateArrays(entry.getValues(),
				newAdditionalValues));

		for (Map.Entry<String, Object[]> childEntry : entry.getChildMetricsMap()
				.entrySet()) {
			Object[] newValue = CollectionUtils.concatenateArrays(
					childEntry.getValue(), newAdditionalValues);
			entry.setChildMetrics(childEntry.getKey(), newValue);
		}
	}

	/**
	 * Returns the directory entry in the metric directory index for the uniform
	 * path.
	 * 
	 * @param uniformPath
	 *            the uniform path of the entry to retrieve.
	 * @param historyAccessOption
	 *            the access option to use.
	 * @return the directory entry, or null, if not found.
	 */
	public MetricDirectoryEntry getDirectMetricDirectoryEntry(
			String uniformPath, HistoryAccessOption historyAccessOption)
					throws StorageException {
		MetricDirectoryIndex index = openMetricDirectoryIndex(uniformPath,
				historyAccessOption);

		MetricDirectoryEntry entry = index.getValue(uniformPath);

		// The root (empty path) always yields an entry. Its placeholder is neither schema-padded
		// nor coverage-adjusted.
		if (entry == null && StringUtils.isEmpty(uniformPath)) {
			entry = createEmptyMetricDirectoryEntry(uniformPath);
		} else if (entry != null) {
			// The schema is read at the same history point, but without a branch.
			MetricDirectorySchema schema = getMetricDirectorySchema(
					uniformPath, getProjectStorageSystem(),
					historyAccessOption.cloneToUnbranchedAccessOption());
			entry = adjustSchemaEntries(schema, entry);
		}

		return entry;
	}

	/**
	 * Creates an empty metric entry for the given path
	 */
	private static MetricDirectoryEntry createEmptyMetricDirectoryEntry(
			String uniformPath) {
		MetricDirectorySchema emptySchema = new MetricDirectorySchema();
		MetricDirectoryEntry entry = new MetricDirectoryEntry(uniformPath,
				emptySchema);
		// The placeholder gets a single child named "empty", which also uses the empty schema.
		entry.insertOrUpdateChild(
				new MetricDirectoryEntry("empty", emptySchema));
		return entry;
	}

	/**
	 * Appends default values for metrics of the schema that are missing in the
	 * entry and adjusts the coverage values.
	 */
	private static MetricDirectoryEntry adjustSchemaEntries(
			MetricDirectorySchema schema, MetricDirectoryEntry entry) {
		Object[] values = entry.getValues();

		if (values.length < schema.getEntries().size()) {
			Object[] newValues = calculateDeltaToSchema(schema, values);
			updateEntry(newValues, entry);
		}

		// Runs after padding, so that the coverage indexes found in the schema are within the
		// values array.
		adjustCoverage(schema, entry);
		return entry;
	}

	/**
	 * Sets line and branch coverage both to 1 where one of them is 1 and the
	 * other is 0, for the entry and all its children.
	 */
	@Deprecated
	private static void adjustCoverage(MetricDirectorySchema schema,
			MetricDirectoryEntry entry) {
		int lineCoverageSchemaIndex = -1;
		int branchCoverageSchemaIndex = -1;

		// detect schema indexes
		for (int i = 0; i < schema.getEntries().size(); i++) {
			String schemaEntryName = schema.getEntry(i).getName();
			if ("Line Coverage".equals(schemaEntryName)) {
				// If a name occurs more than once in the schema, its last index wins.
				lineCoverageSchemaIndex = i;
			} else if ("Branch Coverage".equals(schemaEntryName)) {
				branchCoverageSchemaIndex = i;
			}
		}

		// Both coverage metrics must be present for any change to happen.
		if (lineCoverageSchemaIndex == -1 || branchCoverageSchemaIndex == -1) {
			// if one coverage metric is missing there is nothing to adjust
			return;
		}

		// adjust values
		adjustCoverageForEntry(lineCoverageSchemaIndex,
				branchCoverageSchemaIndex, entry.getValues());
		for (Object[] childValues : entry.getChildMetricsMap().values()) {
			adjustCoverageForEntry(lineCoverageSchemaIndex,
					branchCoverageSchemaIndex, childValues);
		}
	}

	/**
	 * Adjust branch coverage for one entry.
	 * 
	 * @param lineCoverageSchemaIndex
	 *            schema index for line coverage
	 * @param branchCoverageSchemaIndex
	 *            schema index for branch coverage
	 * @param values
	 *            values of entry in which branch coverage is adjusted
	 */
	@Deprecated
	private static void adjustCoverageForEntry(int lineCoverageSchemaIndex,
			int branchCoverageSchemaIndex, Object[] values) {
		Object o1 = values[lineCoverageSchemaIndex];
		Object o2 = values[branchCoverageSchemaIndex];

		// A non-Double value at either index throws a ClassCastException. Null values are left as
		// they are.
		Double lineCoverageValue = (Double) o1;
		Double branchCoverageValue = (Double) o2;

		if (lineCoverageValue != null && branchCoverageValue != null) {
			// Example: line coverage 1.0 with branch coverage 0.0 (or the reverse) becomes 1.0 and
			// 1.0. Pairs such as 0.5 and 1.0, or 0.0 and 0.0, stay unchanged.
			if (CommonUtils.isOneOf(1d, lineCoverageValue, branchCoverageValue)
					&& CommonUtils.isOneOf(0d, lineCoverageValue,
							branchCoverageValue)) {
				// Writes into the given array in place, so the change only takes effect if that
				// array is the one the entry holds.
				values[lineCoverageSchemaIndex] = 1d;
				values[branchCoverageSchemaIndex] = 1d;
			}
		}
	}

}

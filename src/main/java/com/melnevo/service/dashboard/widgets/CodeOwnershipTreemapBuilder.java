package com.melnevo.service.dashboard.widgets;

import com.melnevo.index.code_ownership.CodeOwnershipData;
import com.melnevo.index.code_ownership.CodeOwnershipIndex;
import com.melnevo.service.metrics.treemap.builder.NumericValueTreeMapBuilderBase;

import java.awt.Color;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.solmerio.engine.index.resource.metrics.MetricDirectoryIndex;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.user.UserAliasLookup;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.logging.ILogger;

/**
 * Builds treemap nodes in the {@link NumericValueTreeMapBuilderBase}. This includes aggregating the number of authors in a
 * hierarchical path, as well as determining the colors for the nodes.
 */
public class CodeOwnershipTreemapBuilder extends NumericValueTreeMapBuilderBase<Integer> {

	private UserAliasLookup userAliasLookup;

	private final CodeOwnershipIndex ownershipIndex;

	/**
	 * When true, only committers count as authors; otherwise mergers count as well.
	 */
	private final boolean excludeMergeCommits;

	private final boolean excludeImportCommits;

	/**
	 * Constructor.
	 *
	 * @param includePattern        the pattern paths must fully match in order to be included in the treemap.
	 * @param excludePattern        the pattern paths must not fully match in order to be included in the treemap.
	 * @param metricDirectoryIndex  the metric directory index
	 * @param metricDirectorySchema the metric directory schema
	 * @param areaMetricIndex       the index of the "area" metric in the directory index
	 * @param colorMetricDefault    the default value for the "color" metric, if the selected metric doesn't have values
	 * @param baseColor             the base color to use, if the "color" metric is numeric
	 * @param logger                the logger
	 * @param ownershipIndex        the index to use for ownership information
	 * @param excludeMergeCommits   whether to exclude merges from contributions
	 * @param excludeImportCommits  whether to exclude commits of the import user from contributions
	 * @param userAliasLookup       the general way on how to map the author name to a resolved username
	 */
	protected CodeOwnershipTreemapBuilder(Pattern includePattern, Pattern excludePattern,
			MetricDirectoryIndex metricDirectoryIndex, MetricDirectorySchema metricDirectorySchema,
			int areaMetricIndex, Object colorMetricDefault, Color baseColor, ILogger logger,
			CodeOwnershipIndex ownershipIndex, boolean excludeMergeCommits, boolean excludeImportCommits,
			UserAliasLookup userAliasLookup) {
		super(includePattern, excludePattern, metricDirectoryIndex, metricDirectorySchema, areaMetricIndex,
				colorMetricDefault, baseColor, logger);
		this.ownershipIndex = ownershipIndex;
		this.excludeMergeCommits = excludeMergeCommits;
		this.excludeImportCommits = excludeImportCommits;
		this.userAliasLookup = userAliasLookup;
	}

	/** {@inheritDoc} */
	@Override
	protected Map<String, Integer> calculateValues(String path) throws StorageException {
		// Takes every ownership entry below path. Each entry's counter becomes its number of
		// distinct resolved authors.
		PairList<String, CodeOwnershipData> ownershipEntries = ownershipIndex.getEntriesStartingWith(path);
		CounterSet<String> result = new CounterSet<>();

		// For example, authors "a", "b" and "Melnevo import", with import commits excluded, give
		// 2.
		ownershipEntries.forEach((uniformPath, ownershipData) ->
				result.inc(uniformPath, getUsernames(ownershipData, userAliasLookup).size())
		);

		return result.toMap();
	}

	private Set<String> getUsernames(CodeOwnershipData ownershipData, UserAliasLookup userAliasLookup) {
		Set<String> authors;

		if (excludeMergeCommits) {
			authors = ownershipData.getCommitters();
		} else {
			authors = ownershipData.getCommittersAndMergers();
		}

		if (excludeImportCommits) {
			// This is an exact string match on the import author name; other spellings are kept.
			authors.remove("Melnevo import");
		}

		// Collecting into a set merges aliases that resolve to the same username, so such a user
		// counts once.
		Set<String> resolvedUsers = new HashSet<>();
		authors.forEach(author -> {
			resolvedUsers.add(userAliasLookup.resolveAlias(author));
		});

		return resolvedUsers;
	}

}

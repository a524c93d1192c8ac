package com.melnevo.service.audit;

import com.melnevo.service.metrics.treemap.TreeMapNode;
import com.melnevo.service.metrics.treemap.builder.MetricTreemapBuilderBase;

import eu.galriro.check.framework.scanner.ETokenType.ETokenClass;
import eu.galriro.check.framework.scanner.IToken;

import java.awt.Color;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.resource.metrics.MetricDirectoryIndex;
import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.Pair;

/**
 * Builder which generates tree map nodes, in which the area of the node represents the area metric of the file
 * node. The color of the node represents the occurrence frequency of the given
 * {@link CodeSearchTreeMapBuilder#searchPattern} in the given file. If color gradation is active, the color of leaf
 * nodes is determined from the number of search matches, relative to the maximum number of matches in any file.
 */
public class CodeSearchTreeMapBuilder extends MetricTreemapBuilderBase<TreeMapNode> {

	/**
	 * An empty pattern string means "no search term": createNode then paints every leaf white, and
	 * afterEntryPreparation skips counting.
	 */
	private final Pattern searchPattern;
	private final TokenElementIndex tokenIndex;
	private final Set<ETokenClass> tokenClasses;
	private final boolean isColorGradationActive;
	/**
	 * Rebuilt on each afterEntryPreparation call, which must run before createNode when a search
	 * term is given; createNode reads it without a null check.
	 */
	private Map<String, Integer> matchCountByUniformPath;
	private double colorMetricMaxValue;

	protected CodeSearchTreeMapBuilder(Pattern includePattern, Pattern excludePattern,
			MetricDirectoryIndex metricDirectoryIndex, MetricDirectorySchema metricDirectorySchema, int areaMetricIndex,
			int colorMetricIndex, Object colorMetricDefault, Color baseColor, Pattern searchPattern,
			TokenElementIndex tokenIndex, Set<ETokenClass> tokenClasses, boolean isColorGradationActive) {

		super(includePattern, excludePattern, metricDirectoryIndex, metricDirectorySchema, areaMetricIndex,
				colorMetricIndex, colorMetricDefault, baseColor);
		this.searchPattern = searchPattern;
		this.tokenIndex = tokenIndex;
		this.tokenClasses = tokenClasses;
		this.isColorGradationActive = isColorGradationActive;
	}

	@Override
	protected TreeMapNode createNode(MetricDirectoryEntry entry) {
		double areaMetricValue = entry.getDoubleValue(areaMetricIndex);

		if (searchPattern.toString().isEmpty()) {
			return new TreeMapNode(entry.getUniformPath(), areaMetricValue, "No search term.", Color.WHITE);
		}

		// Files without token info never get an entry here, so they count as 0 and render as "Not
		// found.".
		int matchCount = matchCountByUniformPath.getOrDefault(entry.getUniformPath(), 0);
		String searchResult = "Not found.";
		if (matchCount == 0) {
			return new TreeMapNode(entry.getUniformPath(), areaMetricValue, searchResult, Color.WHITE);
		}

		searchResult = "Matches " + searchPattern.toString() + " " + matchCount + " times.";
		// Gradation is reached only with matchCount >= 1, so colorMetricMaxValue is at least 1
		// here and the range 0..max is never empty.
		if (isColorGradationActive) {
			return new TreeMapNode(entry.getUniformPath(), areaMetricValue, searchResult,
					determineColorForLong(matchCount));
		} else {
			return new TreeMapNode(entry.getUniformPath(), areaMetricValue, searchResult, Color.BLUE);
		}
	}

	@Override
	protected Pair<Double, Double> determineValueRangeForColorMetric(List<MetricDirectoryEntry> entries) {
		// The color range always runs from 0 to the largest match count of any file, ignoring the
		// given entries; for example, max 8 places a file with 2 matches at a quarter of the
		// scale.
		return new Pair<>(0d, colorMetricMaxValue);
	}

	@Override
	protected void afterEntryPreparation(List<MetricDirectoryEntry> entries) throws StorageException {
		// Reset so that counts and the maximum from an earlier build do not carry over into this
		// one.
		colorMetricMaxValue = 0;
		matchCountByUniformPath = new HashMap<>(entries.size());

		if (!searchPattern.toString().isEmpty()) {
			computeSearchCountValues(entries);
		}
	}

	/**
	 * Fills the hashmap {@link CodeSearchTreeMapBuilder#matchCountByUniformPath} and updates the maximum color value.
	 */
	private void computeSearchCountValues(List<MetricDirectoryEntry> entries) throws StorageException {
		for (MetricDirectoryEntry entry : entries) {
			TokenElementInfo tokenElementInfo = tokenIndex.getValue(entry.getUniformPath());
			// Files missing from the token index are skipped and get no count.
			if (tokenElementInfo == null) {
				continue;
			}

			int matchesCount = tokensContainSearchPatternCount(tokenElementInfo);
			matchCountByUniformPath.put(entry.getUniformPath(), matchesCount);
			colorMetricMaxValue = Math.max(matchesCount, colorMetricMaxValue);
		}
	}

	/**
	 * Check if the search pattern is found within the file tokens, and returns the count of occurrences.
	 */
	private int tokensContainSearchPatternCount(TokenElementInfo tokenElementInfo) {
		List<IToken> tokens = tokenElementInfo.getTokens();

		String tokenString = getFilteredTokenString(tokens, tokenClasses);

		int matchCount = 0;
		Matcher matcher = searchPattern.matcher(tokenString);
		// find() counts non-overlapping matches; "aa" in "aaaa" counts 2, not 3.
		while (matcher.find()) {
			matchCount++;
		}
		return matchCount;
	}

	/**
	 * Convert token list to filtered token string.
	 */
	protected static String getFilteredTokenString(List<IToken> tokens, Set<ETokenClass> tokenClasses) {
		StringBuilder builder = new StringBuilder();
		int endOffsetOfLastToken = 0;
		for (IToken token : tokens) {
			// Tokens of other classes are dropped and do not advance endOffsetOfLastToken, so the
			// gap they leave still counts as whitespace.
			if (tokenClasses.contains(token.getType().getTokenClass())) {
				// One space stands in for any gap of more than one offset; with the last kept
				// token ending at 10, a token at 12 gets a space and one at 11 does not. With the
				// start value 0, a first token at offset 2 or later also gets a leading space.
				if (token.getOffset() - endOffsetOfLastToken > 1) {
					builder.append(" ");
				}
				builder.append(token.getText());
				endOffsetOfLastToken = token.getEndOffset();
			}
		}
		return builder.toString();
	}

}

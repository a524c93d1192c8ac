package org.solmerio.lib.commons.assessment;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.solmerio.lib.commons.assessment.external.ExternalRatingTableException;
import org.solmerio.lib.commons.assessment.external.IRatingTableFileAccessor;
import org.solmerio.lib.commons.assessment.partition.PartitioningException;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Ratings of parts of a file, given in a rating table: the file names its
 * table with a line "@SolmeRio.RatingTable PATH" (relative to the file); each
 * table line reads "START-END COLOR HASH" (lines 1-based and inclusive, HASH
 * the MD5 digest of those lines, see {@link Rating}). A partition whose lines
 * were changed since counts as RED.
 */
public class PartitionedRating {

	/** Pattern of the reference to the rating table. */
	private static final Pattern TABLE_PATTERN = Pattern.compile("@SolmeRio\\.RatingTable\\s+(\\S+)");

	/** Pattern of a line of the rating table. */
	private static final Pattern ENTRY_PATTERN = Pattern
			.compile("\\s*(\\d+)\\s*-\\s*(\\d+)\\s+(RED|YELLOW|GREEN)\\s+([0-9A-Fa-f]+)\\s*");

	/** The partitions. */
	private final List<RatingPartition> partitions = new ArrayList<>();

	/** Constructor; reads the partitions of the content from its rating table. */
	public PartitionedRating(String content, IRatingTableFileAccessor accessor)
			throws PartitioningException, ExternalRatingTableException {
		Matcher tableMatcher = TABLE_PATTERN.matcher(content);
		if (!tableMatcher.find()) {
			throw new PartitioningException("No rating table given in " + accessor.getFilePath());
		}
		String table = accessor.getRelativeFileContent(tableMatcher.group(1));
		if (table == null) {
			throw new ExternalRatingTableException("Rating table " + tableMatcher.group(1) + " of "
					+ accessor.getFilePath() + " not found");
		}
		List<String> lines = StringUtils.splitLinesAsList(content);
		for (String entry : StringUtils.splitLinesAsList(table)) {
			if (entry.trim().isEmpty()) {
				continue;
			}
			Matcher matcher = ENTRY_PATTERN.matcher(entry);
			if (!matcher.matches()) {
				throw new ExternalRatingTableException("Invalid rating table line: " + entry);
			}
			int start = Integer.parseInt(matcher.group(1));
			int end = Integer.parseInt(matcher.group(2));
			if (start < 1 || end < start || end > lines.size()) {
				throw new PartitioningException("Partition " + start + "-" + end + " is not within the "
						+ lines.size() + " lines of " + accessor.getFilePath());
			}
			ETrafficLightColor rating = ETrafficLightColor.valueOf(matcher.group(3));
			if (!matcher.group(4).equalsIgnoreCase(Rating.computeHash(lines.subList(start - 1, end)))) {
				rating = ETrafficLightColor.RED;
			}
			partitions.add(new RatingPartition(start, end, rating));
		}
	}

	/** Returns the partitions. */
	public List<RatingPartition> getPartitions() {
		return partitions;
	}
}

package org.solmerio.lib.commons.assessment;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.solmerio.lib.commons.digest.Digester;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * The review rating stored in a file: a line with "@SolmeRio.Rating COLOR
 * Hash: HEX" (COLOR is RED, YELLOW or GREEN). The hash is the MD5 digest of
 * the file's lines (trimmed, without rating lines); once the file is changed
 * after the review, the rating no longer holds and counts as RED.
 */
public class Rating {

	/** Pattern of the rating line. */
	/* package */ static final Pattern RATING_PATTERN = Pattern
			.compile("@SolmeRio\\.Rating\\s+(RED|YELLOW|GREEN)\\s+Hash:\\s*([0-9A-Fa-f]+)");

	/** The stored rating, or null. */
	private final ETrafficLightColor storedRating;

	/** Whether the stored hash matches the content. */
	private final boolean hashMatches;

	/** Constructor; reads the rating from the content. */
	public Rating(String content) {
		Matcher matcher = RATING_PATTERN.matcher(content);
		if (matcher.find()) {
			storedRating = ETrafficLightColor.valueOf(matcher.group(1));
			hashMatches = matcher.group(2).equalsIgnoreCase(computeHash(StringUtils.splitLinesAsList(content)));
		} else {
			storedRating = null;
			hashMatches = false;
		}
	}

	/** Returns the rating stored in the content, or null if there is none. */
	public ETrafficLightColor getStoredRating() {
		return storedRating;
	}

	/** Returns the stored rating if the content is unchanged since, else RED. */
	public ETrafficLightColor getRating() {
		if (storedRating == null || !hashMatches) {
			return ETrafficLightColor.RED;
		}
		return storedRating;
	}

	/** Returns the MD5 digest of the trimmed lines that hold no rating tag. */
	/* package */ static String computeHash(List<String> lines) {
		List<String> relevant = new ArrayList<>();
		for (String line : lines) {
			if (!line.contains("@SolmeRio.Rating")) {
				relevant.add(line.trim());
			}
		}
		return Digester.createMD5Digest(StringUtils.concat(relevant, "\n"));
	}
}

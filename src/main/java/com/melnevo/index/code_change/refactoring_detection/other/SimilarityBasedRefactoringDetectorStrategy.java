package com.melnevo.index.code_change.refactoring_detection.other;

import com.melnevo.index.code_change.MatchRegion;
import com.melnevo.index.code_change.MatchRegionContent;
import com.melnevo.index.code_change.refactoring_detection.IRegionRefactoringDetectorStrategy;

import java.util.List;

import org.solmerio.lib.commons.algo.Diff;

/**
 * A detection strategy based on the syntactical distance/difference of the content of two match regions. If the
 * syntactical difference is small, the strategy is considered to detect only refactoring operations. This would happen
 * for operations like variable renaming, formatting and comments.
 */
public class SimilarityBasedRefactoringDetectorStrategy implements IRegionRefactoringDetectorStrategy {

	/**
	 * Maximum number of absolute differences in regions to be allowed. If less than 100 tokens are compared, the number
	 * of allowed differences is less than {@value #MAX_ABSOLUTE_TYPE_DIFFERENCES}.
	 *
	 * @see #MAX_RELATIVE_TYPE_DIFFERENCES
	 */
	private final static int MAX_ABSOLUTE_TYPE_DIFFERENCES = 10;
	/**
	 * Maximum relative difference in regions.
	 *
	 * @see #MAX_ABSOLUTE_TYPE_DIFFERENCES
	 */
	private final static double MAX_RELATIVE_TYPE_DIFFERENCES = 0.1;
	/**
	 * Maximum number of absolute differences in regions to be allowed. If less than 100 tokens are compared, the number
	 * of allowed differences is less than {@value #MAX_ABSOLUTE_TEXT_DIFFERENCES}.
	 *
	 * @see #MAX_RELATIVE_TEXT_DIFFERENCES
	 */
	private final static int MAX_ABSOLUTE_TEXT_DIFFERENCES = 25;
	/**
	 * Maximum relative difference in regions.
	 *
	 * @see #MAX_ABSOLUTE_TEXT_DIFFERENCES
	 */
	private final static double MAX_RELATIVE_TEXT_DIFFERENCES = 0.25;

	@Override
	public boolean containsRefactoringsOnly(MatchRegion matchRegion) {
		MatchRegionContent thisContent = matchRegion.getContent();
		MatchRegionContent content = matchRegion.getMatch().getContent();
		// The smaller of the two token counts sets both budgets, so a short region on either side
		// keeps the allowed difference small.
		int size = Math.min(thisContent.getFilteredTokenTexts().size(), content.getFilteredTokenTexts().size());
		// Example: 40 tokens allow min(10, round(4.0)) = 4 type differences and min(25,
		// round(10.0)) = 10 text differences. With 0 tokens nothing may differ.
		int maxTypeDifferences = Math.min(MAX_ABSOLUTE_TYPE_DIFFERENCES,
				(int) Math.round(MAX_RELATIVE_TYPE_DIFFERENCES * size));
		int maxTextDifferences = Math.min(MAX_ABSOLUTE_TEXT_DIFFERENCES,
				(int) Math.round(MAX_RELATIVE_TEXT_DIFFERENCES * size));
		// Both the token types and the token texts must stay within budget. The text diff only
		// runs if the type diff passed.
		return diffIsBelow(thisContent.getFilteredTokenTypes(), content.getFilteredTokenTypes(), maxTypeDifferences) &&
				diffIsBelow(thisContent.getFilteredTokenTexts(), content.getFilteredTokenTexts(), maxTextDifferences);
	}

	/**
	 * Returns whether the additions and the deletions between the two lists each stay within the given maximum.
	 */
	private static <T> boolean diffIsBelow(List<T> list1, List<T> list2, int maxDifferences) {
		// A size gap larger than the budget needs at least that many additions or deletions, so
		// the diff is skipped.
		if (Math.abs(list1.size() - list2.size()) > maxDifferences) {
			return false;
		}
		// The limit is one above the largest delta that can still pass, since up to maxDifferences
		// additions plus maxDifferences deletions are accepted.
		Diff.Delta<T> delta = Diff.computeDelta(list1, list2, 2 * maxDifferences + 1);
		if (delta.getSize() > 2 * maxDifferences) {
			return false;
		}
		int additionCount = 0;
		int deletionCount = 0;
		for (int i = 0; i < delta.getSize(); i++) {
			// A positive position counts as an addition, anything else as a deletion. Each kind is
			// checked against the budget on its own.
			if (delta.getPosition(i) > 0) {
				additionCount++;
			} else {
				deletionCount++;
			}
		}
		return additionCount <= maxDifferences && deletionCount <= maxDifferences;
	}

}

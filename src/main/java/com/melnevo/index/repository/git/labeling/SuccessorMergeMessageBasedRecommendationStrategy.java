package com.melnevo.index.repository.git.labeling;

import com.melnevo.index.repository.git.CommitGraphNode;

import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** A recommendation strategy which parses the commit message of a merge commit where the current commit is a src commit. */
public class SuccessorMergeMessageBasedRecommendationStrategy extends BranchRecommendationStrategyBase {

	/**
	 * RegEx pattern to extract the names of the branch merge source and of the branch merged into. Alternative commit
	 * message formats are supported by using flags. The group 1 is the src branch, while group2 is the dst branch.
	 */
	/* package */ static final Pattern MERGE_BRANCH_INTO_BRANCH_PATTERN =
			Pattern.compile("Merge\\s?[\\w-]*\\s?branch\\s*" +
							"[']{0,1}([^'\\n]*)[']{0,1}" + ".*into\\s*[']{0,1}([^'\\n]*)[']{0,1}$",
					Pattern.MULTILINE);

	/** RegEx pattern to extract the branch name. */
	private static final Pattern MERGE_BRANCH_PATTERN =
			Pattern.compile("Merge branch\\s*[']{0,1}([^'\\n]*)[']{0,1}.*$",
					Pattern.MULTILINE);

	/** RegEx pattern to extract the branch name from PR merge messages. */
	private static final Pattern MERGE_REQUEST_PATTERN =
			Pattern.compile("Merge pull request [#0-9]+ from (.+)$",
					Pattern.MULTILINE);

	/**
	 * The labeler resolves names extracted from commit messages into known branch names.
	 */
	public SuccessorMergeMessageBasedRecommendationStrategy(BranchLabeler labeler) {
		super(labeler);
	}

	@Override
	public boolean canBeUsed(CommitGraphNode node) {
		// This only shows that a merge successor exists. recommendBranchName can still return
		// empty if no merge message names this node's branch.
		return node.getSuccessors().stream().anyMatch(successor -> successor.isMerge());
	}

	@Override
	public Optional<String> recommendBranchName(CommitGraphNode node) {
		List<CommitGraphNode> successors = node.getSuccessors();
		for (CommitGraphNode successor : successors) {
			if (successor.isMerge()) {
				// The index is the node's position in the merge's parent list. Index 0 is the
				// branch merged into, index 1 the merged branch.
				int nodeParentNumber = successor.getParents().indexOf(node);
				// The extracted array has slots only for the first two parents, so any later
				// parent of a multi-parent merge is skipped.
				if (nodeParentNumber > 1) {
					continue;
				}

				String[] extractedParents = tryToExtractParentsFromMergeMessage(successor);
				// Null means the message did not name this parent's branch, so the next merge
				// successor is tried.
				if (extractedParents[nodeParentNumber] != null) {
					return Optional.of(extractedParents[nodeParentNumber]);
				}
			}
		}

		return Optional.empty();
	}

	/**
	 * Tries to extract branch names for both parents of the given merge commit from the commit message. The index in
	 * the returned array corresponds to the position in the {@code CommitGraphNode#parents} list. Therefore, the
	 * element with index 0 is the branch merged into, while the element with index 1 is the branch that was merged
	 * into index 0.
	 */
	private String[] tryToExtractParentsFromMergeMessage(CommitGraphNode node) {
		String mergeMessage = node.getCommitMessage();
		Matcher matcher = MERGE_BRANCH_INTO_BRANCH_PATTERN.matcher(mergeMessage);
		// The into-pattern must be tried first, because MERGE_BRANCH_PATTERN would also match
		// "Merge branch 'a' into 'b'" and lose the target branch. The group count is fixed by the
		// pattern, so find() decides.
		if (matcher.find() && matcher.groupCount() == 2) {
			// group 2 is the branch merged into
			String firstParentBranch = branchLabeler.lookupBranchName(matcher.group(2).trim());
			// group 1 is the merged branch
			String secondParentBranch = branchLabeler.lookupBranchName(matcher.group(1).trim());
			return new String[] {firstParentBranch, secondParentBranch};
		}

		// This message names only the merged branch, so slot 0 stays null and a first parent gets
		// no recommendation from it.
		matcher = MERGE_BRANCH_PATTERN.matcher(mergeMessage);
		if (matcher.find() && matcher.groupCount() == 1) {
			String mergedBranchName = branchLabeler.lookupBranchName(matcher.group(1).trim());
			return new String[]{null, mergedBranchName};
		}

		matcher = MERGE_REQUEST_PATTERN.matcher(mergeMessage);
		if (matcher.find() && matcher.groupCount() == 1) {
			// The whole rest of the line after "from" is taken as the branch, trimmed.
			String mergedBranchName = branchLabeler.lookupBranchName(matcher.group(1).trim());
			return new String[]{null, mergedBranchName};
		}
		// No pattern matched, so neither parent gets a name.
		return new String[]{null, null};
	}
}

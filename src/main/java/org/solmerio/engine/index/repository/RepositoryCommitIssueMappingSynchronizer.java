package org.solmerio.engine.index.repository;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryLogEntry;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Maps the commits added to the repository log to the issues their messages name: every match of
 * an issue pattern (its first group, if it has one) is an issue id, to which the rename rules
 * apply in their order.
 */
@ASolmeRioProcessor(description = "Maps commits to the issues named in their messages.")
public class RepositoryCommitIssueMappingSynchronizer extends RepositoryLogDeltaProcessorBase {

	/** The mapping of commits and issues. */
	@ASolmeRioFieldParameter(parameter = RepositoryCommitIssueMappingIndex.INDEX_NAME, attribute = "rw-index", description = "The mapping of commits and issues.")
	public RepositoryCommitIssueMappingIndex mappingIndex;

	/** The patterns finding issue ids in commit messages. */
	private final List<Pattern> issuePatterns = new ArrayList<>();

	/** The rename rules of issue ids (pattern and replacement). */
	private final PairList<Pattern, String> issueIdRenames = new PairList<>();

	/** Adds a pattern finding issue ids. */
	@ASolmeRioParameter(name = "issue-pattern", description = "Pattern finding issue ids in commit messages.")
	public void addIssuePattern(@ASolmeRioAttribute(name = "regex", description = "The regex") String regex) {
		issuePatterns.add(Pattern.compile(regex));
	}

	/** Adds a rename rule of issue ids. */
	@ASolmeRioParameter(name = "issue-id-rename", description = "Renames found issue ids.")
	public void addIssueIdRename(@ASolmeRioAttribute(name = "pattern", description = "The regex") String pattern,
			@ASolmeRioAttribute(name = "replacement", description = "The replacement") String replacement) {
		issueIdRenames.add(Pattern.compile(pattern), replacement);
	}

	/** {@inheritDoc} */
	@Override
	protected void processDelta(List<CommitDescriptor> commits, List<RepositoryLogEntry> logEntries)
			throws SolmeRioException {
		try {
			for (int i = 0; i < commits.size(); i++) {
				if (logEntries.get(i) != null && logEntries.get(i).getMessage() != null) {
					mappingIndex.setIdsForCommit(commits.get(i), findIssueIds(logEntries.get(i).getMessage()));
				}
			}
		} catch (StorageException e) {
			throw new SolmeRioException(e);
		}
	}

	/** Returns the issue ids named in the given message. */
	private List<String> findIssueIds(String message) {
		List<String> ids = new ArrayList<>();
		for (Pattern pattern : issuePatterns) {
			Matcher matcher = pattern.matcher(message);
			while (matcher.find()) {
				String id = matcher.groupCount() > 0 ? matcher.group(1) : matcher.group();
				for (int i = 0; i < issueIdRenames.size(); i++) {
					id = issueIdRenames.getFirst(i).matcher(id).replaceAll(issueIdRenames.getSecond(i));
				}
				if (!ids.contains(id)) {
					ids.add(id);
				}
			}
		}
		return ids;
	}
}

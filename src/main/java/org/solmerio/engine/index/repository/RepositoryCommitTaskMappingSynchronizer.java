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

/**
 * Maps the commits added to the repository log to the tasks their messages name: every match of a
 * task pattern (its first group, if it has one) is a task id. Without patterns no task is named.
 */
@ASolmeRioProcessor(description = "Maps commits to the tasks named in their messages.")
public class RepositoryCommitTaskMappingSynchronizer extends RepositoryLogDeltaProcessorBase {

	/** The mapping of commits and tasks. */
	@ASolmeRioFieldParameter(parameter = RepositoryCommitTaskMappingIndex.INDEX_NAME, attribute = "rw-index", description = "The mapping of commits and tasks.")
	public RepositoryCommitTaskMappingIndex mappingIndex;

	/** The patterns finding task ids in commit messages. */
	private final List<Pattern> taskPatterns = new ArrayList<>();

	/** Adds a pattern finding task ids. */
	@ASolmeRioParameter(name = "task-pattern", description = "Pattern finding task ids in commit messages.")
	public void addTaskPattern(@ASolmeRioAttribute(name = "regex", description = "The regex") String regex) {
		taskPatterns.add(Pattern.compile(regex));
	}

	/** {@inheritDoc} */
	@Override
	protected void processDelta(List<CommitDescriptor> commits, List<RepositoryLogEntry> logEntries)
			throws SolmeRioException {
		try {
			for (int i = 0; i < commits.size(); i++) {
				RepositoryLogEntry entry = logEntries.get(i);
				if (entry == null || entry.getMessage() == null) {
					continue;
				}
				List<String> ids = new ArrayList<>();
				for (Pattern pattern : taskPatterns) {
					Matcher matcher = pattern.matcher(entry.getMessage());
					while (matcher.find()) {
						ids.add(matcher.groupCount() > 0 ? matcher.group(1) : matcher.group());
					}
				}
				mappingIndex.setIdsForCommit(commits.get(i), ids);
			}
		} catch (StorageException e) {
			throw new SolmeRioException(e);
		}
	}
}

package org.solmerio.engine.index.repository.history;

import org.solmerio.engine.commons.SolmeRioProcessorBase;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.repository.ProjectRepositoryChangeIndex;
import org.solmerio.engine.index.repository.RepositoryChangeEntry;
import org.solmerio.engine.index.repository.RepositoryChangeIndexBase;
import org.solmerio.engine.index.shared.ElementHistoryEntry;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Records the changes of the commit (the commit-isolated project repository changes) as the last
 * change of each element in the {@link ElementHistoryIndex}: moves and copies with their origin.
 */
@ASolmeRioProcessor(description = "Updates the element history from the repository changes of the commit.")
public class ElementHistoryUpdater extends SolmeRioProcessorBase {

	/** The repository changes of the commit, by uniform path. */
	@ASolmeRioFieldParameter(parameter = ProjectRepositoryChangeIndex.INDEX_NAME, attribute = "r-index", description = "The repository changes.")
	public ProjectRepositoryChangeIndex changeIndex;

	/** The delta of the repository changes, through which each analysed commit schedules this processor. */
	@ASolmeRioFieldParameter(parameter = ProjectRepositoryChangeIndex.INDEX_NAME, attribute = "delta", description = "The delta of the repository changes.")
	public KeyDelta changesDelta;

	/** The index updated. */
	@ASolmeRioFieldParameter(parameter = ElementHistoryIndex.INDEX_NAME, attribute = "rw-index", description = "The element history.")
	public ElementHistoryIndex elementHistoryIndex;

	/** {@inheritDoc} */
	@Override
	public Object process() throws SolmeRioException {
		try {
			PairList<String, ElementHistoryEntry> entries = new PairList<>();
			for (RepositoryChangeEntry change : changeIndex.getEntries(RepositoryChangeIndexBase
					.getPathAndRevisionsFromKeys(changesDelta.getAddedOrChangedKeysAsStrings()), false)) {
				if (change.getOriginPath() != null) {
					entries.add(change.getPath(),
							new ElementHistoryEntry(change.getOriginPath(), change.getOriginCommit(), change.getCommit()));
				} else {
					entries.add(change.getPath(), new ElementHistoryEntry(change.getChangeType(), change.getCommit()));
				}
			}
			elementHistoryIndex.setValues(entries);
		} catch (StorageException e) {
			throw new SolmeRioException(e);
		}
		return null;
	}
}

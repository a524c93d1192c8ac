/*
 * Keeps the method-issue index in step with the method info delta of the current commit, but only
 * when one of the project's connector types is an issue tracker. It first drops the mappings under
 * every deleted file. It then clears the mappings under every added or changed file and rebuilds
 * them. Each rebuilt method takes over its predecessor's mapping from the previous issue index,
 * and a method changed in this very commit also gets the commit's issue ids stamped with the
 * commit timestamp. All indexes, the delta and the commit come in through the annotated fields and
 * setters before process runs.
 */
package com.melnevo.index.testgap;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import org.solmerio.engine.commons.SolmeRioProcessorBase;
import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.configuration.model.EIssueTracker;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.repository.RepositoryCommitIssueMappingIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Processor that updates {@link MethodIssueIndex} based on the {@link MethodInfoIndex} and
 * {@link RepositoryCommitIssueMappingIndex}.
 */
@ASolmeRioProcessor(description = "Stores issue-related information whenever a method is changed or the repository timestamp issue mapping index changed.")
public class MethodIssueSynchronizer extends SolmeRioProcessorBase {

	/** The commit currently processed. */
	@ASolmeRioFieldParameter(parameter = "commit", attribute = "value", description = "The commit of the revision currently processed.")
	public CommitDescriptor commit;

	/** {@link MetaIndex} to get the {@link ProjectConfiguration}. */
	@ASolmeRioFieldParameter(parameter = "_meta", attribute = "r-index", description = "Index containing meta information.")
	public MetaIndex metaIndex;

	/** {@link RepositoryCommitIssueMappingIndex} to find issues for the given commit. */
	@ASolmeRioFieldParameter(parameter = "repository-commit-by-issue", attribute = "r-index", description = "The repository commit issue mapping index.")
	public RepositoryCommitIssueMappingIndex repositoryCommitIssueMappingIndex;

	/** The method-issue index to be updated. */
	public MethodIssueIndex methodIssueIndex;

	/** The previous method-issue index. */
	public MethodIssueIndex oldMethodIssueIndex;

	/** The method info store to query for the method infos at a given path. */
	public MethodInfoIndex methodInfoIndex;

	/** The previous method info store to query for predecessors. */
	public MethodInfoIndex oldMethodInfoIndex;

	/** The {@link KeyDelta}. */
	private KeyDelta methodInfoDelta;

	/** The setter. */
	@ASolmeRioParameter(name = "tga-method-issue", minOccurrences = 1, maxOccurrences = 1, description = "The method issue index.")
	public void setMethodIssueStores(
			@ASolmeRioAttribute(name = "rw-index", description = "The index containing all the methods in the system.") MethodIssueIndex newIndex,
			@ASolmeRioAttribute(name = "r-prev-index", description = "The index containing the previous version of all the methods in the system.") MethodIssueIndex oldIndex) {
		methodIssueIndex = newIndex;
		oldMethodIssueIndex = oldIndex;
	}

	/** The setter. */
	@ASolmeRioParameter(name = "tga-method-info", minOccurrences = 1, maxOccurrences = 1, description = "The index containing all the methods in the system.")
	public void setMethodInfoStoresAndDelta(
			@ASolmeRioAttribute(name = "r-index", description = "The index containing all the methods in the system.") MethodInfoIndex newIndex,
			@ASolmeRioAttribute(name = "r-prev-index", description = "The index containing the previous version of all the methods in the system.") MethodInfoIndex oldIndex,
			@ASolmeRioAttribute(name = "delta", description = "The delta.") KeyDelta delta) {
		methodInfoIndex = newIndex;
		oldMethodInfoIndex = oldIndex;
		methodInfoDelta = delta;
	}

	@Override
	public Object process() throws SolmeRioException {
		if (!isIssueTrackerConfiguredForProject()) {
			// Shortcut if there is not even an issue tracker for this project, we do not need to do anything
			return null;
		}

		// Deleted paths are handled before the issue ids are read and the changed files rebuilt;
		// the two key sets are handled independently.
		removeMethodIssuesForDeletedFiles();
		List<String> issueIds = getCurrentIssueIds();
		updateMethodIssuesForAddedOrChangedFiles(issueIds);
		return null;
	}

	private boolean isIssueTrackerConfiguredForProject() throws StorageException {
		// A project counts as having a tracker when any connector's type string equals the
		// readable name of any EIssueTracker constant; otherwise process stores nothing.
		ProjectConfiguration configuration = metaIndex.getValue(ProjectConfiguration.class);
		List<String> projectConnectorTypes = CollectionUtils.map(configuration.getConnectors(),
				connectorConfiguration -> connectorConfiguration.getType());
		for (EIssueTracker issueTracker : EIssueTracker.values()) {
			if (projectConnectorTypes.contains(issueTracker.getReadableName())) {
				return true;
			}
		}
		return false;
	}

	private List<String> getCurrentIssueIds() throws StorageException {
		List<String> issuesForCurrentTimestamp = repositoryCommitIssueMappingIndex.getIssuesForCommit(commit);
		if (CollectionUtils.isNullOrEmpty(issuesForCurrentTimestamp)) {
			// A commit with no mapped issues, whether the list is null or empty, gets a single
			// placeholder id, so the list passed on from process is never empty. Methods changed
			// in such a commit still get a timestamp recorded under that placeholder.
			return Collections.singletonList("[no-issue]");
		}
		return issuesForCurrentTimestamp;
	}

	private void removeMethodIssuesForDeletedFiles() throws StorageException {
		for (String deletedFile : methodInfoDelta.getDeletedKeysAsStrings()) {
			removeMethodIssuesForFile(deletedFile);
		}
	}

	private void removeMethodIssuesForAddedOrChangedFiles() throws StorageException {
		for (String addedOrChangedFile : methodInfoDelta.getAddedOrChangedKeysAsStrings()) {
			removeMethodIssuesForFile(addedOrChangedFile);
		}
	}

	private void removeMethodIssuesForFile(String deletedFile) throws StorageException {
		// Removes every entry whose key starts with the given path, which takes out all method
		// mappings stored under that file in one call.
		methodIssueIndex.removeValues(methodIssueIndex.getEntriesStartingWith(deletedFile).extractFirstList());
	}

	/**
	 * Updates the method-issue relation for the given method infos and commit timestamp and id
	 */
	private void updateMethodIssuesForAddedOrChangedFiles(List<String> issueIds) throws StorageException {
		// Clearing first means a method that no longer exists in a changed file leaves no stale
		// entry, because only methods still present in the current method info index are written
		// back below.
		removeMethodIssuesForAddedOrChangedFiles();

		List<AssociatedMethodInfo> addedOrChangedMethodInfos = methodInfoIndex
				.getAssociatedMethodInfosForExactPaths(methodInfoDelta.getAddedOrChangedKeysAsStrings());
		// Nulls are filtered out so that the old index is only asked for real predecessors; this
		// is what the alignment with the iterator below relies on.
		List<String> predecessorKeys = CollectionUtils.filter(CollectionUtils.map(addedOrChangedMethodInfos,
				methodInfo -> methodInfo.getPredecessorKey()), Objects::nonNull);
		// The mappings follow the methods that have a predecessor, in their order. A method without
		// predecessor has no earlier mapping.
		Iterator<MethodIssueMapping> oldIssueMappings = oldMethodIssueIndex.getValues(predecessorKeys).iterator();
		for (int i = 0; i < addedOrChangedMethodInfos.size(); i++) {
			AssociatedMethodInfo methodInfo = addedOrChangedMethodInfos.get(i);
			MethodIssueMapping methodIssueMapping = null;
			if (methodInfo.getPredecessorKey() != null) {
				// The iterator advances only for methods that have a predecessor, which keeps it
				// in step with the filtered predecessor key list.
				methodIssueMapping = oldIssueMappings.next();
			}

			// For example, with commit timestamp 1000, a method last changed at 1000 gets the
			// issue ids stamped at 1000. A method in the same file last changed at 900 keeps its
			// inherited mapping untouched. A method with no predecessor that was not changed at
			// 1000 ends with a null mapping.
			if (!issueIds.isEmpty() && methodInfo.getLastChangedTimestamp() == commit.getTimestamp()) {
				if (methodIssueMapping == null) {
					// This case covers new methods and methods whose predecessor had no mapping.
					methodIssueMapping = new MethodIssueMapping();
				}
				methodIssueMapping.setCommitTimestampForIssueIds(issueIds, commit.getTimestamp());
			}
			// A null mapping writes nothing, so the method simply has no entry after the clear
			// above.
			if (methodIssueMapping != null) {
				methodIssueIndex.setValue(methodInfo.getKey(), methodIssueMapping);
			}
		}
	}

}

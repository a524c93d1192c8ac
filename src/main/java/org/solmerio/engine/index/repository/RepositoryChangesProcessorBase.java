package org.solmerio.engine.index.repository;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Pattern;

import org.solmerio.engine.commons.SolmeRioProcessorBase;
import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Base class of the processors that work on the changes a change retriever stored for a commit:
 * reads the changes in the input delta of the repository change index and hands them on,
 * together with all changes of the commit. Maps repository paths to uniform paths: the path
 * transformations apply in the order given, then the project name, if given, is put in front.
 */
public abstract class RepositoryChangesProcessorBase extends SolmeRioProcessorBase {

	/** The commit the changes belong to (the job's scheduling commit). */
	@ASolmeRioFieldParameter(parameter = "commit", attribute = "value", description = "The commit processed.")
	public ParentedCommitDescriptor commit;

	/** The changed keys of the repository change index. */
	@ASolmeRioFieldParameter(parameter = "single-repositorychanges", attribute = "delta", description = "The delta of the changes.")
	public KeyDelta changesDelta;

	/** The repository change index. */
	@ASolmeRioFieldParameter(parameter = "single-repositorychanges", attribute = "r-index", description = "The changes of the repository.")
	public RepositoryChangeIndex changeIndex;

	/** Name put in front of all uniform paths (may be <code>null</code>). */
	private String projectName;

	/** Regex transformations of the paths (pattern and replacement). */
	private final PairList<Pattern, String> pathTransformations = new PairList<>();

	/** Prefix transformations of the paths (prefix and replacement). */
	private final PairList<String, String> prefixTransformations = new PairList<>();

	/** Sets the name put in front of all uniform paths. */
	@ASolmeRioParameter(name = "project", maxOccurrences = 1, description = "Name put in front of all paths.")
	public void setProjectName(
			@ASolmeRioAttribute(name = "name", description = "The name") String projectName) {
		this.projectName = projectName;
	}

	/** Adds a regex transformation of the paths. */
	@ASolmeRioParameter(name = "path-transformation-pattern", description = "Regex transformation of the paths.")
	public void addPathTransformation(
			@ASolmeRioAttribute(name = "regex", description = "The regex") String regex,
			@ASolmeRioAttribute(name = "replacement", description = "The replacement") String replacement) {
		pathTransformations.add(Pattern.compile(regex), replacement);
	}

	/** Adds a prefix transformation of the paths. */
	@ASolmeRioParameter(name = "path-transformation-prefix", description = "Prefix transformation of the paths.")
	public void addPrefixTransformation(
			@ASolmeRioAttribute(name = "prefix", description = "The prefix") String prefix,
			@ASolmeRioAttribute(name = "replacement", description = "The replacement") String replacement) {
		prefixTransformations.add(prefix, replacement);
	}

	/** {@inheritDoc} */
	@Override
	public Object process() throws SolmeRioException {
		try {
			List<RepositoryChangeEntry> entries = withoutDummy(changeIndex.getEntries(
					RepositoryChangeIndexBase.getPathAndRevisionsFromKeys(changesDelta.getAddedOrChangedKeysAsStrings()),
					false));
			List<RepositoryChangeEntry> allEntries = withoutDummy(changeIndex.getEntriesForCommit(commit));
			boolean firstInSplitDelta = allEntries.isEmpty() || entries.contains(allEntries.stream()
					.min(Comparator.comparing(RepositoryChangeEntry::getPath)).get());
			processChangedEntries(entries, allEntries, firstInSplitDelta);
		} catch (StorageException e) {
			throw new SolmeRioException(e);
		}
		return null;
	}

	/** Returns the given entries without the dummy entry of commits without changes. */
	private static List<RepositoryChangeEntry> withoutDummy(List<RepositoryChangeEntry> entries) {
		List<RepositoryChangeEntry> result = new ArrayList<>();
		for (RepositoryChangeEntry entry : entries) {
			if (!RepositoryChangeRetrieverBase.EMPTY_CHANGES_DUMMY_PATH.equals(entry.getPath())) {
				result.add(entry);
			}
		}
		return result;
	}

	/**
	 * Processes the changes of the input delta. All changes of the commit are given too, and
	 * whether this delta is the first part of the commit's changes.
	 */
	protected abstract void processChangedEntries(List<RepositoryChangeEntry> entries,
			List<RepositoryChangeEntry> allEntries, boolean firstInSplitDelta) throws SolmeRioException;

	/** Returns the uniform path of the changed file. */
	protected String getUniformPath(RepositoryChangeEntry entry) {
		return toUniformPath(entry.getPath());
	}

	/** Returns the uniform path of the origin of the changed file (or <code>null</code>). */
	protected String getUniformOriginPath(RepositoryChangeEntry entry) {
		if (entry.getOriginPath() == null) {
			return null;
		}
		return toUniformPath(entry.getOriginPath());
	}

	/** Maps the given repository path to a uniform path. */
	private String toUniformPath(String path) {
		for (int i = 0; i < pathTransformations.size(); i++) {
			path = pathTransformations.getFirst(i).matcher(path).replaceAll(pathTransformations.getSecond(i));
		}
		for (int i = 0; i < prefixTransformations.size(); i++) {
			if (path.startsWith(prefixTransformations.getFirst(i))) {
				path = prefixTransformations.getSecond(i) + path.substring(prefixTransformations.getFirst(i).length());
				break;
			}
		}
		if (projectName != null && !projectName.isEmpty()) {
			path = projectName + "/" + path;
		}
		return path;
	}
}

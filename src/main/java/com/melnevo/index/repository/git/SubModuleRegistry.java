/*
 * Keeps a map from submodule path to submodule repository and forwards crawling, content reads,
 * change detection and synchronization into those repositories, lowering the recursion depth by
 * one at each level. initAndSynchronizeSubModules has to run first, because it registers
 * submodules by reading .gitmodules. getSubModuleLinks reports only gitlink entries whose path is
 * already registered, so every other method skips submodules that were never registered. Entries
 * are added to subModulesByPath but never removed.
 */
package com.melnevo.index.repository.git;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.eclipse.jgit.errors.ConfigInvalidException;
import org.eclipse.jgit.lib.Config;
import org.eclipse.jgit.lib.FileMode;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.treewalk.TreeWalk;
import org.solmerio.engine.index.repository.RepositoryChangeSet;
import org.solmerio.engine.index.shared.ERepositoryChangeType;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.lib.commons.logging.ILogger;

/**
 * The submodules of a Git repository by their path in it. A commit links a submodule by a tree entry (gitlink) that
 * holds the submodule's commit; <code>.gitmodules</code> names the submodule's URL. Submodules are read with their
 * paths prefixed by the submodule's path, down to the given recursion depth.
 */
public class SubModuleRegistry implements ISubModuleRegistry {

	/** The file that names the URLs of the submodules. */
	private static final String GIT_MODULES_FILE = ".gitmodules";

	/** The section of a submodule in {@link #GIT_MODULES_FILE}. */
	private static final String SUBMODULE_SECTION = "submodule";

	/** The repository that includes the submodules. */
	private final GitRepositoryBase repository;

	/** The registered submodules by their path in the repository. */
	private final Map<String, GitSubModuleRepository> subModulesByPath = new HashMap<>();

	/** Constructor. */
	public SubModuleRegistry(GitRepositoryBase repository) {
		this.repository = repository;
	}

	/** {@inheritDoc} */
	@Override
	public Set<String> crawl(RevCommit revision, String basePath, int recursionDepth) throws RepositoryException {
		// The result holds only paths found inside submodules, not this repository's own files.
		// For example, with basePath "" and a link at "lib/a", the submodule is crawled with base
		// "lib/a/". At depth 1 no links are returned, so the result is empty.
		Set<String> paths = new HashSet<>();
		for (Map.Entry<String, ObjectId> link : getSubModuleLinks(revision, recursionDepth).entrySet()) {
			// This lookup is never null, since getSubModuleLinks keeps only registered paths.
			GitSubModuleRepository subModule = subModulesByPath.get(link.getKey());
			paths.addAll(subModule.crawl(subModule.getCommit(link.getValue().name()), basePath + link.getKey() + "/",
					recursionDepth - 1));
		}
		return paths;
	}

	/** {@inheritDoc} */
	@Override
	public Optional<byte[]> getContent(String path, RevCommit lastRevision, int recursionDepth, ILogger logger)
			throws RepositoryException {
		for (Map.Entry<String, ObjectId> link : getSubModuleLinks(lastRevision, recursionDepth).entrySet()) {
			String prefix = link.getKey() + "/";
			// The trailing slash stops "lib/ab/x" from matching submodule "lib/a".
			// "lib/a/src/X.java" becomes "src/X.java", which is read at the commit the link names.
			if (path.startsWith(prefix)) {
				return subModulesByPath.get(link.getKey()).getContent(path.substring(prefix.length()),
						link.getValue().name(), recursionDepth - 1, logger);
			}
		}
		// The result is empty when no linked submodule contains the path or the depth is
		// exhausted.
		return Optional.empty();
	}

	/** {@inheritDoc} */
	@Override
	public void createChangeEntries(RevCommit revision, RevCommit parentRevision, RepositoryChangeSet changeSet,
			String branchName, String pathPrefix, int recursionDepth) throws RepositoryException {
		Map<String, ObjectId> oldLinks = getSubModuleLinks(parentRevision, recursionDepth);
		Map<String, ObjectId> newLinks = getSubModuleLinks(revision, recursionDepth);
		for (Map.Entry<String, ObjectId> link : newLinks.entrySet()) {
			GitSubModuleRepository subModule = subModulesByPath.get(link.getKey());
			RevCommit commit = subModule.getCommit(link.getValue().name());
			String subModulePath = pathPrefix + link.getKey() + "/";
			// The old commit is absent when the submodule is newly linked, or when its old commit
			// cannot be found in the submodule. In both cases the whole current submodule tree is
			// reported as added. Equal commits add no entries.
			Optional<RevCommit> oldCommit = Optional.ofNullable(oldLinks.get(link.getKey()))
					.flatMap(id -> subModule.getOptionalCommit(id.name()));
			if (!oldCommit.isPresent()) {
				addChanges(subModule.crawl(commit, subModulePath, recursionDepth - 1), ERepositoryChangeType.ADD,
						changeSet);
			} else if (!oldCommit.get().equals(commit)) {
				subModule.createChangeEntries(commit, oldCommit.get(), changeSet, branchName, subModulePath,
						recursionDepth - 1);
			}
		}
		// This second pass covers links that the new revision dropped. If their old commit cannot
		// be found, no deletions are recorded.
		for (Map.Entry<String, ObjectId> link : oldLinks.entrySet()) {
			GitSubModuleRepository subModule = subModulesByPath.get(link.getKey());
			Optional<RevCommit> oldCommit = subModule.getOptionalCommit(link.getValue().name());
			if (!newLinks.containsKey(link.getKey()) && oldCommit.isPresent()) {
				addChanges(subModule.crawl(oldCommit.get(), pathPrefix + link.getKey() + "/", recursionDepth - 1),
						ERepositoryChangeType.DELETE, changeSet);
			}
		}
	}

	/** Adds a change of the given type for each path. */
	private static void addChanges(Set<String> paths, ERepositoryChangeType changeType, RepositoryChangeSet changeSet) {
		for (String path : paths) {
			changeSet.addChange(path, changeType);
		}
	}

	/** {@inheritDoc} */
	@Override
	public void initAndSynchronizeSubModules(Collection<String> revisions, int recursionDepth)
			throws RepositoryException {
		// At depth 1 this repository's submodules are registered, but the nested call gets 0 and
		// returns at once, so theirs are not.
		if (recursionDepth <= 0) {
			return;
		}
		Map<String, Set<String>> subModuleRevisionsByPath = new HashMap<>();
		for (String revision : revisions) {
			Optional<RevCommit> commit = repository.getOptionalCommit(revision);
			// Revisions that this repository does not know are skipped.
			if (!commit.isPresent()) {
				continue;
			}
			// Registration must come before getSubModuleLinks, which ignores unregistered paths.
			registerSubModules(commit.get());
			for (Map.Entry<String, ObjectId> link : getSubModuleLinks(commit.get(), recursionDepth).entrySet()) {
				// Linked commits are gathered per path across all revisions. Each submodule is
				// then synchronized once, with the set of distinct commits it needs.
				subModuleRevisionsByPath.computeIfAbsent(link.getKey(), path -> new HashSet<>())
						.add(link.getValue().name());
			}
		}
		for (Map.Entry<String, Set<String>> entry : subModuleRevisionsByPath.entrySet()) {
			subModulesByPath.get(entry.getKey()).initAndSynchronizeSubModules(entry.getValue(), recursionDepth - 1);
		}
	}

	/** Creates the submodules that <code>.gitmodules</code> of the commit names and that are not registered yet. */
	private void registerSubModules(RevCommit commit) throws RepositoryException {
		Optional<String> gitModules = repository.getTextContent(commit, GIT_MODULES_FILE,
				repository.getConnection().getLogger());
		// A commit without .gitmodules registers nothing.
		if (!gitModules.isPresent()) {
			return;
		}
		Config config = new Config();
		try {
			config.fromText(gitModules.get());
		} catch (ConfigInvalidException e) {
			// An unparsable file is logged and skipped rather than failing the synchronization.
			repository.getConnection().getLogger().warn("Invalid " + GIT_MODULES_FILE + " in " + commit.getName());
			return;
		}
		for (String name : config.getSubsections(SUBMODULE_SECTION)) {
			String path = config.getString(SUBMODULE_SECTION, name, "path");
			String url = config.getString(SUBMODULE_SECTION, name, "url");
			// The first registration of a path wins, and sections lacking a path or url are
			// ignored. If createSubModule returns empty, the path stays unregistered.
			if (path != null && url != null && !subModulesByPath.containsKey(path)) {
				repository.createSubModule(url).ifPresent(subModule -> subModulesByPath.put(path, subModule));
			}
		}
	}

	/**
	 * Returns the commits of the registered submodules that the commit links, by path, or none if the recursion
	 * depth is exhausted.
	 */
	private Map<String, ObjectId> getSubModuleLinks(RevCommit commit, int recursionDepth) throws RepositoryException {
		Map<String, ObjectId> links = new HashMap<>();
		// An empty registry skips the tree walk, because no gitlink could match.
		if (recursionDepth <= 0 || subModulesByPath.isEmpty()) {
			return links;
		}
		try (TreeWalk treeWalk = new TreeWalk(repository.getRepository())) {
			treeWalk.addTree(commit.getTree());
			// The walk is recursive so that gitlinks below subdirectories, such as "lib/a", are
			// reached.
			treeWalk.setRecursive(true);
			while (treeWalk.next()) {
				if (treeWalk.getFileMode(0) == FileMode.GITLINK
						&& subModulesByPath.containsKey(treeWalk.getPathString())) {
					// For a gitlink this id is the submodule's commit, not a tree or blob.
					links.put(treeWalk.getPathString(), treeWalk.getObjectId(0));
				}
			}
		} catch (IOException e) {
			throw new RepositoryException(e);
		}
		return links;
	}
}

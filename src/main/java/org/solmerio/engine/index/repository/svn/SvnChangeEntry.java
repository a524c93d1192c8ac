package org.solmerio.engine.index.repository.svn;

import java.io.Serializable;
import java.util.Set;

import org.solmerio.engine.index.repository.RepositoryChangeInfo;
import org.solmerio.lib.commons.collections.PairList;

/**
 * One revision of the SVN log as seen by a connection: the changed paths relative to the
 * repository location that the connection's patterns include.
 */
public class SvnChangeEntry implements Serializable {

	/** SVUID */
	private static final long serialVersionUID = 1;

	/** The SVN revision. */
	private final long revision;

	/** The revision as stored in the commit tree. */
	private final String compositeRevision;

	/** The time of the revision. */
	private final long timestamp;

	/** The author. */
	private final String author;

	/** The commit message. */
	private final String message;

	/** The included changed paths (directories end with a slash) and their changes. */
	private final PairList<String, RepositoryChangeInfo> affectedPaths;

	/** The changed paths from which the branches of the revision are read. */
	private final Set<String> paths;

	/** The changed directories, without leading and trailing slashes. */
	private final Set<String> rootRepoModifiedDirectories;

	/** Constructor. */
	public SvnChangeEntry(long revision, String compositeRevision, long timestamp, String author, String message,
			PairList<String, RepositoryChangeInfo> affectedPaths, Set<String> paths,
			Set<String> rootRepoModifiedDirectories) {
		this.revision = revision;
		this.compositeRevision = compositeRevision;
		this.timestamp = timestamp;
		this.author = author;
		this.message = message;
		this.affectedPaths = affectedPaths;
		this.paths = paths;
		this.rootRepoModifiedDirectories = rootRepoModifiedDirectories;
	}

	/** Returns the SVN revision. */
	public long getRevision() {
		return revision;
	}

	/** Returns the revision as stored in the commit tree. */
	public String getCompositeRevision() {
		return compositeRevision;
	}

	/** Returns the time of the revision. */
	public long getTimestamp() {
		return timestamp;
	}

	/** Returns the author. */
	public String getAuthor() {
		return author;
	}

	/** Returns the commit message. */
	public String getMessage() {
		return message;
	}

	/** Returns the included changed paths and their changes. */
	public PairList<String, RepositoryChangeInfo> getAffectedPaths() {
		return affectedPaths;
	}

	/** Returns the changed paths from which the branches of the revision are read. */
	public Set<String> getPaths() {
		return paths;
	}

	/** Returns the changed directories, without leading and trailing slashes. */
	public Set<String> getRootRepoModifiedDirectories() {
		return rootRepoModifiedDirectories;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return "r" + revision + " (" + author + "): " + paths;
	}
}

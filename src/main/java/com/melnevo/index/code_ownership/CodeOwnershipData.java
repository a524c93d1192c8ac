package com.melnevo.index.code_ownership;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

/**
 * Stores data about the ownership of an object, e.g. a file.
 */
public class CodeOwnershipData implements Serializable {

	private static final long serialVersionUID = 1L;

	/** Stores all authors that at least once created a commit touching this object. */
	private final Set<String> committingAuthors = new HashSet<>();

	/** Stores all authors that merged this object (e.g. conflict resolution or moving objects). */
	private final Set<String> mergingAuthors = new HashSet<>();

	/** Merges the two ownership data objects and returns the merge product. */
	public static CodeOwnershipData merge(CodeOwnershipData first, CodeOwnershipData second) {
		// A fresh object is returned and both inputs are left unchanged. The sets drop authors
		// that appear in both.
		CodeOwnershipData result = new CodeOwnershipData();
		result.committingAuthors.addAll(first.committingAuthors);
		result.committingAuthors.addAll(second.committingAuthors);
		result.mergingAuthors.addAll(first.mergingAuthors);
		result.mergingAuthors.addAll(second.mergingAuthors);
		return result;
	}

	/** Creates a new CodeOwnershipData object for the given author and whether the commit was a merge commit. */
	public static CodeOwnershipData fromAuthor(String author, boolean isMergeCommit) {
		CodeOwnershipData result = new CodeOwnershipData();
		// From a single call, an author lands in exactly one of the two sets, depending on the
		// merge flag.
		if(isMergeCommit) {
			result.mergingAuthors.add(author);
		} else {
			result.committingAuthors.add(author);
		}
		return result;
	}

	/**
	 * Returns the internal set itself, so changes to it change this object.
	 */
	public Set<String> getCommitters() {
		return committingAuthors;
	}

	public Set<String> getMergers() {
		return mergingAuthors;
	}

	/**
	 * A new set is built each time, so changing the result leaves this object untouched.
	 */
	public Set<String> getCommittersAndMergers() {
		Set<String> result = new HashSet<>(committingAuthors);
		result.addAll(mergingAuthors);
		return result;
	}
}

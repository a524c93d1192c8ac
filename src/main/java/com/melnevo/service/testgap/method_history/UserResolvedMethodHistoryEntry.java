/*
 * Extends the method history entry with its commit author resolved to a user, done once in the
 * constructor through the alias lookup passed in.
 */
package com.melnevo.service.testgap.method_history;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.EMethodChangeType;
import org.solmerio.engine.index.shared.MethodHistoryEntry;
import org.solmerio.engine.index.shared.RepositoryLogEntry;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.user.UserAliasLookup;
import org.solmerio.lib.commons.region.OffsetBasedRegion;

/**
 * Like {@link MethodHistoryEntry}. Differs in that it
 * uses User instead of String for the author.
 */
public class UserResolvedMethodHistoryEntry extends MethodHistoryEntry {

	private static final long serialVersionUID = 1L;
	/**
	 * Set from the repository log's author string, resolved and sanitized by the lookup.
	 */
	private final User resolvedAuthor;

	/**
	 * Create a {@link UserResolvedMethodHistoryEntry} for a change.
	 */
	public UserResolvedMethodHistoryEntry(CommitDescriptor commit, String uniformPath, OffsetBasedRegion region,
										  int startLine, String methodName, RepositoryLogEntry repositoryLog,
										  EMethodChangeType methodChangeType, String originPath,
										  String originMethodName, String testPartition,
										  UserAliasLookup userAliasLookup) {
		super(commit, uniformPath, region, startLine, methodName, repositoryLog, methodChangeType, originPath,
				originMethodName, testPartition);

		// repositoryLog must be non-null, since its author is read here after the parent
		// constructor has run.
		resolvedAuthor = userAliasLookup.resolveUserAndSanitize(repositoryLog.getAuthor());
	}
}

package com.melnevo.index.repository.git.gerrit;

import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.index.repository.RepositoryLogIndex;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryLogEntry;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;

import com.melnevo.index.architecture.external.ExternalArchitectureUploadChangeRetriever;
import com.melnevo.index.blacklisting.FindingBlacklistChangeRetriever;

/** Utility methods for the Gerrit connector. */
public class GerritUtils {

	/** The repository identifiers of the log entries that uploads on a branch write (no commit of the repository). */
	private static final Set<String> UPLOAD_REPOSITORY_IDENTIFIERS = Set.of(
			FindingBlacklistChangeRetriever.FINDING_BLACKLIST_REPOSITORY_IDENTIFIER, "external analysis",
			ExternalArchitectureUploadChangeRetriever.REPOSITORY_IDENTIFIER);

	/**
	 * Returns the latest of the commits of a branch that stands for a commit of the repository (has a repository log
	 * entry that no upload wrote), if any.
	 */
	public static Optional<ParentedCommitDescriptor> getLastCommitOnBranch(List<ParentedCommitDescriptor> commits,
			RepositoryLogIndex repositoryLogIndex) throws StorageException {
		for (ParentedCommitDescriptor commit : CollectionUtils.sort(commits,
				Comparator.comparingLong(ParentedCommitDescriptor::getTimestamp).reversed())) {
			RepositoryLogEntry entry = repositoryLogIndex.getEntry(commit);
			if (entry != null && !UPLOAD_REPOSITORY_IDENTIFIERS.contains(entry.getRepositoryIdentifier())) {
				return Optional.of(commit);
			}
		}
		return Optional.empty();
	}
}

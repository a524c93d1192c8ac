package com.melnevo.index.repository.git.gerrit;

import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import org.solmerio.engine.index.repository.RepositoryLogIndex;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryLogEntry;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;

import com.melnevo.index.utils.ExternalUploadUtils;

/** Utility methods for the Gerrit connector. */
public class GerritUtils {

	/**
	 * Returns the latest of the commits of a branch that stands for a commit of the repository (has a repository log
	 * entry that no upload wrote), if any.
	 */
	public static Optional<ParentedCommitDescriptor> getLastCommitOnBranch(List<ParentedCommitDescriptor> commits,
			RepositoryLogIndex repositoryLogIndex) throws StorageException {
		for (ParentedCommitDescriptor commit : CollectionUtils.sort(commits,
				Comparator.comparingLong(ParentedCommitDescriptor::getTimestamp).reversed())) {
			RepositoryLogEntry entry = repositoryLogIndex.getEntry(commit);
			if (entry != null && ExternalUploadUtils.isCodeRepository(entry.getRepositoryIdentifier())) {
				return Optional.of(commit);
			}
		}
		return Optional.empty();
	}
}

package com.melnevo.service.findings;

import com.melnevo.service.commits.RepositoryLogListingService;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.repository.RepositoryLogIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryLogEntry;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.permissions.ServicePermissions;
import org.solmerio.engine.service.repository.RepositoryLogFileUtils;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.user.UserAliasLookup;
import org.solmerio.engine.service.user.UserResolveUtils;

/** Reads the repository churn of a list of commits: their repository log entries. */
public class RepositoryChurnService {

	/**
	 * Returns the repository log entries of the given commits (in their order, with resolved
	 * authors), and the commits that have no log entry. If the query asks to be privacy aware, only
	 * the entries the user may see are returned, as by {@link RepositoryLogListingService}.
	 */
	public static RepositoryChurn getRepositoryLogEntriesForCommits(HttpQuery query, List<CommitDescriptor> commits,
			ServicePermissions permissions, User user, SchemaAwareStorageSystem projectStorageSystem,
			SchemaAwareStorageSystem globalStorageSystem) throws StorageException {
		List<RepositoryLogEntry> storedEntries = projectStorageSystem.openProjectIndex(RepositoryLogIndex.class, null)
				.getEntries(commits);
		List<RepositoryLogEntry> entries = new ArrayList<>();
		List<CommitDescriptor> commitsWithoutLogEntry = new ArrayList<>();
		for (int i = 0; i < commits.size(); i++) {
			if (storedEntries.get(i) == null) {
				commitsWithoutLogEntry.add(commits.get(i));
			} else {
				entries.add(storedEntries.get(i));
			}
		}

		UserAliasLookup userAliasLookup = UserAliasLookup.createInstance(globalStorageSystem);
		if (query.getBooleanParameter(RepositoryLogListingService.PRIVACY_AWARE_PARAMETER)) {
			entries = RepositoryLogFileUtils.applyDataPrivacyFilterToLog(entries, globalStorageSystem, permissions,
					user, userAliasLookup);
		}
		return new RepositoryChurn(UserResolveUtils.resolveRepositoryLogEntryUsers(entries, userAliasLookup),
				commitsWithoutLogEntry);
	}

	/** The repository churn of commits, serialized to JSON. */
	public static class RepositoryChurn implements Serializable {

		/** Version used for serialization. */
		private static final long serialVersionUID = 1L;

		/** The repository log entries of the commits. */
		public final List<RepositoryLogEntry> logEntries;

		/** The commits without a repository log entry. */
		public final List<CommitDescriptor> commitsWithoutLogEntry;

		/** Constructor. */
		public RepositoryChurn(List<RepositoryLogEntry> logEntries, List<CommitDescriptor> commitsWithoutLogEntry) {
			this.logEntries = logEntries;
			this.commitsWithoutLogEntry = commitsWithoutLogEntry;
		}
	}
}

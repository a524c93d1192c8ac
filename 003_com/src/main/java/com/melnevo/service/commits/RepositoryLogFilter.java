/*
 * Keeps the repository log entries that pass every enabled check and drops the rest, in their
 * input order. The constructor fixes the excluded revisions, the churn index, the alias lookup and
 * the author filter. Two setters then switch on the optional checks, and the privacy setter also
 * supplies the storage, permissions and user that check needs. Every optional check stays off
 * until its setter is called, so filter should run after the setters. For each entry, filter runs
 * the checks in a fixed order and stops at the first one that rejects it.
 */
package com.melnevo.service.commits;

import com.melnevo.index.tracking.FindingChurnCount;
import com.melnevo.index.tracking.index.FindingChurnCountIndex;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.solmerio.engine.index.base.ICommitFilter;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryLogEntry;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.permissions.ServicePermissions;
import org.solmerio.engine.service.repository.RepositoryLogFileUtils;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.user.UserAliasLookup;

/**
 * Class to filter {@link RepositoryLogEntry}s.
 */
public class RepositoryLogFilter implements ICommitFilter<RepositoryLogEntry> {

	/**
	 * Revision keys to exclude, compared against each entry's timestamp written as a decimal
	 * string.
	 */
	private Set<String> filteredRevisions;

	private FindingChurnCountIndex findingChurnCountIndex;

	/**
	 * Author filter: each element is tried both as an exact resolved user name and as a
	 * case-insensitive regex; an empty set lets every author through.
	 */
	private final Set<String> users;

	private UserAliasLookup aliasLookup;

	private boolean doFilterByArchitecturalUploads = false;

	private boolean doFilterCommitsWithoutFindings = false;

	private boolean doFilterExternalAnalysisCommits = false;

	private boolean doFilterByDataPrivacySettings = false;

	/**
	 * This field and the two below are read only by the privacy check and stay null until
	 * setPrivacyRelatedFilteringInfo is called.
	 */
	private SchemaAwareStorageSystem storageSystem;

	private ServicePermissions permissions;

	private User user;

	/** CTOR */
	public RepositoryLogFilter(Set<String> filteredRevisions,
			FindingChurnCountIndex findingChurnCountIndex, UserAliasLookup aliasLookup, Set<String> users) {
		this.filteredRevisions = filteredRevisions;
		this.findingChurnCountIndex = findingChurnCountIndex;
		this.aliasLookup = aliasLookup;
		this.users = users;
	}

	/**
	 * Sets parameters which defines what kind of commits are to be filtered
	 */
	public void setFilteringOptions(boolean filterExternalAnalysisCommits,
			boolean filterCommitsWithoutFindings, boolean filterByArchitectureUploads) {
		this.doFilterExternalAnalysisCommits = filterExternalAnalysisCommits;
		this.doFilterCommitsWithoutFindings = filterCommitsWithoutFindings;
		this.doFilterByArchitecturalUploads = filterByArchitectureUploads;
	}

	/**
	 * Sets parameters which define what kind of filtering related to data privacy settings is performed
	 */
	public void setPrivacyRelatedFilteringInfo(boolean filterByDataPrivacySettings,
			SchemaAwareStorageSystem storageSystem, ServicePermissions permissions, User user) {
		this.doFilterByDataPrivacySettings = filterByDataPrivacySettings;
		this.storageSystem = storageSystem;
		this.permissions = permissions;
		this.user = user;
	}

	/** {@inheritDoc} */
	@Override
	public List<? extends RepositoryLogEntry> filter(List<? extends RepositoryLogEntry> logEntries)
			throws StorageException {
		// Accepted entries are copied into a new list, so the input list is not modified and an
		// empty input gives an empty result.
		List<RepositoryLogEntry> filtered = new ArrayList<>();
		for (RepositoryLogEntry entry : logEntries) {
			// The && chain stops at the first false result, so the churn and privacy checks, which
			// query storage and may throw StorageException, run only for entries that passed the
			// earlier checks.
			if (filterByRevision(entry) &&
					filterByAuthor(entry) &&
					filterExternalAnalysisCommits(entry) &&
					filterByArchitectureUploads(entry) &&
					filterCommitsWithFindingsChurn(entry) &&
					filterByDataPrivacySettings(entry)) {
				filtered.add(entry);
			}
		}
		return filtered;
	}

	/**
	 * Returns true, if revision is not part of the filtered revisions.
	 */
	private boolean filterByRevision(RepositoryLogEntry logEntry) {
		// Example: an entry with timestamp 1700 is dropped when the set holds the string "1700".
		return !filteredRevisions.contains(Long.toString(logEntry.getTimestamp()));
	}

	/**
	 * Returns true, if user matches user filter.
	 */
	private boolean filterByAuthor(RepositoryLogEntry logEntry) {
		if (users.isEmpty()) {
			return true;
		}
		String author = logEntry.getAuthor();
		// The author is first mapped through the alias lookup and matched exactly; only if that
		// fails is each element tried as a pattern against the raw author.
		if (users.contains(aliasLookup.resolveAlias(author))) {
			return true;
		}
		for (String userRegex : users) {
			// find() matches anywhere in the name, so the filter "ann" also accepts the author
			// "Joanna"; an element that is not a valid regex makes Pattern.compile throw
			// PatternSyntaxException.
			Pattern userPattern = Pattern.compile(userRegex, Pattern.CASE_INSENSITIVE);
			if (userPattern.matcher(author).find()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns true, if the commit is not a commit from an external analysis.
	 */
	private boolean filterExternalAnalysisCommits(RepositoryLogEntry logEntry) {
		if (!doFilterExternalAnalysisCommits) {
			return true;
		}
		// Only this exact, case-sensitive identifier is excluded; any other repository identifier
		// passes.
		return !logEntry.getRepositoryIdentifier().equals("external analysis");
	}

	/**
	 * Returns true, if the commit is not an 'architecture upload' commit
	 */
	private boolean filterByArchitectureUploads(RepositoryLogEntry logEntry) {
		if (!doFilterByArchitecturalUploads) {
			return true;
		}
		return !logEntry.getRepositoryIdentifier().equals("architecture upload");
	}

	/**
	 * Returns true if the commit is allowed by data privacy settings
	 */
	private boolean filterByDataPrivacySettings(RepositoryLogEntry logEntry) throws StorageException {
		if (!doFilterByDataPrivacySettings) {
			return true;
		}
		// Wraps the single entry in a one-element list and keeps it only if the shared privacy
		// filter returns at least one entry.
		return RepositoryLogFileUtils
			.applyDataPrivacyFilterToLog(Arrays.asList(logEntry), storageSystem, permissions, user)
			.size() > 0;
	}

	/**
	 * Returns true if the commit has findings churn
	 */
	private boolean filterCommitsWithFindingsChurn(RepositoryLogEntry logEntry) throws StorageException {
		if (!doFilterCommitsWithoutFindings) {
			return true;
		}
		// Looks up churn for this one commit; the entry is kept only when a first result exists,
		// is non-null and reports churn, so a commit with no index entry is dropped.
		List<CommitDescriptor> commits = Arrays.asList(logEntry.getCommit());
		List<FindingChurnCount> findingChurnCounts = findingChurnCountIndex.getEntries(commits);
		return findingChurnCounts.size() > 0 && findingChurnCounts.get(0) != null &&
				findingChurnCounts.get(0).hasFindingsChurn();
	}

}

package com.melnevo.service.commits;

import com.melnevo.index.commit_alert.CommitAlertIndex;
import com.melnevo.index.commit_alert.CommitAlerts;
import com.melnevo.index.tracking.FindingChurnCount;
import com.melnevo.index.tracking.index.FindingChurnCountIndex;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.solmerio.engine.index.base.ICommitFilter;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryLogEntry;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.permissions.ServicePermissions;
import org.solmerio.engine.service.repository.RepositoryLogFileUtils;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.user.UserAliasLookup;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * A filter for RepositoryLogEntry objects that performs different filtering operations defined via HTTP query like
 * removing entries associated with certain revisions or authors
 */
@ASolmeRioServiceParameterDocs({
        @ASolmeRioServiceParameterDoc(
                name = RepositoryLogFilter.FILTER_COMMITS_WITHOUT_FINDINGS_PARAMETER,
                description = "Boolean option defining whether to filter commits without findings churn",
                methods = EHttpMethod.GET,
                required = false
        ),
        @ASolmeRioServiceParameterDoc(
                name = RepositoryLogFilter.FILTER_EXTERNAL_ANALYSIS_COMMITS,
                description = "Boolean option defining whether to filter external analysis commits",
                methods = EHttpMethod.GET,
                required = false
        ),
        @ASolmeRioServiceParameterDoc(
                name = RepositoryLogFilter.FILTER_BLACKLIST_COMMITS,
                description = "Boolean option defining whether to filter blacklist commits",
                methods = EHttpMethod.GET,
                required = false
        ),
        @ASolmeRioServiceParameterDoc(
                name = RepositoryLogFilter.FILTER_ARCHITECTURAL_UPLOADS,
                description = "Boolean option defining whether to filter architectural uploads",
                methods = EHttpMethod.GET,
                required = false
        ),
        @ASolmeRioServiceParameterDoc(
                name = RepositoryLogFilter.FILTER_USERS_PARAMETER,
                description = "String option defining a comma seperated list of user name regexs whose commits to show",
                methods = EHttpMethod.GET,
                required = false
        ),
        @ASolmeRioServiceParameterDoc(
                name = RepositoryLogFilter.FILTER_COMMITS_WITHOUT_ALERTS,
                description = "Boolean option defining whether to filter commits without alerts",
                methods = EHttpMethod.GET,
                required = false
        )})
public class RepositoryLogFilter implements ICommitFilter<RepositoryLogEntry> {

    /**
     * Name of the Boolean parameter that identifies whether to filter commits without findings churn from the results.
     */
    protected static final String FILTER_COMMITS_WITHOUT_FINDINGS_PARAMETER = "filter-commits-without-findings";

    /**
     * Name of the Boolean parameter that identifies whether to filter external analysis commits from the results.
     */
    protected static final String FILTER_EXTERNAL_ANALYSIS_COMMITS = "filter-external-analysis-commits";

    /**
     * Name of the Boolean parameter that identifies whether to filter blacklist commits from the results.
     */
    protected static final String FILTER_BLACKLIST_COMMITS = "filter-blacklist-commits";

    /**
     * Name of the Boolean parameter that identifies whether to filter architectural uploads from the results.
     */
    protected static final String FILTER_ARCHITECTURAL_UPLOADS = "filter-architectural-uploads";

    /**
     * Name of the string parameter that identifies whether to filter commits by users
     */
    protected static final String FILTER_USERS_PARAMETER = "users";

    /**
     * Name of the Boolean parameter that identifies whether to filter commits without alerts from the results.
     */
    protected static final String FILTER_COMMITS_WITHOUT_ALERTS = "filter-commits-without-alerts";

    /**
     * Filtered revisions
     */
    private Set<String> filteredRevisions;

    /**
     * Finding churn index
     */
    private FindingChurnCountIndex findingChurnCountIndex;

    /**
     * Commit alert index
     */
    private CommitAlertIndex commitAlertsIndex;

    /**
     * Users to consider (regexes)
     */
    private Set<String> users;

    /**
     * Users aliases to consider
     */
    private Set<String> resolvedUsers;

    /**
     * Defines whether to filter all architectural uploads
     */
    private boolean doFilterByArchitecturalUploads = false;

    /**
     * Defines whether to filter all commits without findings churn.
     */
    private boolean doFilterCommitsWithoutFindings = false;

    /**
     * Defines whether to filter all external analysis commits.
     */
    private boolean doFilterExternalAnalysisCommits = false;

    /**
     * Defines whether to filter all blacklist commits.
     */
    private boolean doFilterBlacklistCommits = false;

    /**
     * Defines whether to filter all commits without alerts.
     */
    private boolean doFilterCommitsWithoutAlerts = false;

    /**
     * Defines whether the filter by a users data protection rights
     */
    private boolean doFilterByDataPrivacySettings = false;

    /**
     * Storage system
     */
    private SchemaAwareStorageSystem storageSystem;

    /**
     * Permissions
     */
    private ServicePermissions permissions;

    /**
     * User
     */
    private User user;

    /**
     * User alias lookup instance
     */
    private UserAliasLookup userAliasLookup;

    /**
     * Constructs a filter. The filter with the given parameters is
     * equivalent to a filter without any parameters. Therefore it doesn't
     * filter any repository log entries and only adds data.
     *
     * @param findingChurnCountIndex Churn index
     * @param commitAlertsIndex Alerts index
     * @param userAliasLookup User alias lookup
     */
    public RepositoryLogFilter(FindingChurnCountIndex findingChurnCountIndex, CommitAlertIndex commitAlertsIndex, UserAliasLookup userAliasLookup) {
        // Empty revision and user sets switch off those two checks, and every flag starts false,
        // so nothing is removed until options are set.
        this(CollectionUtils.emptySet(), findingChurnCountIndex, commitAlertsIndex, CollectionUtils.emptySet(), userAliasLookup);
    }

    /**
     * Constructs a filter.
     *
     * @param filteredRevisions The revisions this filter will filter out
     * @param findingChurnCountIndex Churn index
     * @param commitAlertsIndex Alerts index
     * @param users Users to consider
     * @param userAliasLookup User alias lookup
     */
    public RepositoryLogFilter(Set<String> filteredRevisions, FindingChurnCountIndex findingChurnCountIndex,
                               CommitAlertIndex commitAlertsIndex, Set<String> users, UserAliasLookup userAliasLookup) {
        // Revisions are compared against entry timestamps written as decimal strings.
        this.filteredRevisions = filteredRevisions;
        this.findingChurnCountIndex = findingChurnCountIndex;
        this.commitAlertsIndex = commitAlertsIndex;
        this.users = users;
        this.userAliasLookup = userAliasLookup;
        // Configured users are resolved to full names once here, so each entry only resolves its
        // own author.
        this.resolvedUsers = users.stream().map(userAliasLookup::resolveAliasToFullName).collect(Collectors.toSet());
    }

    /**
     * Set all filtering options defined by the HTTP query
     */
    public void setFilteringOptions(HttpQuery query) {
        // Every call overwrites all five flags; the privacy flag is set only through
        // setPrivacyRelatedFilteringInfo.
        doFilterCommitsWithoutFindings = query.getBooleanParameter(FILTER_COMMITS_WITHOUT_FINDINGS_PARAMETER);
        doFilterExternalAnalysisCommits = query.getBooleanParameter(FILTER_EXTERNAL_ANALYSIS_COMMITS);
        doFilterBlacklistCommits = query.getBooleanParameter(FILTER_BLACKLIST_COMMITS);
        doFilterByArchitecturalUploads = query.getBooleanParameter(FILTER_ARCHITECTURAL_UPLOADS);
        doFilterCommitsWithoutAlerts = query.getBooleanParameter(FILTER_COMMITS_WITHOUT_ALERTS);
    }

    /**
     * Set filter data required for privacy related filtering options
     */
    public void setPrivacyRelatedFilteringInfo(
            boolean filterByDataPrivacySettings,
            SchemaAwareStorageSystem storageSystem,
            ServicePermissions permissions,
            User user) {
        // Storage system, permissions and user are only read when the privacy flag is true.
        this.doFilterByDataPrivacySettings = filterByDataPrivacySettings;
        this.storageSystem = storageSystem;
        this.permissions = permissions;
        this.user = user;
    }

    @Override
    public List<RepositoryLogEntry> filter(List<RepositoryLogEntry> logEntries) throws StorageException {
        List<RepositoryLogEntry> filtered = new ArrayList<>();
        for (RepositoryLogEntry entry : logEntries) {
            // An entry is kept only if every check passes; && stops at the first false, so the
            // index lookups and privacy check near the end run only for entries that passed the
            // earlier checks.
            if (filterByRevision(entry) &&
                    filterByAuthor(entry) &&
                    filterExternalAnalysisCommits(entry) &&
                    filterBlacklistCommits(entry) &&
                    filterByArchitectureUploads(entry) &&
                    filterCommitsWithFindingsChurn(entry) &&
                    filterCommitsWithAlerts(entry) &&
                    filterByDataPrivacySettings(entry)
            ) {
                filtered.add(entry);
            }
        }
        return filtered;
    }

    /**
     * Determines whether the repository log entry should be filtered out based on its revision.
     *
     * @return True if the passed entry should be included in the result set, false if not.
     */
    private boolean filterByRevision(RepositoryLogEntry logEntry) {
        // A timestamp of 1500000000000 is excluded if the set holds the string "1500000000000".
        return !filteredRevisions.contains(Long.toString(logEntry.getTimestamp()));
    }

    /**
     * Determines whether the repository log entry should be filtered out based on its author.
     *
     * @return True if the passed entry should be included in the result set, false if not.
     */
    private boolean filterByAuthor(RepositoryLogEntry logEntry) {
        // With no users configured, every author passes.
        if (this.users.isEmpty()) {
            return true;
        }

        String author = logEntry.getAuthor();

        // An exact match on the resolved full name is tried before the slower regex matching.
        if (this.resolvedUsers.contains(userAliasLookup.resolveAliasToFullName(author))) {
            return true;
        }

        for (String userRegex : this.users) {
            // Patterns are case-insensitive and compiled for each entry and user; find() matches
            // anywhere in the name, so "ann" also matches "Joanna". An invalid pattern throws
            // PatternSyntaxException here.
            Pattern userPattern = Pattern.compile(userRegex, Pattern.CASE_INSENSITIVE);
            Matcher matcher = userPattern.matcher(author);
            if (matcher.find()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Determines whether the repository log entry should be filtered out based on the fact that it is an external
     * analysis commit.
     *
     * @return True if the passed entry should be included in the result set, false if not.
     */
    private boolean filterExternalAnalysisCommits(RepositoryLogEntry logEntry) {

        if (!doFilterExternalAnalysisCommits) {
            return true;
        }

        // The identifier must equal this text exactly, including case.
        return !logEntry.getRepositoryIdentifier().equals("external analysis");
    }

    /**
     * Determines whether the repository log entry should be filtered out based on the fact that it is a finding
     * blacklist upload.
     *
     * @return True if the passed entry should be included in the result set, false if not.
     */
    private boolean filterBlacklistCommits(RepositoryLogEntry logEntry) {

        if (!doFilterBlacklistCommits) {
            return true;
        }

        // The identifier must equal this text exactly, including case.
        return !logEntry.getRepositoryIdentifier().equals("Finding blacklist uploads");
    }

    /**
     * Determines whether the repository log entry should be filtered out based on the fact that it is an architecture
     * upload.
     *
     * @return True if the passed entry should be included in the result set, false if not.
     */
    private boolean filterByArchitectureUploads(RepositoryLogEntry logEntry) {
        if (!doFilterByArchitecturalUploads) {
            return true;
        }

        // The identifier must equal this text exactly, including case.
        return !logEntry.getRepositoryIdentifier().equals("architecture upload");
    }

    /**
     * Determines whether the repository log entry remains visible under the current user's data privacy settings.
     *
     * @return True if the passed entry should be included in the result set, false if not.
     */
    private boolean filterByDataPrivacySettings(RepositoryLogEntry logEntry) throws StorageException {
        if (!doFilterByDataPrivacySettings) {
            return true;
        }

        // The list-based privacy filter runs on a one-element list; the entry is kept only if it
        // survives.
        return RepositoryLogFileUtils.applyDataPrivacyFilterToLog(
                Arrays.asList(logEntry),
                storageSystem,
                permissions,
                user,
                userAliasLookup
        ).size() > 0;
    }

    /**
     * Determines whether the repository log entry should be filtered out based on whether it is a commit with findings
     * churn.
     *
     * @return True if the passed entry should be included in the result set, false if not.
     */
    private boolean filterCommitsWithFindingsChurn(RepositoryLogEntry logEntry) throws StorageException {
        if (!doFilterCommitsWithoutFindings) {
            return true;
        }
        List<CommitDescriptor> commits = Arrays.asList(logEntry.getCommit());
        List<FindingChurnCount> findingChurnCounts = findingChurnCountIndex.getEntries(commits);
        // A missing or null churn count counts as no churn, so with the flag on, the entry is
        // dropped.
        return findingChurnCounts.size() > 0 && findingChurnCounts.get(0) != null
                && findingChurnCounts.get(0).hasFindingsChurn();
    }

    /**
     * Determines whether the repository log entry should be filtered out based on whether it is a commit with alerts.
     *
     * @return True if the passed entry should be included in the result set, false if not.
     */
    private boolean filterCommitsWithAlerts(RepositoryLogEntry logEntry) throws StorageException {
        if (!doFilterCommitsWithoutAlerts) {
            return true;
        }
        List<CommitDescriptor> commits = Arrays.asList(logEntry.getCommit());
        List<CommitAlerts> commitAlerts = commitAlertsIndex.getEntries(commits);
        // A missing or null alert record counts as zero alerts, so with the flag on, the entry is
        // dropped.
        return commitAlerts.size() > 0 && commitAlerts.get(0) != null && commitAlerts.get(0).getAlertCount() > 0;
    }
}

package com.melnevo.service.dashboard.widgets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.LongSummaryStatistics;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.repository.RepositoryLogFileIndex;
import org.solmerio.engine.index.repository.RepositoryLogIndex;
import org.solmerio.engine.index.resource.metrics.architecture.ArchitectureMetricsUtils;
import org.solmerio.engine.index.shared.CommitAssociatedObjectBase;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ECommitAuthorSortingOrder;
import org.solmerio.engine.index.shared.RepositoryLogEntry;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.resource.TimeRangeResourceServiceBase;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.user.UserAliasLookup;
import org.solmerio.engine.service.user.UserResolveUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.enums.EnumUtils;

/**
 * Service delivering a list of all commits on a given path and the corresponding authors.
 */
@ASolmeRioService(id = CommitTrackingService.SERVICE_NAME, scopes = ESolmeRioServiceScope.PROJECT, type = ESolmeRioServiceType.WEB_UI)
@ASolmeRioServiceDoc(description = "Collects all commits done by specific users")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "Map<String, List<RepositoryLogEntry>>", description = "Returns a map with all commiting users as keys and their commits as corresponding list")
@ASolmeRioServiceParameterDocs({
		@ASolmeRioServiceParameterDoc(name = CommitTrackingService.PATH_PARAMETER, description = "the path which should be tracked", required = true),
		@ASolmeRioServiceParameterDoc(name = CommitTrackingService.COMMITS_PARAMETER, description = "the minimal number of commits, an " +
				"author needs to be included. Defaults to 0.", required = false),
		@ASolmeRioServiceParameterDoc(name = CommitTrackingService.ORDER_PARAMETER, description = "the order, how the authors should be " +
				"sorted. Defaults to sorting by Time. Accepts values of ECommitAuthorSortingOrder.", required = false)})
public class CommitTrackingService extends TimeRangeResourceServiceBase {

	/** The parameter name, which contains the path which should be tracked. */
	public static final String PATH_PARAMETER = "path";

	/**
	 * The parameter name, which contains the minimum number of commits an author need to be displayed in the widget.
	 */
	public static final String COMMITS_PARAMETER = "commits";

	/**
	 * The parameter name, which contains the order in which the authors should be displayed.
	 */
	public static final String ORDER_PARAMETER = "order";

	/** The id under which we offer the service. */
	public static final String SERVICE_NAME = "commit-chart";

	// Flow: resolve commits in the time range, keep those touching the path, group them by author,
	// drop authors below the minimum, then sort. Returns an empty array when no author remains,
	// otherwise CommitData with the earliest and latest commit timestamp.
	protected Object processQuery(HttpQuery query, String uniformPath, CommitDescriptor start, CommitDescriptor end,
			HistoryAccessOption historyAccessOption) throws ServiceException, StorageException {

		// Rejects queries without a path before it is read.
		query.requireParameter(PATH_PARAMETER);
		String path = query.getStringParameter(PATH_PARAMETER);
		// The default of 0 keeps every author.
		int numberOfCommits = query.getIntParameter(COMMITS_PARAMETER, 0);
		// Defaults to TIME. The name is matched case-insensitively in sortAndTransformAuthors.
		String sortingOrder = query.getStringParameter(ORDER_PARAMETER, ECommitAuthorSortingOrder.TIME.name());

		List<String> allPaths = ArchitectureMetricsUtils.getArchitectureFreeSourcePaths(path, getProjectStorageSystem(),
				historyAccessOption);

		UserAliasLookup userAliasLookup = UserAliasLookup.createInstance(getGlobalStorageSystem());
		List<RepositoryLogEntry> repositoryEntries = UserResolveUtils
				.resolveRepositoryLogEntryUsers(retrieveCommits(start, end), userAliasLookup);

		List<RepositoryLogEntry> repositoryEntriesInPaths = filterPaths(allPaths, repositoryEntries);

		LinkedHashMap<String, List<RepositoryLogEntry>> commitsByAuthors = mapCommitsToAuthors(
				repositoryEntriesInPaths, userAliasLookup);

		LinkedHashMap<String, List<RepositoryLogEntry>> filteredEntries = filterAuthors(numberOfCommits,
				commitsByAuthors);

		// An empty result is serialized as an empty int array, not as CommitData.
		if (filteredEntries.isEmpty()) {
			int[] emptyArray = {};
			return serializeObjectToHttp(emptyArray, query);
		} else {
			// Minimum and maximum over all kept commits. Every list holds at least one entry, so
			// the statistics are never taken over an empty stream.
			LongSummaryStatistics timestampData = filteredEntries.values().stream().flatMap(Collection::stream)
					.mapToLong(CommitAssociatedObjectBase::getTimestamp).summaryStatistics();

			List<AuthorCommits> sortedEntries = sortAndTransformAuthors(filteredEntries, sortingOrder,
					userAliasLookup);

			return new CommitData(timestampData.getMin(), timestampData.getMax(), sortedEntries);
		}
	}

	/** Retrieves the repository log entries of the first-parent commit history between start and end. */
	private List<RepositoryLogEntry> retrieveCommits(CommitDescriptor start, CommitDescriptor end)
			throws StorageException, BadRequestException {

		CommitDescriptorIndex commitIndex = openProjectIndex(CommitDescriptorIndex.class, null);
		// The search is bounded by start's timestamp. If no commit is found, the request fails
		// with a BadRequestException naming the branch and the timespan.
		Optional<CommitDescriptor> firstCommit = commitIndex.getFirstActualCommitBefore(end, start.getTimestamp());

		if (!firstCommit.isPresent()) {
			throw new BadRequestException("Could not find any commit on branch " + end.getBranchName() + " " +
					"in the timespan " + start.getTimestamp() + " - " + end.getTimestamp());
		}

		// The history follows only first parents, from that commit back to start's timestamp.
		List<CommitDescriptor> commitHistory = commitIndex.getCommitHistoryWithFirstParentCommits(firstCommit.get(),
				start.getTimestamp());

		RepositoryLogIndex logIndex = openProjectIndex(RepositoryLogIndex.class, null);

		return logIndex.getEntries(commitHistory);
	}

	/**
	 * Filter a list of repository entries to all entries whose commit contains edits in one of the given paths.
	 *
	 * @param paths             The accepted paths
	 * @param unfilteredEntries All repository log entries
	 * @return A list of entries whose commit touched one of the given paths.
	 */
	private List<RepositoryLogEntry> filterPaths(List<String> paths, List<RepositoryLogEntry> unfilteredEntries)
			throws StorageException {
		List<CommitDescriptor> unfilteredCommits = CollectionUtils.map(unfilteredEntries,
				CommitAssociatedObjectBase::getCommit);
		Set<CommitDescriptor> commitsInPaths = filterCommitsByPaths(paths, unfilteredCommits);
		// Entries keep their original order; only those whose commit touched one of the paths
		// remain.
		return CollectionUtils.filter(unfilteredEntries, commit -> commitsInPaths.contains(commit.getCommit()));

	}

	// retrieves the set of commits that touched the given paths.
	private Set<CommitDescriptor> filterCommitsByPaths(List<String> paths, List<CommitDescriptor> commits)
			throws StorageException {
		RepositoryLogFileIndex logIndex = openProjectIndex(RepositoryLogFileIndex.class, null);

		return logIndex.getCommitsWithEntriesAtPaths(commits, paths);
	}

	/**
	 * Map the given list of commits to their authors, returning a map with the authors as keys and their commits as
	 * values.
	 *
	 * @param commits The commits to map
	 * @return The commits with their authors as keys and their commits as values.
	 */
	private static LinkedHashMap<String, List<RepositoryLogEntry>> mapCommitsToAuthors(
			List<RepositoryLogEntry> commits, UserAliasLookup userAliasLookup) {

		// LinkedHashMap keeps authors in the order of their first commit, and each author's list
		// in commit order.
		LinkedHashMap<String, List<RepositoryLogEntry>> commitsByAuthors = new LinkedHashMap<>();

		for (RepositoryLogEntry entry : commits) {
			String firstAndLastName = userAliasLookup.resolveAlias(entry.getAuthor());

			// A key is created only together with its first entry, so no list is ever empty.
			if (!commitsByAuthors.containsKey(firstAndLastName)) {
				List<RepositoryLogEntry> entriesOfCurrentAuthor = new ArrayList<>();
				entriesOfCurrentAuthor.add(entry);
				commitsByAuthors.put(firstAndLastName, entriesOfCurrentAuthor);
			} else {
				commitsByAuthors.get(firstAndLastName).add(entry);
			}
		}

		return commitsByAuthors;
	}

	private static LinkedHashMap<String, List<RepositoryLogEntry>> filterAuthors(
			int minimumCommits, LinkedHashMap<String, List<RepositoryLogEntry>> commitsByAuthors) {
		// The import author is removed only when other authors exist. If it is the only author, it
		// stays.
		if (commitsByAuthors.size() > 1) {
			commitsByAuthors.remove("Melnevo import");
		}
		Iterator<List<RepositoryLogEntry>> iterator = commitsByAuthors.values().iterator();
		while (iterator.hasNext()) {
			List<RepositoryLogEntry> logEntries = iterator.next();
			// Drops authors with fewer than minimumCommits commits through the iterator, which
			// avoids a ConcurrentModificationException. The map is changed in place and the
			// remaining authors keep their order.
			if (logEntries.size() < minimumCommits) {
				iterator.remove();
			}
		}
		return commitsByAuthors;
	}

	/**
	 * Sorts the given commits by the according sorting requirement and removes the aliases, returning the Fullnames of
	 * the authors instead.
	 *
	 * @param filteredEntries The commits to sort
	 * @param sortingOrder    The sorting order from {@link org.solmerio.engine.index.shared.ECommitAuthorSortingOrder}
	 */
	private static List<AuthorCommits> sortAndTransformAuthors(
			Map<String, List<RepositoryLogEntry>> filteredEntries,
			String sortingOrder, UserAliasLookup userAliasLookup) {
		ECommitAuthorSortingOrder order = EnumUtils.valueOfIgnoreCase(ECommitAuthorSortingOrder.class, sortingOrder);

		Comparator<AuthorCommits> comparator;

		switch (order) {
		case NUMBER_OF_COMMITS:
			// Ascending by commit count. The subtraction cannot overflow, since both operands are
			// list sizes.
			comparator = (one, two) -> one.getCommits().size() - two.getCommits().size();
			break;
		case ALPHABETICALLY:
			comparator = (one, two) -> two.getFullName().toLowerCase()
					.compareTo(one.getFullName().toLowerCase());
			break;
		case TIME:
		default:
			// Compares the timestamp of each author's last commit in list order. The lists are
			// never empty, so getLast always finds an element.
			comparator = (one, two) -> Long.compare(
					CollectionUtils.getLast(one.getCommits()).getTimestamp(),
					CollectionUtils.getLast(two.getCommits()).getTimestamp());
			break;
		}

		List<AuthorCommits> list = new ArrayList<>();

		filteredEntries.forEach((author, commits) -> {
			// Authors not resolved to a user keep the alias as full name, with a null username.
			User melnevoUser = userAliasLookup.resolveUserAndSanitize(author);
			if (melnevoUser != null) {
				list.add(new AuthorCommits(melnevoUser.getUsername(), melnevoUser.getFullName(), commits));
			} else {
				list.add(new AuthorCommits(null, author, commits));
			}
		});

		// Sorting happens after wrapping because the comparators read AuthorCommits fields.
		Collections.sort(list, comparator);

		return list;
	}
}

/*
 * Builds a commit chart for one path over a time range. It reads the repository log entries along
 * the branch history and keeps only those whose commits touch files under the path. It groups them
 * by each author's resolved full name, drops authors below a commit threshold and the "Melnevo
 * import" key, and orders the authors as requested. processQuery drives the steps, and each helper
 * consumes the previous helper's result. filterAuthors edits the map it receives and returns that
 * same map.
 */
package com.melnevo.service.dashboard.widgets;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.repository.RepositoryLogFileIndex;
import org.solmerio.engine.index.repository.RepositoryLogIndex;
import org.solmerio.engine.index.resource.metrics.architecture.ArchitectureMetricsUtils;
import org.solmerio.engine.index.shared.CommitAssociatedObjectBase;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ESortingOrder;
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
import org.solmerio.engine.service.user.UserAliasLookup;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.enums.EnumUtils;

@ASolmeRioService(id = CommitTrackingService.SERVICE_NAME, scope = ESolmeRioServiceScope.PROJECT, type = ESolmeRioServiceType.WEB_UI)
@ASolmeRioServiceDoc(description = "Collects all commits done by specific users")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "Map<String, List<RepositoryLogEntry>>", description = "Returns a map with all commiting users as keys and their commits as corresponding list")
@ASolmeRioServiceParameterDocs({
		@ASolmeRioServiceParameterDoc(name = "path", description = "the path which should be tracked", required = true),
		@ASolmeRioServiceParameterDoc(name = "commits", description = "the minimal number of commits, an author needs to be included. Defaults to 0.", required = false),
		@ASolmeRioServiceParameterDoc(name = "order", description = "the order, how the authors should be sorted. Defaults to sorting by Time. Accepts values of ESortingOrder.", required = false) })
public class CommitTrackingService extends TimeRangeResourceServiceBase {

	private static final String PATH_PARAMETER = "path";
	public static final String SERVICE_NAME = "commit-chart";

	@Override
	protected Object processQuery(HttpQuery query, String uniformPath, CommitDescriptor start, CommitDescriptor end,
			HistoryAccessOption historyAccessOption) throws ServiceException, StorageException {
		// A missing path is rejected here, before any index is opened.
		query.requireParameter(PATH_PARAMETER);
		String path = query.getStringParameter(PATH_PARAMETER);
		// With the default of 0, every author passes the threshold because no list size is below
		// zero.
		int numberOfCommits = query.getIntParameter("commits", 0);
		// The default is the name of TIME, which sortAuthors handles in its default branch.
		String sortingOrder = query.getStringParameter("order", ESortingOrder.TIME.name());

		// These derived paths, not the raw parameter, are what commits are matched against, read
		// at the requested history state.
		List<String> allPaths = ArchitectureMetricsUtils.getArchitectureFreeSourcePaths(path,
				getProjectStorageSystem(), historyAccessOption);

		List<RepositoryLogEntry> repositoryEntries = retrieveCommits(start, end);

		List<RepositoryLogEntry> repositoryEntriesInPaths = filterPaths(allPaths, repositoryEntries);

		Map<String, List<RepositoryLogEntry>> commitsByAuthors = mapCommitsToAuthors(repositoryEntriesInPaths);

		Map<String, List<RepositoryLogEntry>> filteredEntries = filterAuthors(numberOfCommits, commitsByAuthors);

		// Returning a serialized empty array here also keeps the min and max below from running on
		// an empty stream, where getAsLong would throw NoSuchElementException.
		if (filteredEntries.isEmpty()) {
			int[] emptyArray = {};
			return serializeObjectToHttp(emptyArray, query);
		}

		// The earliest and the latest of all kept entries.
		long firstCommitTimestamp = filteredEntries.values().stream().flatMap(List::stream)
				.mapToLong(RepositoryLogEntry::getTimestamp).min().getAsLong();
		long lastCommitTimestamp = filteredEntries.values().stream().flatMap(List::stream)
				.mapToLong(RepositoryLogEntry::getTimestamp).max().getAsLong();
		
		// filteredEntries is the same map object that mapCommitsToAuthors built, so reassigning
		// the variable just swaps in the sorted copy; the timestamps above do not depend on the
		// order.
		commitsByAuthors = sortAuthors(filteredEntries, sortingOrder);

		return new CommitData(firstCommitTimestamp, lastCommitTimestamp, commitsByAuthors);
	}

	/** Get all commits in the given timerange on the given branch. */
	private List<RepositoryLogEntry> retrieveCommits(CommitDescriptor start, CommitDescriptor end)
			throws StorageException, BadRequestException {
		// The index is looked up by name in the project, and the same pattern is used for the two
		// log indexes below.
		CommitDescriptorIndex commitIndex = openIndexInProject("commit-descriptors",
				CommitDescriptorIndex.class, null);

		Optional<CommitDescriptor> firstCommit = commitIndex.getFirstActualCommitBefore(end, start.getTimestamp());
		// An empty result means no usable commit exists for the range, reported to the client with
		// the branch and both timestamps.
		if (!firstCommit.isPresent()) {
			throw new BadRequestException(
					"Could not find any commit on branch " + end.getBranchName() + " in the timespan "
							+ start.getTimestamp() + " - " + end.getTimestamp());
		}

		// The history starts at the found commit and is bounded by the start timestamp; the log
		// index then turns these commits into log entries.
		List<CommitDescriptor> commitHistory = commitIndex.getCommitHistoryWithFirstParentCommits(firstCommit.get(),
				start.getTimestamp());

		RepositoryLogIndex logIndex = openIndexInProject("repository-log", RepositoryLogIndex.class, null);
		return logIndex.getEntries(commitHistory);
	}

	/** Filter all given repository logs by the given paths and get the matching commits. */
	private List<RepositoryLogEntry> filterPaths(List<String> paths,
			List<RepositoryLogEntry> unfilteredEntries) throws StorageException {
		// Commits are extracted once so the file index is queried in a single call instead of once
		// per entry.
		List<CommitDescriptor> unfilteredCommits = CollectionUtils.map(unfilteredEntries,
				CommitAssociatedObjectBase::getCommit);

		Set<CommitDescriptor> commitsInPaths = filterCommitsByPaths(paths, unfilteredCommits);

		// The lambda parameter is a log entry; filtering keeps the entries in the order they came
		// from the log index.
		return CollectionUtils.filter(unfilteredEntries, commit -> commitsInPaths.contains(commit.getCommit()));
	}

	/** Filters the commits to the logs affecting, to the specified paths */
	private Set<CommitDescriptor> filterCommitsByPaths(List<String> paths, List<CommitDescriptor> commits)
			throws StorageException {
		// The returned set holds only those of the given commits that have file entries under one
		// of the paths.
		RepositoryLogFileIndex logIndex = openIndexInProject("repository-log-file",
				RepositoryLogFileIndex.class, null);
		return logIndex.getCommitsWithEntriesAtPaths(commits, paths);
	}

	/** Maps authors to the commits which they have done */
	private Map<String, List<RepositoryLogEntry>> mapCommitsToAuthors(List<RepositoryLogEntry> repositoryEntries)
			throws StorageException {
		// LinkedHashMap keeps authors in order of first appearance, and each list keeps the log
		// index order; the TIME sort reads get(0) of each list as that author's first commit.
		LinkedHashMap<String, List<RepositoryLogEntry>> commitsByAuthors = new LinkedHashMap<>();

		UserAliasLookup userLookup = UserAliasLookup.createInstance(getGlobalStorageSystem());

		for (RepositoryLogEntry entry : repositoryEntries) {
			// Aliases that resolve to the same full name share one key, so their entries merge
			// into a single list.
			String firstAndLastName = userLookup.resolveAliasToFullName(entry.getAuthor());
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

	/**
	 * Filters the authors, so that only the ones with at least the threshold number of commits are going to be
	 * analyzed further
	 */
	private static Map<String, List<RepositoryLogEntry>> filterAuthors(int minimumCommits,
			Map<String, List<RepositoryLogEntry>> commitsByAuthors) {
		// The removal runs on the resolved name, before the threshold check.
		commitsByAuthors.remove("Melnevo import");

		for (Iterator<List<RepositoryLogEntry>> iterator = commitsByAuthors.values().iterator(); iterator.hasNext();) {
			List<RepositoryLogEntry> logEntries = iterator.next();
			// Example: with minimumCommits 3, an author with 2 entries is removed through the
			// values iterator, which also drops the map entry, while one with 3 stays.
			if (logEntries.size() < minimumCommits) {
				iterator.remove();
			}
		}
		return commitsByAuthors;
	}

	/** Sorts the authors with the given instruction */
	private static Map<String, List<RepositoryLogEntry>> sortAuthors(
			Map<String, List<RepositoryLogEntry>> commitsByAuthors, String sortingOrder) {
		// Case is ignored, so "alphabetically" selects ALPHABETICALLY.
		ESortingOrder order = EnumUtils.valueOfIgnoreCase(ESortingOrder.class, sortingOrder);
		Comparator<Map.Entry<String, List<RepositoryLogEntry>>> comparator;
		switch (order) {
		case NUMBER_OF_COMMITS:
			// Descending by count: sizes 5 and 2 give 2 - 5 = -3, so the author with 5 comes
			// first. Sizes are non-negative, so the subtraction cannot overflow.
			comparator = (author1, author2) -> author2.getValue().size() - author1.getValue().size();
			break;
		case ALPHABETICALLY:
			// Names are compared in lower case, so "alice" and "Bob" sort as a before b.
			comparator = (author1, author2) -> author1.getKey().toLowerCase()
					.compareTo(author2.getKey().toLowerCase());
			break;
		// Covers TIME and any other value; get(0) is safe because every list is created with one
		// entry and filterAuthors only removes whole lists.
		default:
			// earliest first commit
			comparator = (author1, author2) -> Long.compare(author1.getValue().get(0).getTimestamp(), author2.getValue().get(0).getTimestamp());
		}
		List<Map.Entry<String, List<RepositoryLogEntry>>> sortedList = CollectionUtils.sort(commitsByAuthors.entrySet(),
				comparator);

		// Rebuilding into a LinkedHashMap makes the returned map's iteration order follow the
		// comparator; the input map is left unsorted.
		commitsByAuthors = new LinkedHashMap<>();
		for (Map.Entry<String, List<RepositoryLogEntry>> entry : sortedList) {
			commitsByAuthors.put(entry.getKey(), entry.getValue());
		}
		return commitsByAuthors;
	}
}

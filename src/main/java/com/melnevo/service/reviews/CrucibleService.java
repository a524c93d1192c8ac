/*
 * Answers read-only GET queries about code reviews stored in project indexes, picking one mode
 * from the query parameters in a fixed order: paths, then reviewId, then showAllReviews, then
 * commits, and otherwise a boolean telling whether a Crucible connector is configured. Path and
 * commit queries turn file-and-revision keys from the filesInRevisions index into sets of review
 * IDs, then load those reviews from the reviews index through readActiveReviews, which drops
 * deleted ones. Review indexes are opened at the head of the branch named by the query's history
 * option, while the repository log indexes are opened with a null option.
 */
package com.melnevo.service.reviews;

import com.melnevo.index.reviews.crucible.FileInRevision;
import com.melnevo.index.reviews.crucible.FileInRevisionIndex;
import com.melnevo.index.reviews.crucible.ReviewIndex;
import com.melnevo.index.reviews.crucible.data.DetailedReviewData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.configuration.model.ECodeReviewTool;
import org.solmerio.engine.index.repository.RepositoryLogFileIndex;
import org.solmerio.engine.index.repository.RepositoryLogIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryLogFileEntry;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.EMimeType;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * A service for querying {@link ReviewIndex} data.
 */
@ASolmeRioService(id = "crucible", scope = ESolmeRioServiceScope.PROJECT)
@ASolmeRioServiceDoc(description = "Allows querying crucible reviews over melnevo."
		+ " All returned data is JSON encoded." + "This service can be used in a number of ways:" + "<ol>"
		+ "<li>determine whether a connector to a code review tool is configured for the project: "
		+ "call service without parameters. Returns true or false, JSON encoded.</li>"
		+ "<li>get reviews for a list of paths and (optionally) revisions: specify the paths parameter. "
		+ "Returns for each path a pair of lists. The first list contains IDs of reviews in progress, "
		+ "the second list IDs of completed reviews. Does not return Ids of dead/abandoned reviews.</li>"
		+ "<li>for each commit of a list of commit descriptors: get all non-dead/abandoned reviews containing a "
		+ "reference to that commit. Specify the commits parameter. Returns a list of sets of reviewIds "
		+ "in the same order as the parameter.</li>"
		+ "<li>get details of one review (even if it is dead/abandoned): "
		+ "specify the reviewId parameter. Returns a DetailedReviewData.</li>"
		+ "<li>retrieve the complete content of the review store: "
		+ "specify the showAllReviews parameter. Returns a PairList (reviewId, DetailedReviewData). "
		+ "Warning: Will take a long time on large stores.</li>" + "</ol>")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "reviews", description = "Returns the queried review or review ids.")
@ASolmeRioServiceParameterDocs({
		@ASolmeRioServiceParameterDoc(name = CrucibleService.SERVICE_PARAM_PATHS, methods = {
				EHttpMethod.GET }, description = "A JSON encoded list of pairs<path,revision>. (revision may be null)", required = false),
		@ASolmeRioServiceParameterDoc(name = CrucibleService.SERVICE_PARAM_COMMITS, methods = {
				EHttpMethod.GET }, description = "A list of commit descriptors.", required = false),
		@ASolmeRioServiceParameterDoc(name = CrucibleService.SERVICE_PARAM_SHOW_ALL_REVIEWS, methods = {
				EHttpMethod.GET }, description = "A boolean parameter", required = false),
		@ASolmeRioServiceParameterDoc(name = CrucibleService.SERVICE_PARAM_REVIEW_ID, methods = {
				EHttpMethod.GET }, description = "The crucible ID of a review.", required = false) })
public class CrucibleService extends SolmeRioServiceBase {

	/** Parameter name for the list of commit descriptors. */
	protected static final String SERVICE_PARAM_COMMITS = "commits";

	/** Parameter name for the ID of a single review. */
	protected static final String SERVICE_PARAM_REVIEW_ID = "reviewId";

	/** Parameter name for the JSON encoded list of paths and revisions. */
	protected static final String SERVICE_PARAM_PATHS = "paths";

	/** Parameter name for retrieving all reviews. */
	protected static final String SERVICE_PARAM_SHOW_ALL_REVIEWS = "showAllReviews";

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// The permission and method checks run before any parameter is read, so every mode below
		// needs read access and a GET request.
		getPermissions().checkRead();
		query.checkMethod(EHttpMethod.GET);
		// Only the branch name of this option is used below, and each review index is opened at
		// the head of that branch.
		HistoryAccessOption historyOption = determineHistoryOption(query);
		String jsonPathList = query.getStringParameter(SERVICE_PARAM_PATHS);
		// An empty paths string counts as absent and falls through to the other modes instead of
		// being parsed.
		if (jsonPathList != null && !jsonPathList.isEmpty()) {
			try {
				// A SolmeRioException raised while deserializing the paths JSON is turned into a
				// service error with status 400.
				return getReviewsForPathsWithRevisions(parsePathList(jsonPathList), historyOption, query);
			} catch (SolmeRioException e) {
				throw new ServiceException("could not deserialize paths parameter.", e, 400);
			}
		}

		String reviewId = query.getStringParameter(SERVICE_PARAM_REVIEW_ID);

		// This check comes after paths, so a query carrying both paths and reviewId is answered
		// from paths alone.
		if (!StringUtils.isEmpty(reviewId)) {
			return getDetailsForSingleReview(reviewId, historyOption);
		}

		// Only the presence of the parameter matters; its value is never read, so
		// showAllReviews=false still returns every review.
		if (query.getParameters().containsKey(SERVICE_PARAM_SHOW_ALL_REVIEWS)) {
			return getAllReviews(historyOption);
		}

		List<String> commitDescriptors = query.getStringListParameter(CrucibleService.SERVICE_PARAM_COMMITS);
		if (commitDescriptors != null) {
			List<CommitDescriptor> commits = parseCommits(commitDescriptors);
			// When no commit remains after parsing, the generic FAILURE result is returned instead
			// of an empty JSON list.
			if (commits.isEmpty()) {
				return FAILURE;
			}
			return getReviewsForCommits(commits, historyOption);
		}

		// Reached only when none of the mode parameters is present; the answer is a JSON boolean.
		return new HttpResult(EMimeType.JSON, JsonUtils.serializeToJSON(isCodeReviewConnectorEnabledForProject()));
	}

	// Returns every entry of the reviews index with no deleted filter, so dead or abandoned
	// reviews are included, and the cost grows with the size of the store.
	private HttpResult getAllReviews(HistoryAccessOption historyAccessOption) throws StorageException {
		String branchName = historyAccessOption.getBranchName();
		ReviewIndex reviewIndex = openIndexInProject("reviews", ReviewIndex.class,
				HistoryAccessOption.readHead(branchName));
		return new HttpResult(EMimeType.JSON, JsonUtils.serializeToJSON(reviewIndex.getAllEntries()));
	}

	private boolean isCodeReviewConnectorEnabledForProject() throws StorageException {
		// The project configuration is read from the _meta index, which is opened with a null
		// history option.
		MetaIndex projectMetaIndex = getProjectStorageSystem().openIndex("_meta", MetaIndex.class, null);
		ProjectConfiguration projectConfiguration = projectMetaIndex.getValue(ProjectConfiguration.class);
		// Compares each connector's type string with the readable name of CRUCIBLE; a single match
		// is enough to return true, and no connectors gives false.
		return projectConfiguration.getConnectors().stream()
				.anyMatch(connector -> connector.getType().equals(ECodeReviewTool.CRUCIBLE.getReadableName()));
	}

	/**
	 * Takes a JSON encoded list of lists of paths. Each sublist may contain only a path,
	 * which means "all revisions of that path" or a path and a revisionId.
	 */
	private static List<Pair<String, String>> parsePathList(String jsonPathList) throws SolmeRioException, ServiceException {
		// The JSON must decode to a list whose elements are themselves lists; any element that is
		// not a list rejects the whole request.
		List<?> deserializedPathList = JsonUtils.deserializeFromJSON(jsonPathList, List.class);
		List<Pair<String, String>> pathList = new ArrayList<>(deserializedPathList.size());
		for (Object innerListObj : deserializedPathList) {
			if (!(innerListObj instanceof List)) {
				throw new BadRequestException("could not deserialize paths parameter.");
			}
			List<?> innerList = (List<?>) innerListObj;
			// A one-element inner list yields a null revision, meaning all revisions; for example
			// [["a/B.java"],["c/D.java","r7"]] gives (a/B.java, null) and (c/D.java, "r7"), while
			// inner lists of size 0 or more than 2 are skipped without error.
			if (innerList.size() == 1) {
				pathList.add(new Pair<>(innerList.get(0).toString(), null));
			} else if (innerList.size() == 2) {
				Object revision = innerList.get(1);
				// Path and revision are converted with toString, so non-string JSON values are
				// accepted, and a JSON null revision stays null.
				pathList.add(new Pair<>(innerList.get(0).toString(), revision == null ? null : revision.toString()));
			}
		}
		return pathList;
	}

	/**
	 * "Transposes" the FileInRevisionIndex. For each commit returns the reviewIds that are active and contain a reference to the given commit.
	 */
	private HttpResult getReviewsForCommits(List<CommitDescriptor> commits, HistoryAccessOption historyOption) throws StorageException {
		// The repository log indexes take a null history option, unlike the review index below,
		// which is read at the branch head.
		RepositoryLogFileIndex logFileIndex = openIndexInProject("repository-log-file", RepositoryLogFileIndex.class, null);
		FileInRevisionIndex crucibleFileRevisionIndex = openIndexInProject("filesInRevisions", FileInRevisionIndex.class,
				HistoryAccessOption.readHead(historyOption.getBranchName()));
		RepositoryLogIndex repositoryLogIndex = openIndexInProject("repository-log", RepositoryLogIndex.class, null);
		List<Set<String>> filteredReviewIds = new ArrayList<>(commits.size());
		for (CommitDescriptor commit : commits) {
			// Lists the files the commit touched; each becomes one lookup key in the
			// filesInRevisions index.
			List<RepositoryLogFileEntry> fileEntries = logFileIndex.getEntriesByCommit(commit);
			// The commit's revision ID is looked up once and shared by all of its files when
			// building keys.
			String revisionId = repositoryLogIndex.getEntry(commit).getRevision();
			// Each key combines a file's uniform path with the commit's revision, the same form
			// used for the prefix lookup in the paths mode.
			List<String> pathRevisionKeys = CollectionUtils.map(fileEntries,
					e -> FileInRevision.getKey(e.getUniformPath(), revisionId));
			HashSet<String> reviewIds = CollectionUtils
					.unionSetAll(CollectionUtils.filterNullEntries(crucibleFileRevisionIndex.getValues(pathRevisionKeys)));
			List<DetailedReviewData> activeReviews = readActiveReviews(historyOption.getBranchName(), reviewIds);
			// One set is added per commit, in the order of the input list; a commit without active
			// reviews still gets an empty set, so positions line up with the request.
			filteredReviewIds.add(activeReviews.stream().map(review -> review.getId()).collect(Collectors.toSet()));
		}
		return new HttpResult(EMimeType.JSON, JsonUtils.serializeToJSON(filteredReviewIds));
	}

	private HttpResult getDetailsForSingleReview(String reviewId, HistoryAccessOption historyOption)
			throws StorageException, ServiceException {
		ReviewIndex crucibleReviewIndex = openIndexInProject("reviews", ReviewIndex.class,
				HistoryAccessOption.readHead(historyOption.getBranchName()));
		// No deleted filter is applied here, so details of dead or abandoned reviews are still
		// returned.
		DetailedReviewData review = crucibleReviewIndex.getValue(reviewId);
		if (review == null) {
			// An unknown review ID is reported with status 400.
			throw new ServiceException("Did not find review \"" + reviewId + "\".", 400);
		}
		return new HttpResult(EMimeType.JSON, JsonUtils.serializeJava8ObjectToJSON(review));
	}

	/** Returns the completed and active review ids for each of the given paths and revisions. */
	private HttpResult getReviewsForPathsWithRevisions(List<Pair<String, String>> fileList,
			HistoryAccessOption historyAccessOption, HttpQuery query) throws StorageException {
		ReviewInfo reviewInfoResult = new ReviewInfo();
		String branchName = historyAccessOption.getBranchName();
		FileInRevisionIndex crucibleFileRevisionIndex = openIndexInProject("filesInRevisions",
				FileInRevisionIndex.class, HistoryAccessOption.readHead(branchName));
		for (Pair<String, String> fileAndRevision : fileList) {
			String fileName = fileAndRevision.getFirst();
			String revision = fileAndRevision.getSecond();
			// A missing revision becomes the empty string so that the prefix lookup below covers
			// every revision stored for that path.
			if (revision == null) {
				revision = "";
			}
			PairList<String, HashSet<String>> fileRevsToReviewIds = crucibleFileRevisionIndex
					.getEntriesStartingWith(FileInRevision.getKey(fileName, revision));
			// The review ID sets of all matching keys are merged into one set per requested path.
			HashSet<String> reviewIds = CollectionUtils.unionSetAll(fileRevsToReviewIds.extractSecondList());

			for (DetailedReviewData review : readActiveReviews(branchName, reviewIds)) {
				// Each active review is sorted by its completed flag: completed ones go to
				// completedReviews and all others to openReviews.
				if (review.isCompleted()) {
					reviewInfoResult.completedReviews.add(review.getId());
				} else {
					reviewInfoResult.openReviews.add(review.getId());
				}
			}
		}

		return serializeObjectToHttp(reviewInfoResult, query);
	}

	private List<DetailedReviewData> readActiveReviews(String branchName, Collection<String> reviewIds)
			throws StorageException {
		// The index is opened on every call, so the commits mode opens it once per commit.
		ReviewIndex crucibleReviewIndex = openIndexInProject("reviews", ReviewIndex.class,
				HistoryAccessOption.readHead(branchName));
		// The ID collection is copied into a list for the batch lookup on the index.
		List<DetailedReviewData> detailedReviews = crucibleReviewIndex.getValues(new ArrayList<>(reviewIds));
		// Reviews marked deleted are removed here, which is how both the paths and the commits
		// modes leave out dead or abandoned reviews.
		List<DetailedReviewData> activeReviews = CollectionUtils.filter(detailedReviews, review -> !review.isDeleted());
		return activeReviews;
	}

	/** A wrapper class for return values. */
	private static final class ReviewInfo {

		/** List of ids of reviews that are neither dead/abandoned nor completed. */
		protected final List<String> openReviews = new ArrayList<>();

		/** List of ids of completed/closed reviews. */
		protected final List<String> completedReviews = new ArrayList<>();
	}

}

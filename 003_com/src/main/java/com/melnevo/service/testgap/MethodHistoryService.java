/*
 * Serves the history of a single method, given by a file path and character offsets, as a list of
 * change and test-execution entries. process reads the end timestamp and region and hands them to
 * createMethodHistoryEntries. That method follows the predecessor keys of method infos backwards
 * through time. For each method version it collects test executions from the test-info index and,
 * where getElementHistoryEntry reports a change, one entry built from the repository log. Each
 * index is read on the default branch at the timestamp the current step needs. Only the test
 * partitions come from the head.
 */
package com.melnevo.service.testgap;

import com.melnevo.index.testgap.AssociatedMethodTimestamp;
import com.melnevo.index.testgap.MethodInfo;
import com.melnevo.index.testgap.MethodInfoIndex;
import com.melnevo.index.testgap.TestInfoIndex;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.repository.RepositoryLogIndex;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.EMethodChangeType;
import org.solmerio.engine.index.shared.ERepositoryChangeType;
import org.solmerio.engine.index.shared.ElementHistoryEntry;
import org.solmerio.engine.index.shared.MethodHistoryEntry;
import org.solmerio.engine.index.shared.RepositoryLogEntry;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.error.ServiceNotFoundException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.region.LineBasedRegion;
import org.solmerio.lib.commons.region.OffsetBasedRegion;
import org.solmerio.lib.commons.string.LineOffsetConverter;
import org.solmerio.lib.commons.string.LineOffsetUtils;

/**
 * Returns the method history entries.
 */
@ASolmeRioService(id = MethodHistoryService.SERVICE_NAME, scope = ESolmeRioServiceScope.PROJECT, type = ESolmeRioServiceType.WEB_UI)
@ASolmeRioServiceDoc(description = "Returns the method history entries including changes and points in time where method has been tested.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "List<MethodHistoryEntry>", description = "The "
		+ "value after the slash is interpreted as a uniform path and all entries affecting this"
		+ " uniform path are returned. In addition a character-based start and end offset of the"
		+ " method has to be specified.")
@ASolmeRioServiceParameterDoc(name = "t", description = "This parameter can be used to pass a timestamp giving the time "
		+ "(in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed "
		+ "by the name of the branch, followed by a colon.")
public class MethodHistoryService extends SolmeRioServiceBase {

	/** Name by which this service can be accessed in the service. */
	public static final String SERVICE_NAME = "method-history";

	@Override
	public HttpResult process(HttpQuery query) throws ServiceException {
		// The whole target after the service name is taken as the uniform path, with no further
		// parsing.
		String target = query.getTarget();

		long endTimestamp = determineEndTimestamp(query);

		String uniformPath = target;

		// Missing offsets default to 0, so a request without them asks for the empty region at the
		// start of the file.
		OffsetBasedRegion region = new OffsetBasedRegion(query.getIntParameter("startOffset", 0), query.getIntParameter(
				"endOffset", 0));

		try {
			// Entries come out newest first. For each method version, its test executions precede
			// its change entry.
			List<MethodHistoryEntry> entries = createMethodHistoryEntries(uniformPath, region, endTimestamp);
			return serializeObjectToHttp(entries, query);
		} catch (SolmeRioException e) {
			throw new InternalServiceException(e.getMessage(), e);
		}
	}

	private List<MethodHistoryEntry> createMethodHistoryEntries(String uniformPath, OffsetBasedRegion region,
																long timestamp) throws AssertionError, SolmeRioException {
		List<MethodHistoryEntry> entries = new ArrayList<>();

		RepositoryLogIndex index = openIndexInProject("repository-log", RepositoryLogIndex.class, null);

		MethodInfo methodInfo = getMethodInfoForTimestamp(uniformPath, region, timestamp);

		// The loop walks the predecessor chain back through time. It stops after the first method
		// info that has no predecessor key, or when a predecessor cannot be found.
		while (methodInfo != null) {
			// The predecessor is looked up before this version's entries are built, because
			// getElementHistoryEntry needs it to decide between add, move and edit.
			String predecessorKey = methodInfo.getPredecessorKey();
			MethodInfo predecessorMethodInfo = null;
			if (predecessorKey != null) {
				predecessorMethodInfo = getMethodInfoForTimestamp(
					MethodInfoIndex.getUniformPath(predecessorKey), MethodInfoIndex.getRegion(predecessorKey),
					methodInfo.getPredecessorCommit().getTimestamp());
			}

			String methodName = methodInfo.getMethodName();

			// Tests are collected in the window from the commit that last updated this method info
			// up to the current timestamp. On the first pass that upper bound is the requested
			// end, or Long.MAX_VALUE when none was given.
			entries.addAll(getMethodTestInfo(index, methodInfo.getLastInfoUpdateCommit().getTimestamp(), timestamp,
					MethodInfoIndex.makeKeyFromPathAndRegion(uniformPath, region), methodName));

			EMethodChangeType methodChangeType = getMethodChangeType(methodInfo);

			// A null result means this version neither appeared, moved nor changed at its update
			// commit, so only its test entries are kept.
			ElementHistoryEntry elementHistory = getElementHistoryEntry(uniformPath, predecessorMethodInfo, methodInfo);

			if (elementHistory != null) {

				RepositoryLogEntry entry = index.getEntry(new CommitDescriptor(methodInfo.getLastInfoUpdateCommit()
						.getBranchName(), methodInfo.getLastInfoUpdateCommit().getTimestamp()));
				// The start line is computed from the file content at the update commit, because
				// the offsets in region belong to that version of the file.
				int startLine = getLineBasedRegion(uniformPath, region,
						methodInfo.getLastInfoUpdateCommit().getTimestamp()).getStart();

				entries.add(new MethodHistoryEntry(uniformPath, region, startLine, methodName, entry,
						methodChangeType, elementHistory));
			}

			// A method info without a predecessor key is the method's first version, so the walk
			// ends here.
			if (predecessorKey == null) {
				break;
			}
			// Path, region and timestamp move to the predecessor together, so the next pass reads
			// the older version with the key and time it had at the predecessor commit. If the
			// predecessor lookup returned null, methodInfo becomes null and the loop stops.
			timestamp = methodInfo.getPredecessorCommit().getTimestamp();
			uniformPath = MethodInfoIndex.getUniformPath(predecessorKey);
			region = MethodInfoIndex.getRegion(predecessorKey);
			methodInfo = predecessorMethodInfo;
		}
		return entries;
	}

	private static EMethodChangeType getMethodChangeType(MethodInfo methodInfo) {
		if (methodInfo.getPredecessorKey() == null) {
			return EMethodChangeType.ADDED;
		}

		// Equal timestamps mean the commit that produced this info also changed the method body;
		// for example, lastChanged 500 and update commit 500 give MODIFIED, while lastChanged 400
		// gives UNCHANGED.
		if (methodInfo.getLastChangedTimestamp() == methodInfo.getLastInfoUpdateCommit().getTimestamp()) {
			return EMethodChangeType.MODIFIED;
		} else {
			return EMethodChangeType.UNCHANGED;
		}
	}

	private static ElementHistoryEntry getElementHistoryEntry(String uniformPath, MethodInfo predecessorMethodInfo,
															  MethodInfo methodInfo) throws SolmeRioException {
		ERepositoryChangeType changeType;

		// A missing predecessor info counts as an addition, even when a predecessor key was
		// present but could not be resolved.
		if (predecessorMethodInfo == null) {
			changeType = ERepositoryChangeType.ADD;
		} else {
			String predecessorKey = methodInfo.getPredecessorKey();
			String predecessorUniformPath = MethodInfoIndex.getUniformPath(predecessorKey);

			// A different predecessor path means the method moved between files, so an entry
			// naming the old path and both commits is returned instead of a change type.
			if (!predecessorUniformPath.equals(uniformPath)) {
				return new ElementHistoryEntry(MethodInfoIndex.getUniformPath(methodInfo.getPredecessorKey()),
						methodInfo.getPredecessorCommit(), methodInfo.getLastInfoUpdateCommit());
			}

			// Within the same file, a body change at this commit or a renamed method counts as an
			// edit; otherwise no entry is produced.
			if (methodInfo.getLastChangedTimestamp() == methodInfo.getLastInfoUpdateCommit().getTimestamp()
					|| !predecessorMethodInfo.getMethodName().equals(methodInfo.getMethodName())) {
				changeType = ERepositoryChangeType.EDIT;
			} else {
				return null;
			}
		}
		return new ElementHistoryEntry(changeType, methodInfo.getLastInfoUpdateCommit());
	}

	private MethodInfo getMethodInfoForTimestamp(String uniformPath, OffsetBasedRegion region, long timestamp)
			throws StorageException {
		// Method infos are always read on the default branch, regardless of any branch the caller
		// may have in mind.
		MethodInfoIndex methodElementHistoryStore = openIndexInProject("tga-method-info", MethodInfoIndex.class,
				HistoryAccessOption.readTimestamp(getDefaultBranchName(), timestamp));
		// May return null when no method is indexed for this path and region at that time; the
		// caller's loop treats that as the end of the history.
		return methodElementHistoryStore.getMethodInfo(uniformPath, region);
	}

	private Collection<? extends MethodHistoryEntry> getMethodTestInfo(RepositoryLogIndex index, long startTimestamp,
																	   long endTimestamp, String key, String methodName) throws SolmeRioException {

		// Partitions are taken from the head, so partitions that exist only in later data are
		// still queried at the older timestamp.
		List<String> partitions = getAllPartitions();

		List<MethodHistoryEntry> entries = new ArrayList<>();

		TestInfoIndex testInfoIndex = openIndexInProject("tga-test-info", TestInfoIndex.class,
				HistoryAccessOption.readTimestamp(getDefaultBranchName(), endTimestamp));
		List<AssociatedMethodTimestamp> testInfos = testInfoIndex.getTestInfosForPartitionsAndExactPath(partitions,
				MethodInfoIndex.getUniformPath(key));
		OffsetBasedRegion region = MethodInfoIndex.getRegion(key);
		// Overlap rather than containment is used, and the lower bound is inclusive: with
		// startTimestamp 100, a run at 100 is kept and one at 99 is dropped.
		List<AssociatedMethodTimestamp> executedMethods = testInfos.stream().filter(
				info -> info.getAssociatedRegion().overlaps(region) && info.getTimestamp() >= startTimestamp)
				.collect(Collectors.toList());

		for (AssociatedMethodTimestamp executedMethod : executedMethods) {

			// Create artificial history entry for the test execution
			ElementHistoryEntry elementHistory = new ElementHistoryEntry(ERepositoryChangeType.EDIT,
					new CommitDescriptor(getDefaultBranchName(), executedMethod.getTimestamp()));

			RepositoryLogEntry entry = index.getEntry(new CommitDescriptor(getDefaultBranchName(),
					executedMethod.getTimestamp()));

			entries.add(new MethodHistoryEntry(executedMethod.getUniformPath(), region, 0, methodName, entry,
					EMethodChangeType.TESTED, elementHistory));
		}
		return entries;
	}

	/** Computes and return all partitions used by tests. */
	protected List<String> getAllPartitions() throws StorageException {
		TestInfoIndex index = openIndexInProject("tga-test-info", TestInfoIndex.class,
				HistoryAccessOption.readHead(getDefaultBranchName()));
		// The partitions are copied into a new modifiable list.
		return new ArrayList<>(index.getPartitions());
	}

	/** Returns the {@link LineBasedRegion} for a given offset and a given timestamp. */
	private LineBasedRegion getLineBasedRegion(String uniformPath, OffsetBasedRegion region, long timestamp)
			throws StorageException {
		// Line numbers come from the file text at the given time, because the same offsets map to
		// different lines in other versions.
		TokenElementIndex tokenElementStore = openIndexInProject("content", TokenElementIndex.class,
				HistoryAccessOption.readTimestamp(getDefaultBranchName(), timestamp));
		TokenElementInfo tokenElement = tokenElementStore.getValue(uniformPath);
		LineOffsetConverter lineOffsetConverter = new LineOffsetConverter(tokenElement.getText());
		return LineOffsetUtils.convertToLineRegion(region, lineOffsetConverter);
	}

	/**
	 * Extracts the timestamp from the request, incremented by one, or throws an exception if it cannot be parsed.
	 * Returns {@link Long#MAX_VALUE} if no timestamp is given.
	 */
	private static long determineEndTimestamp(HttpQuery query) throws ServiceNotFoundException {
		Map<String, String[]> parameters = query.getParameters();
		if (!parameters.containsKey("t")) {
			// no timestamp specified: continue at head revision
			return Long.MAX_VALUE;
		}

		// Only the first value of a repeated "t" parameter is used.
		String timestampString = parameters.get("t")[0];

		// The given timestamp is incremented by one below to make it inclusive.
		long end;
		try {
			end = Long.parseLong(timestampString);
			// Zero and negative values are rejected. This exception is not a
			// NumberFormatException, so it passes out of the try unchanged.
			if (end <= 0) {
				throw new ServiceNotFoundException("Timestamp must be positive!");
			}
		} catch (NumberFormatException e) {
			throw new ServiceNotFoundException("Invalid timestamp: " + timestampString);
		}
		// For example, t=1000 yields 1001.
		return end + 1;
	}
}

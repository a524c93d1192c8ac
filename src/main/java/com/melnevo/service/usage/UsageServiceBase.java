/*
 * Computes, for each method under a path prefix, how many executions were recorded between a
 * baseline and an end commit. Usage counts are read from MethodUsageCountIndex at both commits,
 * while the methods themselves come from MethodInfoIndex at the end commit only. Each method's
 * executions value is the end count minus the baseline count, floored at zero. Subclasses call
 * createRelevantUsageInfos to get the list.
 */
package com.melnevo.service.usage;

import com.melnevo.index.testgap.AssociatedMethodInfo;
import com.melnevo.index.testgap.MethodInfoIndex;
import com.melnevo.index.testgap.abap.UsageInfo;
import com.melnevo.index.usage.MethodUsageCountIndex;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.resource.metrics.architecture.ArchitectureMetricsUtils;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.base.AnalysisAwareQueryBasedCachingService;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;

/** Abstract base class for the aggregated usage services. */
@ASolmeRioServiceParameterDocs({
		@ASolmeRioServiceParameterDoc(name = "baseline", description = "The baseline timestamp (inclusive)."),
		@ASolmeRioServiceParameterDoc(name = "end", description = "The end timestamp (inclusive)."), })
public abstract class UsageServiceBase extends AnalysisAwareQueryBasedCachingService {

	/**
	 * Returns usage infos based on the provided baseline and end commits
	 */
	protected List<UsageInfo> createRelevantUsageInfos(String uniformPath, CommitDescriptor baseline,
			CommitDescriptor end) throws StorageException, ServiceException {
		// Architecture artifact paths are rejected before any index is opened.
		if (ArchitectureMetricsUtils.isArchitectureArtifactPath(uniformPath)) {
			throw new InternalServiceException("architecture paths are not supported yet.");
		}

		List<UsageInfo> usageInfos = new ArrayList<>();

		// Both maps are keyed by method id and limited to entries whose keys start with the given
		// path.
		Map<String, Long> startCounts = getUsageCounts(uniformPath, baseline);
		Map<String, Long> endCounts = getUsageCounts(uniformPath, end);

		// Methods are listed from the end commit only, so a method that no longer exists at end is
		// not reported even if the baseline has counts for it.
		MethodInfoIndex infoIndex = openProjectIndex(MethodInfoIndex.class,
				HistoryAccessOption.readTimestamp(end.getBranchName(), end.getTimestamp()));

		List<AssociatedMethodInfo> methodInfos = infoIndex.getMethodInfosForPathPrefix(uniformPath);
		for (AssociatedMethodInfo methodInfo : methodInfos) {
			String methodId = methodInfo.getKey();

			// A missing count is treated as 0, and negative differences are clamped. End 7 and
			// baseline 2 give 5, end 3 and baseline 5 give 0, and a method with no counts is still
			// listed with 0.
			long endCount = endCounts.getOrDefault(methodId, 0L);
			long startCount = startCounts.getOrDefault(methodId, 0L);
			long executions = Math.max(endCount - startCount, 0);

			usageInfos
					.add(new UsageInfo(methodInfo.getUniformPath(), methodInfo.getAssociatedRegion(), executions,
							methodInfo));
		}
		return usageInfos;

	}

	private Map<String, Long> getUsageCounts(String uniformPath, CommitDescriptor commit) throws StorageException {
		// Reads the count index as it stood at the commit's branch and timestamp.
		MethodUsageCountIndex countIndex = openProjectIndex(MethodUsageCountIndex.class,
				HistoryAccessOption.readTimestamp(commit.getBranchName(), commit.getTimestamp()));
		return countIndex.getEntriesStartingWith(uniformPath).toMap();
	}

}

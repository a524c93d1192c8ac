/*
 * Serves a usage treemap for the methods under the query target. Each method's executions are
 * taken as the difference between usage counts read at the end commit and at the baseline commit.
 * process resolves both commits through the commit-descriptor index. createRelevantUsageInfos
 * pairs the counts with the method infos listed at the end commit, and createTreeMap arranges them
 * under path nodes with one leaf per method. After layout, the result goes out with the highest
 * execution count and the fraction of methods that were not executed.
 */
package com.melnevo.service.metrics.treemap;

import com.melnevo.index.testgap.AssociatedMethodInfo;
import com.melnevo.index.testgap.MethodInfoIndex;
import com.melnevo.index.testgap.abap.UsageInfo;
import com.melnevo.index.usage.MethodUsageCountIndex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.resource.metrics.architecture.ArchitectureMetricsUtils;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.base.AnalysisAwareQueryBasedCachingService;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.resource.TimeIntervalBasedServiceUtils;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.EMimeType;
import org.solmerio.lib.commons.factory.IFactory;
import org.solmerio.lib.commons.treemap.MixedTreeMapAlgorithm;

@ASolmeRioService(id = UsageTreeMapService.SERVICE_NAME, scope = ESolmeRioServiceScope.PROJECT, type = ESolmeRioServiceType.WEB_UI)
@ASolmeRioServiceDoc(description = """
		Service that returns a usage treemap. For each method under the selected uniform path, the treemap \
		shows how often the method was executed in the specified time frame. \
		The query target must be a uniform path or empty.""")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "UsageTreeMapWrapper", description = "Returns a usage treemap.")
@ASolmeRioServiceParameterDocs({
		@ASolmeRioServiceParameterDoc(name = "baseline", description = "The baseline timestamp (inclusive)."),
		@ASolmeRioServiceParameterDoc(name = "end", description = "The end timestamp (inclusive)."),
		@ASolmeRioServiceParameterDoc(name = "width", description = "The width for the treemap to layout."),
		@ASolmeRioServiceParameterDoc(name = "height", description = "The height for the treemap to layout.") })
public class UsageTreeMapService extends AnalysisAwareQueryBasedCachingService {

	/** Service name / ID. */
	public static final String SERVICE_NAME = "usage-treemap";

	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// The factory opens the commit-descriptor index only when called, with no history option,
		// and is shared by both commit lookups.
		IFactory<CommitDescriptorIndex, StorageException> factory = () -> openIndexInProject(
				"commit-descriptors",
				CommitDescriptorIndex.class, null);
		CommitDescriptor baselineCommit = TimeIntervalBasedServiceUtils.getBaselineCommit(query, factory);
		CommitDescriptor endCommit = TimeIntervalBasedServiceUtils.getEndCommit(query, factory);

		String pathPrefix = query.getTarget();

		List<UsageInfo> usageInfos = createRelevantUsageInfos(pathPrefix, baselineCommit, endCommit);

		MethodBasedTreeMapNode treemap = createTreeMap(usageInfos);
		new MixedTreeMapAlgorithm().layout(treemap, TreeMapServiceBase.getDimension(query));

		// Highest execution count among the listed methods, or 0 when there are none.
		long maximumCount = usageInfos.stream().mapToLong(UsageInfo::getExecutionCount).max().orElse(0);

		return serializeWrapperToHttp(new UsageTreeMapWrapper(treemap, maximumCount, getUnusedPercentage(usageInfos)), query);
	}

	private static double getUnusedPercentage(List<UsageInfo> usageInfos) {
		// An empty list counts as fully unused (1.0), which also avoids dividing by zero below.
		if (usageInfos.isEmpty()) {
			return 1.0;
		}
		// A fraction between 0 and 1, not a percentage: 3 unexecuted methods out of 10 give 0.3.
		return (double) usageInfos.stream().filter(info -> info.getExecutionCount() == 0).count() / usageInfos.size();
	}

	private HttpResult serializeWrapperToHttp(UsageTreeMapWrapper wrapper, HttpQuery query) {
		if (query.isJSONQuery()) {
			return new HttpResult(EMimeType.JSON, wrapper.serializeToJson());
		}
		return serializeObjectToHttp(wrapper, query);
	}

	private List<UsageInfo> createRelevantUsageInfos(String uniformPath, CommitDescriptor baseline, CommitDescriptor end)
			throws StorageException, ServiceException {
		// Architecture artifact paths are rejected before any index is opened.
		if (ArchitectureMetricsUtils.isArchitectureArtifactPath(uniformPath)) {
			throw new InternalServiceException("architecture paths are not supported yet.");
		}
		List<UsageInfo> usageInfos = new ArrayList<>();
		// The same prefix is read at two points in history, and the executions come from the
		// difference of the two maps.
		Map<String, Long> startCounts = getCounts(uniformPath, baseline);
		Map<String, Long> endCounts = getCounts(uniformPath, end);

		// Method infos come only from the end commit, so a method present at the baseline but gone
		// at the end gets no leaf.
		MethodInfoIndex infoIndex = openIndexInProject("tga-method-info", MethodInfoIndex.class,
				HistoryAccessOption.readTimestamp(end.getBranchName(), end.getTimestamp()));

		List<AssociatedMethodInfo> methodInfos = infoIndex.getMethodInfosForPathPrefix(uniformPath);
		for (AssociatedMethodInfo methodInfo : methodInfos) {
			String methodId = methodInfo.getKey();
			// Methods with no count entry at a commit count as 0 there.
			long endCount = endCounts.getOrDefault(methodId, 0L);
			long startCount = startCounts.getOrDefault(methodId, 0L);
			// Example: end 15 and start 10 give 5; a method missing at the baseline gives 15; end
			// 3 and start 7 would be negative and is clamped to 0.
			long executions = Math.max(endCount - startCount, 0L);
			usageInfos.add(new UsageInfo(methodInfo.getUniformPath(), methodInfo.getAssociatedRegion(),
					executions, methodInfo));
		}
		return usageInfos;
	}

	// Returns the index entries whose keys start with the path, keyed so they can be matched
	// against AssociatedMethodInfo.getKey.
	private Map<String, Long> getCounts(String uniformPath, CommitDescriptor commit) throws StorageException {
		MethodUsageCountIndex countIndex = openIndexInProject("method-usage-count",
				MethodUsageCountIndex.class, HistoryAccessOption.readTimestamp(commit.getBranchName(), commit.getTimestamp()));
		return countIndex.getEntriesStartingWith(uniformPath).toMap();
	}

	/**
	 * Creates a {@link MethodBasedTreeMapNode}.
	 */
	private static MethodBasedTreeMapNode createTreeMap(List<UsageInfo> usageInfos) {
		MethodBasedTreeMapNode rootNode = buildTreeMapNodes(usageInfos);
		rootNode.recalculateAreaAggregates();
		return rootNode;
	}

	private static MethodBasedTreeMapNode buildTreeMapNodes(List<UsageInfo> usageInfos) {
		// Sorts the list in place; process later reads the same list for the maximum and the
		// unused fraction, and neither depends on order.
		Collections.sort(usageInfos);
		MethodBasedTreeMapNode root = new MethodBasedTreeMapNode();
		for (UsageInfo entry : usageInfos) {
			MethodBasedTreeMapNode fileNode = MethodBasedTreeMapNode.findOrCreateNode(root, entry.getUniformPath());
			// Each usage info becomes one leaf under the node for its uniform path.
			MethodBasedTreeMapNode methodNode = MethodBasedTreeMapNode.createMethodNode(entry);
			fileNode.addChild(methodNode);
		}
		return root;
	}

}

/*
 * Serves a Test Gap treemap for the query's path. Parameters are read through the base class, and
 * Test Gap entries are built as of the end commit. The entries become a tree of path nodes with
 * one leaf per method, and the tree is laid out to the requested size. processTestGapQuery drives
 * the flow: createTreeMap builds the nodes, recomputes the summed areas and may shrink the "BW
 * Objects" subtree. The state counter is filled while leaves are created, so it must be complete
 * before calculateRatio reads it and before it goes into the wrapper.
 */
package com.melnevo.service.metrics.treemap;

import com.melnevo.index.testgap.ETestGapState;
import com.melnevo.index.testgap.ExecutedMethodIndex;
import com.melnevo.index.testgap.TestGapInfo;
import com.melnevo.service.testgap.TestGapServiceBase;

import java.util.Collections;
import java.util.List;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.EMimeType;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.treemap.ITreeMapNode;
import org.solmerio.lib.commons.treemap.MixedTreeMapAlgorithm;
import org.solmerio.lib.commons.visitor.VisitorUtils;

@ASolmeRioService(id = TestGapTreeMapService.SERVICE_NAME, scope = ESolmeRioServiceScope.PROJECT, type = ESolmeRioServiceType.WEB_UI)
@ASolmeRioServiceDoc(description = """
		Service that returns a Test Gap treemap or an error string if one of the referenced \
		projects is not accessible for the requester. For each method in the project, the treemap shows \
		whether it was tested after its last change within the reference time frame. If the \
		execution only mode is activated, the treemap indicates whether a method got tested \
		within the specified time range at all. The query target must be a uniform path \
		or empty. Only the methods under that path will be considered.""")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "(TestGapTreeMapWrapper|String)", description = "Returns a Test Gap treemap " +
		"or an error message in case of permission problems.")
@ASolmeRioServiceParameterDocs({
		@ASolmeRioServiceParameterDoc(name = "width", description = "The width for the treemap to layout."),
		@ASolmeRioServiceParameterDoc(name = "height", description = "The height for the treemap to layout.") })
public class TestGapTreeMapService extends TestGapServiceBase {

	/** Service name / ID. */
	public static final String SERVICE_NAME = "tga-treemap";

	@Override
	public HttpResult processTestGapQuery(HttpQuery query) throws ServiceException, StorageException {

		String pathPrefix = getPathPrefix(query);
		boolean executionOnly = isExecutionOnlyQuery(query);

		// Only the baseline's timestamp is needed, while the end commit is kept whole because both
		// its branch and its timestamp select the history state read below.
		long baselineTimestamp = getBaselineCommit(query).getTimestamp();
		CommitDescriptor endCommit = getEndCommit(query);

		List<String> partitions = getPartitions(query);

		List<ExecutedMethodIndex> crossAnnotationIndexes = getCrossAnnotationIndexes(query);

		// Entries are read from history at the end commit's branch and timestamp, so methods added
		// later are not part of the treemap.
		HistoryAccessOption accessOption = HistoryAccessOption.readTimestamp(endCommit.getBranchName(), endCommit.getTimestamp());
		List<TestGapInfo> testGapInfos = createTestGapInfosHandlingIssueId(partitions, pathPrefix, baselineTimestamp, accessOption);

		// Starts empty and is filled as a side effect of createTreeMap, one increment per entry,
		// before calculateRatio uses it.
		CounterSet<ETestGapState> stateCounter = new CounterSet<>();

		MethodBasedTreeMapNode treemap = createTreeMap(testGapInfos, partitions, pathPrefix, executionOnly, baselineTimestamp,
				crossAnnotationIndexes, stateCounter);
		double ratio = calculateRatio(executionOnly, stateCounter);

		// Layout runs only after createTreeMap has finished any BW scaling, so rectangles follow
		// the final leaf areas; width and height come from the query.
		new MixedTreeMapAlgorithm().layout(treemap, TreeMapServiceBase.getDimension(query));
		return serializeWrapperToHttp(new TestGapTreeMapWrapper(treemap, stateCounter, ratio), query);
	}

	private HttpResult serializeWrapperToHttp(TestGapTreeMapWrapper wrapper, HttpQuery query) {
		// JSON requests use the wrapper's own JSON serialization, and all other formats go through
		// the generic serializer.
		if (query.isJSONQuery()) {
			return new HttpResult(EMimeType.JSON, wrapper.serializeToJson());
		}
		return serializeObjectToHttp(wrapper, query);
	}

	/**
	 * Creates a {@link MethodBasedTreeMapNode}.
	 */
	public MethodBasedTreeMapNode createTreeMap(List<TestGapInfo> testGapInfos, List<String> partitions, String uniformPath,
			boolean executionOnly, long startTimestamp, List<ExecutedMethodIndex> crossAnnotationIndexes,
			CounterSet<ETestGapState> stateCounter) throws StorageException {

		MethodBasedTreeMapNode rootNode = buildTreeMapNodes(testGapInfos, startTimestamp, executionOnly, crossAnnotationIndexes,
				stateCounter);
		// Summed areas are recomputed here because scaleAbapBwNodes compares the root's area with
		// the BW subtree's area right after.
		rootNode.recalculateAreaAggregates();
		scaleAbapBwNodes(rootNode);
		return rootNode;
	}

	/** If the BW objects are significant, their sizes are scaled down. */
	private static void scaleAbapBwNodes(MethodBasedTreeMapNode rootNode) {
		// The BW subtree is looked up only as a direct child of the root with exactly this name.
		TreeMapNodeBase<?> bwRootNode = rootNode.getChild("BW Objects");
		if (bwRootNode == null) {
			// no BW nodes in this project - nothing to do
			return;
		}
		double rootArea = rootNode.getArea();
		double bwArea = bwRootNode.getArea();
		// Example: root 100 and BW 80 gives 80 > 50 and 80 != 100, so scaling runs; with BW 40 it
		// returns. When BW is the whole root, nonBwArea would be 0 and every BW leaf would shrink
		// to zero area, so that case is skipped too.
		if (bwArea <= 0.5 * rootArea || bwArea == rootArea) {
			// BW nodes are in minority, no need for scaling
			return;
		}

		double nonBwArea = rootArea - bwArea;
		// Example: (100 - 80) / 80 = 0.25, so BW leaves shrink to a total of 20, equal to the
		// non-BW part, and the root becomes 40.
		double scaleFactor = nonBwArea / bwArea;

		// Only leaves are rescaled, because inner areas are rebuilt from them afterwards; each
		// leaf is cast to MethodBasedTreeMapNode.
		VisitorUtils.visitLeaves(bwRootNode, node -> ((ITreeMapNode<?>) node).getChildren(), node -> {
			MethodBasedTreeMapNode treemapNode = (MethodBasedTreeMapNode) node;
			treemapNode.setArea(treemapNode.getArea() * scaleFactor);
		});

		// Without this second recomputation the root and the BW parents would keep their old,
		// unscaled areas during layout.
		rootNode.recalculateAreaAggregates();
	}

	private MethodBasedTreeMapNode buildTreeMapNodes(List<TestGapInfo> entries, long startTimestamp, boolean executionOnly,
			List<ExecutedMethodIndex> crossAnnotationIndexes, CounterSet<ETestGapState> stateCounter) throws StorageException {
		// Sorts the caller's list in place, and the sort order fixes the order in which children
		// are added to the tree.
		Collections.sort(entries);
		MethodBasedTreeMapNode root = new MethodBasedTreeMapNode();
		for (TestGapInfo entry : entries) {
			// Entries sharing a uniform path end up under the same file node, with one method leaf
			// added per entry.
			MethodBasedTreeMapNode fileNode = MethodBasedTreeMapNode.findOrCreateNode(root, entry.getUniformPath());
			MethodBasedTreeMapNode methodNode = createMethodNode(entry, startTimestamp, executionOnly,
					crossAnnotationIndexes, stateCounter);
			fileNode.addChild(methodNode);
		}
		return root;
	}

	private MethodBasedTreeMapNode createMethodNode(TestGapInfo entry, long startTimestamp, boolean executionOnly,
			List<ExecutedMethodIndex> crossAnnotationIndexes, CounterSet<ETestGapState> stateCounter) throws StorageException {
		// Entries without method info get an empty leaf name but still produce a leaf.
		String methodName = "";
		if (entry.getMethodInfo() != null) {
			methodName = entry.getMethodInfo().getMethodName();
		}
		// Every entry is counted exactly once here, so the counter totals equal the number of
		// leaves.
		ETestGapState nodeState = getNodeState(entry, startTimestamp, executionOnly, crossAnnotationIndexes);
		stateCounter.inc(nodeState);
		// The leaf's area is the length of its associated region, so a region of length 120 weighs
		// three times one of length 40.
		return new MethodBasedTreeMapNode(entry.getUniformPath(), entry.getAssociatedRegion(), methodName,
				entry.getAssociatedRegion().getLength(), nodeState);
	}
}

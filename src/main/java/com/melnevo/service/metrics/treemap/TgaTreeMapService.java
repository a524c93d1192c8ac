/*
 * Builds a test-gap treemap for a project: processCrossAnnotationQuery turns the query into a
 * request, fetches the assessed method data, optionally drops unchanged methods, builds a node
 * hierarchy, lays it out for the requested size and serializes it together with state counts and a
 * ratio. createTreeMap sorts the method list in place by location and hangs one leaf per method
 * under the node that findOrCreateNode returns for its uniform path. It then recomputes aggregated
 * areas and shrinks an oversized "BW Objects" subtree. Results may be cached for five seconds.
 */
package com.melnevo.service.metrics.treemap;

import com.melnevo.index.testgap.ETestGapState;
import com.melnevo.service.testgap.CrossAnnotationServiceBase;
import com.melnevo.service.testgap.assessment.AssessedTgaData;
import com.melnevo.service.testgap.assessment.ETgaAssessment;
import com.melnevo.service.testgap.assessment.TgaAggregationUtils;
import com.melnevo.service.testgap.query.ITgaRequest;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;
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
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.treemap.ITreeMapNode;
import org.solmerio.lib.commons.treemap.MixedTreeMapAlgorithm;
import org.solmerio.lib.commons.visitor.VisitorUtils;

/**
 * This service returns a treemap showing the test gap within a
 * project/file/class.
 */
@ASolmeRioService(id = TgaTreeMapService.SERVICE_NAME, scopes = { ESolmeRioServiceScope.PROJECT }, type = ESolmeRioServiceType.WEB_UI)
@ASolmeRioServiceDoc(description = "Service that returns a Test Gap treemap. For each method"
		+ " in the project, the treemap shows whether it was tested after its "
		+ "last change within the reference time frame. If the execution only mode "
		+ "is activated, the treemap indicates whether a method got tested within "
		+ "the specified time range at all.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "(TestGapTreeMapWrapper|String)", description = "Test Gap treemap. Returns a serialized error string if one of the referenced cross-annotation projects is not accessible for the requester")
@ASolmeRioServiceParameterDocs({
		// The width and height parameters are read by TreeMapServiceBase.getDimension. The last
		// entry uses the exclusion constant, so the documented name is always the name the code
		// reads.
		@ASolmeRioServiceParameterDoc(name = "end", required = true, description = "The end timestamp (inclusive)."),
		@ASolmeRioServiceParameterDoc(name = "baseline", required = true, description = "The baseline timestamp (inclusive)."),
		@ASolmeRioServiceParameterDoc(name = "executionOnly", description = "If this parameter is given, the service disregards "
				+ "code changes and only assesses execution of methods."),
		@ASolmeRioServiceParameterDoc(name = "partitions", description = "This parameter may be given multiple times. "
				+ "Specifies the test coverage partitions to consider."),
		@ASolmeRioServiceParameterDoc(name = "allPartitions", description = "If this is true, all available test coverage partitions are "
				+ "considered."),
		@ASolmeRioServiceParameterDoc(name = "project", description = "This parameter may be given multiple times. "
				+ "Specifies further Melnevo projects from which to consider test coverage."),
		@ASolmeRioServiceParameterDoc(name = "issueId", description = "If this parameter is given and is a valid issue ID, information "
				+ "about all methods changed in the context of this issue ID "
				+ "will be returned. In this case, the baseline parameter is ignored "
				+ "(the baseline is determined automatically for the issue instead). If the special value [no-issue] "
				+ "is given, instead all methods that were changed in commits without an issue link between the "
				+ "baseline and end date are returned."),
		@ASolmeRioServiceParameterDoc(name = "width", description = "The width for the treemap to layout."),
		@ASolmeRioServiceParameterDoc(name = "height", description = "The height for the treemap to layout."),
		@ASolmeRioServiceParameterDoc(name = TgaTreeMapService.EXCLUDE_UNCHANGED_METHODS_PARAMETER_NAME, description = "If true, only changed methods will be returned."),
})
public class TgaTreeMapService extends CrossAnnotationServiceBase {

	/** The service's name. */
	public static final String SERVICE_NAME = "tga-treemap";

	/** Parameter for excluding unchanged methods from the treemap. */
	protected static final String EXCLUDE_UNCHANGED_METHODS_PARAMETER_NAME = "excludeUnchangedMethods";

	/** {@inheritDoc} */
	@Override
	public HttpResult processCrossAnnotationQuery(HttpQuery query)
			throws ServiceException, StorageException {
		// The request object reads the other documented parameters (end, baseline, partitions,
		// issueId and so on). This method itself reads only the exclusion flag, the layout size
		// and the response format.
		ITgaRequest request = ITgaRequest
				.createFromHttpQuery(query, getServiceInfo());
		AssessedTgaData assessedTestGapData = request.fetchAndAssessData();
		List<AssessedTgaData.AssessedMethodData> methods = assessedTestGapData
				.getMethods();

		// When the flag is set, both unchanged assessments (executed or not) are removed. The
		// state counts and the ratio below are then computed over the filtered list, not over the
		// full data.
		if (query.getBooleanParameter(EXCLUDE_UNCHANGED_METHODS_PARAMETER_NAME)) {
			methods = CollectionUtils.filter(methods, method -> {
				return !method.getAssessment().equals(ETgaAssessment.UNCHANGED_NOT_EXECUTED) && !method.getAssessment().equals(ETgaAssessment.UNCHANGED_EXECUTED);
			});
		}

		// The list handed over here is sorted in place by buildTreeMapNodes, so it must be
		// modifiable.
		MethodBasedTreeMapNode treemap = createTreeMap(methods);

		// The layout runs after createTreeMap, so it already sees the rescaled BW areas.
		new MixedTreeMapAlgorithm().layout(treemap,
				TreeMapServiceBase.getDimension(query));

		CounterSet<ETestGapState> stateCounter = TgaAggregationUtils.countStates(methods);
		// The execution-only flag comes from the request, so the ratio follows the mode the
		// request was built with.
		double ratio = TgaAggregationUtils.calculateRatio(request.isExecutionOnly(), stateCounter);
		return serializeWrapperToHttp(new TestGapTreeMapWrapper(treemap,
				stateCounter, ratio, request.getIndexAccessCommit()), query);
	}

	/** Serialize the wrapper to the requested format. */
	private HttpResult serializeWrapperToHttp(TestGapTreeMapWrapper wrapper,
			HttpQuery query) {
		// JSON requests use the wrapper's own serializeToJson. Every other format falls back to
		// the generic serializeObjectToHttp.
		if (query.isJSONQuery()) {
			return new HttpResult(EMimeType.JSON,
					wrapper.serializeToJson());
		}
		return serializeObjectToHttp(wrapper, query);
	}

	/** Creates the treemap. */
	public MethodBasedTreeMapNode createTreeMap(
			List<AssessedTgaData.AssessedMethodData> methods) {
		MethodBasedTreeMapNode rootNode = buildTreeMapNodes(methods);
		// Aggregates must be current before scaling, because scaleAbapBwNodes compares the BW
		// child's area with the root's area.
		rootNode.recalculateAreaAggregates();

		scaleAbapBwNodes(rootNode);
		return rootNode;
	}

	/**
	 * Scales the BW objects category in the treemap such that the BW objects are the same size as all other
	 * elements combined, if the BW objects take up more than 50% of the overall area.
	 */
	private static void scaleAbapBwNodes(MethodBasedTreeMapNode rootNode) {
		// Only a direct child of the root with exactly this name is considered. Without one, the
		// treemap stays as built.
		TreeMapNodeBase<Void> bwRootNode = rootNode.getChild("BW Objects");
		if (bwRootNode == null) {
			return;
		}
		double rootArea = rootNode.getArea();
		double bwArea = bwRootNode.getArea();
		// No scaling happens when BW takes half the area or less, or the whole area (then
		// nonBwArea would be zero and every leaf would shrink to zero). Example: root 100 and BW
		// 80 give nonBw 20 and factor 0.25. BW leaves then sum to 20 and the new root is 40, so BW
		// is exactly half.
		if (bwArea <= 0.5 * rootArea || bwArea == rootArea) {
			return;
		}
		double nonBwArea = rootArea - bwArea;
		// a factor, with which all BW Objects need to be multiplied so that the BW objects are
		// the same size as all other elements combined
		double scaleFactor = nonBwArea / bwArea;
		// Only leaves are scaled, and inner node areas stay stale until the recalculation below.
		// The cast requires every leaf under the BW node to be a MethodBasedTreeMapNode.
		VisitorUtils.visitLeaves(bwRootNode, ITreeMapNode::getChildren, node -> {
			MethodBasedTreeMapNode treemapNode = (MethodBasedTreeMapNode) node;
			treemapNode.setArea(treemapNode.getArea() * scaleFactor);
		});
		rootNode.recalculateAreaAggregates();
	}

	/** Builds the hierarchy of nodes. */
	private static MethodBasedTreeMapNode buildTreeMapNodes(
			List<AssessedTgaData.AssessedMethodData> methods) {
		// This sorts the caller's list itself, so the order of the returned method list changes as
		// a side effect, and leaves are added in location order.
		Collections.sort(methods,
				Comparator
						.comparing(AssessedTgaData.AssessedMethodData::getLocation));

		MethodBasedTreeMapNode root = new MethodBasedTreeMapNode();
		for (AssessedTgaData.AssessedMethodData method : methods) {
			MethodBasedTreeMapNode fileNode = MethodBasedTreeMapNode
					.findOrCreateNode(root, method.getLocation()
							.getUniformPath());
			// Each method becomes its own leaf and carries its own test-gap state.
			fileNode.addChild(createMethodNode(method, method.getTestGapState()));
		}
		return root;
	}

	/** Creates a leaf node representing a method. */
	private static MethodBasedTreeMapNode createMethodNode(
			AssessedTgaData.AssessedMethodData method, ETestGapState nodeState) {
		// The leaf gets the path, the region, the method name, the region's length and the state
		// passed in.
		return new MethodBasedTreeMapNode(method.getLocation().getUniformPath(),
				method.getLocation().getRegion(), method.getMethodName(), method
				.getLocation().getRegion().getLength(), nodeState);
	}

	/** Returns the number of seconds the result may be cached. */
	public int getMaxCacheSeconds(HttpQuery query) {
		// The query is ignored, so every request gets the same five-second limit.
		return 5;
	}
}

package com.melnevo.index.dataflow;

import com.melnevo.index.dataflow.filters.IFalsePositiveFilter;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;

import org.solmerio.engine.commons.findings.FindingCategory;
import org.solmerio.engine.commons.findings.FindingGroup;
import org.solmerio.engine.commons.findings.FindingReport;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.commons.findings.util.FindingUtils;
import org.solmerio.engine.commons.node.NodeUtils;
import org.solmerio.engine.controlflowgraph.ControlFlowGraph;
import org.solmerio.engine.controlflowgraph.ControlFlowNode;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.resource.util.ResourceUtils;
import org.solmerio.engine.sourcecode.resource.ITokenElement;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Base class for creating findings. Only creates a finding if the given statement is not suppressed by any of the given {@link IFalsePositiveFilter}s.
 *
 * @param <ResultT> The result type of the analysis.
 */
public abstract class DataflowFindingsCreatorBase<ResultT extends DataflowAnalysisResult<?, ?>>
		implements IDataflowFindingsCreator<ResultT> {

	/** The finding category which the findings are created in. */
	public static final String FINDING_CATEGORY = "Dataflow";

	/** The group which the findings are created in. */
	private FindingGroup group;

	/** The filters that are used to filter findings. */
	private final List<IFalsePositiveFilter> filters;

	/** The name for the group in which the created findings are stored. */
	private final String groupName;

	/** Constructor. */
	public DataflowFindingsCreatorBase(List<IFalsePositiveFilter> filters, String groupName) {
		this.filters = filters;
		this.groupName = groupName;
	}

	/** {@inheritDoc} */
	@Override
	public void createFindings(ITokenElement element, ResultT result) throws SolmeRioException {
		// Findings go into the report of the root node, shared by all elements. Category and group
		// are get-or-create, so repeated calls reuse them.
		FindingReport report = NodeUtils.getFindingReport(NodeUtils.getRootNode(element));
		FindingCategory category = report.getOrCreateCategory(FINDING_CATEGORY);
		// createFinding writes into this field. It must therefore only be called after this
		// assignment, i.e. from createFindingsInGroup.
		group = category.getOrCreateFindingGroup(groupName);

		createFindingsInGroup(element, result, group);
	}

	/** Create the findings for this analysis into the given group. */
	protected abstract void createFindingsInGroup(ITokenElement element, ResultT result, FindingGroup group)
			throws SolmeRioException;

	/**
	 * Creates a finding for the given statement and variable if the statement is not suppressed by any of the {@link #filters}.
	 */
	protected void createFinding(ITokenElement element, ControlFlowGraph cfg, ControlFlowNode statement, String variable)
			throws SolmeRioException {
		List<ShallowEntity> entities = NodeUtils.getTypedList(element, "ShallowEntities", ShallowEntity.class);

		// The first filter that matches suppresses the finding, so filter order affects only which
		// filters get evaluated, not the outcome.
		for (IFalsePositiveFilter filter : filters) {
			if (filter.isFiltered(element, entities, cfg, statement, variable)) {
				return;
			}
		}

		List<IToken> tokens = statement.getTokens();
		// Requires at least one token on the statement; an empty token list throws here.
		IToken start = tokens.get(0);
		IToken end = CollectionUtils.getLast(tokens);

		// The region spans from the start of the first token to the end of the last token of the
		// statement.
		TextRegionLocation location = ResourceUtils.createTextRegionLocationForFilteredOffsets(element,
				start.getOffset(), end.getEndOffset());
		// This key must match the readKey set in DataFlowFindingsSynchronizer.
		FindingUtils.createAndAttachFinding(group, getMessage(variable, statement, element.getLanguage()), element,
				location, DataflowAnalysisRunner.DATA_FLOW_FINDINGS_KEY);
	}

	/**
	 * Returns the finding message for the given variable at the given statement.
	 */
	protected abstract String getMessage(String variable, ControlFlowNode statement, ELanguage language);

}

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
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.resource.util.ResourceUtils;
import org.solmerio.engine.sourcecode.dataflow.ControlFlowGraph;
import org.solmerio.engine.sourcecode.dataflow.ControlFlowNode;
import org.solmerio.engine.sourcecode.resource.ITokenElement;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Base class for generating common findings. Handles group creation and
 * applying of false positive filters to created findings.
 */
public abstract class FindingsCreatorBase<ResultT extends DataflowAnalysisResult<?, ?>>
		implements IDataflowFindingsCreator<ResultT> {

	/** The finding category for all detected findings. */
	public static final String FINDING_CATEGORY = "Dataflow";

	/** The list group. */
	private FindingGroup group;

	/**
	 * The false positive filters to apply when creating the final set of
	 * findings.
	 */
	private final List<IFalsePositiveFilter> filters;

	/** Group name. */
	private final String groupName;

	/**
	 * Constructor.
	 * 
	 * @param filters
	 *            The false positive filters to apply.
	 */
	public FindingsCreatorBase(List<IFalsePositiveFilter> filters,
			String groupName) {
		this.filters = filters;
		this.groupName = groupName;
	}

	/** {@inheritDoc} */
	@Override
	public void createFindings(ITokenElement node, ResultT result)
			throws SolmeRioException {

		// Findings go into the report of the root node. Because category and group use
		// get-or-create, repeated calls with the same group name reuse one group.
		FindingReport report = NodeUtils.getFindingReport(NodeUtils
				.getRootNode(node));
		FindingCategory category = report
				.getOrCreateCategory(FINDING_CATEGORY);
		// createFinding writes into this field, so it must only be called from within
		// createFindingsInGroup.
		group = category.getOrCreateFindingGroup(groupName);

		createFindingsInGroup(node, result, group);
	}

	/**
	 * Implement this method to create findings.
	 */
	protected abstract void createFindingsInGroup(ITokenElement element,
			ResultT result, FindingGroup group) throws SolmeRioException;

	/**
	 * Creates a warning at the given node.
	 * 
	 * @param cfg
	 *            The control flow graph this finding is created for.
	 */
	protected void createFinding(ITokenElement element, ControlFlowGraph cfg,
			ControlFlowNode statement, String variable) throws SolmeRioException {
		List<ShallowEntity> fileEntities = NodeUtils.getTypedList(element,
				"ShallowEntities", ShallowEntity.class);
		// Any filter returning true drops the finding; later filters are not asked.
		for (IFalsePositiveFilter filter : filters) {
			if (filter.isFiltered(element, fileEntities, cfg, statement,
					variable)) {
				return;
			}
		}

		List<IToken> tokens = statement.getTokens();
		// The statement must have at least one token, as get(0) throws on an empty list.
		IToken firstToken = tokens.get(0);
		IToken lastToken = CollectionUtils.getLast(tokens);
		// The region spans from the start of the first token to the end of the last token.
		TextRegionLocation location = ResourceUtils
				.createTextRegionLocationForFilteredOffsets(element,
						firstToken.getOffset(), lastToken.getEndOffset());
		FindingUtils.createAndAttachFinding(group,
				getMessage(variable, statement, element.getLanguage()),
				element, location, DataflowAnalysisRunner.DATA_FLOW_FINDINGS_KEY);

	}

	/**
	 * Returns the message to include in the created warning.
	 * 
	 * @param language
	 *            The language of the file the message is created for.
	 * @param variable
	 *            The variable the finding is created on.
	 * @param statement
	 *            The statement the finding is created for.
	 */
	protected abstract String getMessage(String variable,
			ControlFlowNode statement, ELanguage language);
}

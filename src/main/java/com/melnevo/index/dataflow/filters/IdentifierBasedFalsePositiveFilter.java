package com.melnevo.index.dataflow.filters;

import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.solmerio.engine.controlflowgraph.ControlFlowGraph;
import org.solmerio.engine.controlflowgraph.ControlFlowNode;
import org.solmerio.engine.sourcecode.resource.ITokenElement;

/** Filters the findings on variables whose names match one of the configured regular expressions. */
public class IdentifierBasedFalsePositiveFilter implements IFalsePositiveFilter {

	/** The patterns of the filtered identifiers. */
	private final List<Pattern> patterns;

	/** Constructor. */
	public IdentifierBasedFalsePositiveFilter(List<String> identifierPatterns) {
		patterns = identifierPatterns.stream().map(Pattern::compile).collect(Collectors.toList());
	}

	/** {@inheritDoc} */
	@Override
	public boolean isFiltered(ITokenElement element, List<ShallowEntity> entities, ControlFlowGraph controlFlowGraph,
			ControlFlowNode statement, String variable) {
		return patterns.stream().anyMatch(pattern -> pattern.matcher(variable).matches());
	}
}

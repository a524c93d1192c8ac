package com.melnevo.index.dataflow.taintpropagation.analysislocal;

import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.ETaintSinkType;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.TaintGraphReferenceBase;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.TaintGraphSink;

import eu.galriro.check.framework.scanner.IToken;

import java.util.List;
import java.util.Optional;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.controlflowgraph.ControlFlowNode;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.core.logging.ISolmeRioLogger;
import org.solmerio.engine.resource.util.ResourceUtils;
import org.solmerio.engine.sourcecode.resource.ITokenElement;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Provides methods to recognize taint sinks in a certain ControlFlowNode in the CFG of a method. The returned pairs
 * contain the information which variable or parameter has the respective sink. The methods thus encapsulate the
 * heuristics to detect sinks.
 */
public class TaintSinkRecognizer {
	/** This placeholder in a description template is replaced by the name of the variable which is passed to a sink */
	static final String VARIABLE_NAME_PLACEHOLDER = "%variableName%";

	/** The template for the description if a tainted variable is printed to the console */
	private static final String PRINTLN_SINK_DESCRIPTION_TEMPLATE =
			"Tainted variable " + VARIABLE_NAME_PLACEHOLDER + " is printed here.";

	private TaintSinkRecognizer() {
	}

	/**
	 * Calls the corresponding sink recognition method depending on the programming language of the given
	 * {@link ControlFlowNode}. Returns an empty list if no matches were found or the programming language is
	 * unsupported.
	 */
	public static PairList<TaintGraphReferenceBase, TaintGraphSink> getSinkRelations(
			ControlFlowNode node, MethodTaintGraphGenerationAnalysisState state,
			ITokenElement element, ISolmeRioLogger logger) throws SolmeRioException {
		// Synthetic or token-less nodes yield nothing. This also keeps later token access from
		// hitting an empty list.
		if (node.isSynthetic() || node.getTokens().isEmpty()) {
			return PairList.emptyPairList();
		}
		switch (element.getLanguage()) {
			case ABAP:
				// A new ABAP recognizer is built for every call.
				return new AbapTaintSinkRecognizer(logger).getAbapSinkRelations(node, state, element);
			case JAVA:
				return getJavaSinkRelations(node, state, element, logger);
			default:
				return PairList.emptyPairList();
		}
	}

	/**
	 * Checks if the token at the given index in the given token stream stands for a variable that is known in the
	 * current state (i.e. there is a reference for it). In this case, a sink is created with the given arguments and
	 * returned together with the reference of the variable.
	 */
	static Optional<Pair<TaintGraphReferenceBase, TaintGraphSink>> getSinkIfKnownVariableAt(
			int indexOfPotentialVariableToken, List<IToken> tokens,
			ETaintSinkType type, String sinkDescriptionTemplate, ITokenElement element,
			MethodTaintGraphGenerationAnalysisState state, ISolmeRioLogger logger) throws SolmeRioException {

		// Lower-cased so the token text matches the keys of the reference map. The index must lie
		// within tokens.
		return getSinkIfKnownVariable(tokens.get(indexOfPotentialVariableToken).getText().toLowerCase(),
				sinkDescriptionTemplate, state, tokens, type, element, logger);
	}

	/**
	 * Checks and returns the Sink of the given node for Java statements that print to the console.
	 */
	private static PairList<TaintGraphReferenceBase, TaintGraphSink> getJavaSinkRelations(
			ControlFlowNode node, MethodTaintGraphGenerationAnalysisState state,
			ITokenElement element, ISolmeRioLogger logger) throws SolmeRioException {
		PairList<TaintGraphReferenceBase, TaintGraphSink> sinkRelations = new PairList<>();

		// Heuristic: a node containing println is treated as a sink for all variables it reads
		if (node.getTokens().toString().contains("println")) {
			// Matches a substring of the token list's string form, not a parsed call. Every known
			// read variable of the node becomes a sink.
			sinkRelations.addAll(getSinksForAllReadKnownVariables(node, PRINTLN_SINK_DESCRIPTION_TEMPLATE,
					state, element, node.getTokens(), ETaintSinkType.OTHER, logger));
		}

		return sinkRelations;
	}

	/**
	 * Gives a location covering all the given tokens, using their filtered offset of the given element.
	 */
	static TextRegionLocation createLocationForTokens(List<IToken> tokens, ITokenElement element)
			throws SolmeRioException {
		// Needs at least one token. The region ends at the end offset of the last token.
		return ResourceUtils.createTextRegionLocationForFilteredOffsets(
				element,
				tokens.get(0).getOffset(),
				tokens.get(tokens.size() - 1).getEndOffset());
	}

	/**
	 * Searches and returns all sink relations for potentially tainted variables (the read variables of the node). For
	 * every read variable that is known in the current state, a sink is created with the given parameters and added to
	 * the returned relations.
	 */
	static PairList<TaintGraphReferenceBase, TaintGraphSink> getSinksForAllReadKnownVariables(
			ControlFlowNode node, String sinkDescriptionTemplate,
			MethodTaintGraphGenerationAnalysisState state, ITokenElement element,
			List<IToken> tokens, ETaintSinkType type, ISolmeRioLogger logger) throws SolmeRioException {
		PairList<TaintGraphReferenceBase, TaintGraphSink> sinkRelations = new PairList<>();
		// All sinks from one node share the same token span and location. Unknown reads are
		// skipped silently.
		for (String read : node.getReadWriteInfo().getReads()) {
			Optional<Pair<TaintGraphReferenceBase, TaintGraphSink>> optionalSinkRelation =
					getSinkIfKnownVariable(read, sinkDescriptionTemplate, state, tokens, type, element, logger);
			if (optionalSinkRelation.isPresent()) {
				sinkRelations.add(optionalSinkRelation.get().getFirst(), optionalSinkRelation.get().getSecond());
			}
		}
		return sinkRelations;
	}

	/**
	 * If the given potentialVariableName is contained in the current state, this returns a new sink relation with the
	 * reference of that variable and a taint sink for the given parameters. Otherwise an empty optional is returned.
	 */
	static Optional<Pair<TaintGraphReferenceBase, TaintGraphSink>> getSinkIfKnownVariable(
			String potentialVariableName, String sinkDescriptionTemplate,
			MethodTaintGraphGenerationAnalysisState state, List<IToken> sinkStatementTokens,
			ETaintSinkType type, ITokenElement element, ISolmeRioLogger logger) throws SolmeRioException {
		// Used as given with no lower-casing, so callers must pass lower-case names.
		String localVariableName = potentialVariableName;
		// Checked before the token check, so empty tokens only throw for known variables.
		if (!state.containsReferenceFor(localVariableName)) {
			// this is not a known variable. This can occur if a constant string is printed.
			// "Known" means, is within the same scope and was previously assigned such that we actually track it
			// So we silently return no sink
			return Optional.empty();
		}
		if (sinkStatementTokens.isEmpty()) {
			throw new IllegalArgumentException("Cannot create sink for empty tokens");
		}

		String description = sinkDescriptionTemplate.replace(VARIABLE_NAME_PLACEHOLDER, localVariableName);
		TaintGraphSink sink = new TaintGraphSink(
				sinkStatementTokens.get(0), createLocationForTokens(sinkStatementTokens, element),
				localVariableName, description, type, state.getMethodIdentifier());
		TaintGraphReferenceBase reference = state.getReferenceFor(localVariableName);
		// A key may map to null since putReferenceFor accepts any value. The sink already built is
		// then dropped.
		if (reference == null) {
			logger.warn(
					"Did not find reference for read variable " + localVariableName + "(" + element
							.getName() + ")");
			return Optional.empty();
		}
		return Optional.of(new Pair<>(reference, sink));
	}
}

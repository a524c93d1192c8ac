package com.melnevo.index.dataflow.taintpropagation.analysislocal;

import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.TaintGraphField;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.TaintGraphReferenceBase;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.TaintGraphSource;

import eu.galriro.check.framework.scanner.ETokenType;

import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.controlflowgraph.ControlFlowNode;
import org.solmerio.engine.controlflowgraph.VariableWrite;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.sourcecode.resource.ITokenElement;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Finds where tainted values enter a method and which references receive them. The counterpart of
 * TaintSinkRecognizer.
 */
public class TaintSourceRecognizer {

	/**
	 * Calls the corresponding source recognition method depending on the programming language of the given
	 * {@link ControlFlowNode}. Returns an empty list if no matches were found or the programming language is
	 * unsupported.
	 */
	public static PairList<TaintGraphSource, TaintGraphReferenceBase> getSourceRelations(
			ControlFlowNode node, MethodTaintGraphGenerationAnalysisState state,
			MethodTaintGraphGenerationAnalysis.SSAcreator ssaCreator, ITokenElement element)
			throws SolmeRioException {
		// Same guard as for sinks; token-less nodes would break the location building below.
		if (node.isSynthetic() || node.getTokens().isEmpty()) {
			return PairList.emptyPairList();
		}

		switch (element.getLanguage()) {
			case ABAP:
				return getAbapSourceRelations(node, state, ssaCreator, element);
			case JAVA:
				return getJavaSourceRelations(node, state, ssaCreator, element);
			default:
				return PairList.emptyPairList();
		}
	}

	/**
	 * Checks and returns the source of the given node for ABAP statements introducing untrusted parameters.
	 */
	private static PairList<TaintGraphSource, TaintGraphReferenceBase> getAbapSourceRelations(
			ControlFlowNode node, MethodTaintGraphGenerationAnalysisState state,
			MethodTaintGraphGenerationAnalysis.SSAcreator ssaCreator, ITokenElement element)
			throws SolmeRioException {

		PairList<TaintGraphSource, TaintGraphReferenceBase> sourceRelations = new PairList<>();

		// At least three tokens are required, so a statement of keyword and name alone yields no
		// source.
		if (node.getTokens().size() <= 2) {
			return PairList.emptyPairList();
		}

		// Search for statements like: PARAMETERS <name> ...
		if (node.getTokens().get(0).getType().equals(ETokenType.PARAMETERS) ||
				node.getTokens().get(0).getType().equals(ETokenType.PARAMETER)) {
			// The second token is the name of the parameter
			String parameterName = node.getTokens().get(1).getText().toLowerCase();
			TextRegionLocation location = TaintSinkRecognizer.createLocationForTokens(node.getTokens(), element);
			TaintGraphField parameterField = new TaintGraphField(element.getUniformPath(), parameterName,
					location, ssaCreator.getNextSSA(), state.getMethodIdentifier());
			// This mutates the state, so later reads of the lower-cased name in the method resolve
			// to this field.
			state.putReferenceFor(parameterName, parameterField);
			sourceRelations.add(new TaintGraphSource(node.getTokens().get(1), parameterName,
					TaintSinkRecognizer.createLocationForTokens(node.getTokens(), element),
					state.getMethodIdentifier()), parameterField);
		}

		return sourceRelations;
	}

	/**
	 * Checks and returns the source of the given node for Java statements reading from the console input.
	 */
	private static PairList<TaintGraphSource, TaintGraphReferenceBase> getJavaSourceRelations(
			ControlFlowNode node, MethodTaintGraphGenerationAnalysisState state,
			MethodTaintGraphGenerationAnalysis.SSAcreator ssaCreator, ITokenElement element)
			throws SolmeRioException {
		PairList<TaintGraphSource, TaintGraphReferenceBase> sourceRelations = new PairList<>();
		// Substring match on the token list's string form. A match with no written variables
		// yields no pairs.
		if (node.getTokens().toString().contains("readLine")) {
			// The source carries a fixed variable name; only the paired references tie it to
			// actual variables.
			TaintGraphSource source = new TaintGraphSource(node.getTokens().get(0), "dummyVariableName",
					TaintSinkRecognizer.createLocationForTokens(node.getTokens(), element),
					state.getMethodIdentifier());

			// All writes of the node are mapped onto their changed variables, skipping writes without one
			Set<TaintGraphReferenceBase> writtenReferences =
					MethodTaintGraphGenerationAnalysis.getReferences(node.getReadWriteInfo().getAllWrites().stream()
							.map(VariableWrite::getChangedVariable).filter(variable -> variable != null)
							.collect(Collectors.toSet()), state, ssaCreator);

			for (TaintGraphReferenceBase reference : writtenReferences) {
				// The same source object is paired with every written reference.
				sourceRelations.add(source, reference);
			}
		}
		return sourceRelations;
	}
}

package com.melnevo.index.dataflow.filters;

import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.solmerio.engine.controlflowgraph.ControlFlowGraph;

/** Helpers shared by the false positive filters: the analyzed method and its head. */
public class FalsePositiveFilterUtils {

	/** Returns the method entity the given control flow graph was built for. */
	public static Optional<ShallowEntity> getMethod(ControlFlowGraph controlFlowGraph) {
		return controlFlowGraph.getEntities().stream().filter(entity -> entity.getType() == EShallowEntityType.METHOD)
				.findFirst();
	}

	/** Returns the texts of the head tokens (annotations, modifiers, name and parameters) of the analyzed method. */
	public static List<String> getMethodHeadTexts(ControlFlowGraph controlFlowGraph) {
		List<String> texts = new ArrayList<>();
		Optional<ShallowEntity> method = getMethod(controlFlowGraph);
		if (method.isPresent()) {
			for (IToken token : method.get().ownStartTokens()) {
				texts.add(token.getText());
			}
		}
		return texts;
	}

	/** Returns the texts of the parameter list of the analyzed method (between the first parentheses of its head). */
	public static List<String> getParameterTexts(ControlFlowGraph controlFlowGraph) {
		List<String> head = getMethodHeadTexts(controlFlowGraph);
		int open = head.indexOf("(");
		int close = head.lastIndexOf(")");
		if (open < 0 || close < open) {
			return new ArrayList<>();
		}
		return new ArrayList<>(head.subList(open + 1, close));
	}

	/** Returns whether the given variable is a parameter of the analyzed method. */
	public static boolean isParameter(ControlFlowGraph controlFlowGraph, String variable) {
		return getParameterTexts(controlFlowGraph).contains(variable);
	}

	/** Returns the texts of the given tokens. */
	public static List<String> getTexts(List<IToken> tokens) {
		List<String> texts = new ArrayList<>();
		for (IToken token : tokens) {
			texts.add(token.getText());
		}
		return texts;
	}

	/** Returns whether the texts contain the given sequence. */
	public static boolean containsSequence(List<String> texts, String... sequence) {
		for (int i = 0; i + sequence.length <= texts.size(); i++) {
			boolean matches = true;
			for (int j = 0; j < sequence.length && matches; j++) {
				matches = texts.get(i + j).equalsIgnoreCase(sequence[j]);
			}
			if (matches) {
				return true;
			}
		}
		return false;
	}
}

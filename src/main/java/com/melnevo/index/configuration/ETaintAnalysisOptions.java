package com.melnevo.index.configuration;

import java.util.Collection;
import java.util.EnumSet;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * The options of the taint analysis (see TaintAnalysisConfiguration). Each option belongs to one phase: the method
 * taint graph generation (MethodTaintGraphGenerationAnalysisRunner) or the global taint analysis
 * (TaintAnalysisRunner).
 */
public enum ETaintAnalysisOptions {

	/** Track changes that called methods make to fields the current method does not reference. */
	SUPPORT_SIDEEFFECTS_ON_UNUSED_FIELDS(Phase.GENERATION),

	/** Store the partial method taint graph if the generation is aborted. */
	STORE_PARTIAL_GRAPH_ON_ABORT(Phase.GENERATION),

	/** Generate no single static assignment indices. */
	NO_SINGLE_STATIC_ASSIGNMENT(Phase.GENERATION),

	/** Ignore the edges from the end of a loop body back to the loop head. */
	IGNORE_LOOP_RETURN_EDGES(Phase.GENERATION),

	/** Assume that methods without implementation do not propagate taints. */
	ASSUME_UNKNOWN_METHODS_CLEAR_TAINTS(Phase.ANALYSIS),

	/** Assume that calls to SAP library methods do not propagate taints. */
	IGNORE_CALLS_TO_SAP_LIBRARY(Phase.ANALYSIS);

	/** The phases of the taint analysis, by the simple name of their runner. */
	private enum Phase {
		/** The generation of method taint graphs. */
		GENERATION("MethodTaintGraphGenerationAnalysisRunner"),
		/** The global taint analysis. */
		ANALYSIS("TaintAnalysisRunner");

		/** The simple name of the runner class. */
		private final String runnerName;

		/** Constructor. */
		Phase(String runnerName) {
			this.runnerName = runnerName;
		}
	}

	/** The phase the option belongs to. */
	private final Phase phase;

	/** Constructor. */
	ETaintAnalysisOptions(Phase phase) {
		this.phase = phase;
	}

	/** Returns the given options that the given runner class uses. */
	public static Set<ETaintAnalysisOptions> filterOptionsFor(Class<?> runnerClass,
			Collection<ETaintAnalysisOptions> options) {
		return options.stream().filter(option -> option.phase.runnerName.equals(runnerClass.getSimpleName()))
				.collect(Collectors.toCollection(() -> EnumSet.noneOf(ETaintAnalysisOptions.class)));
	}
}

package com.melnevo.index.dataflow.taintpropagation;

import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;
import eu.galriro.check.framework.util.abap.AbapMethodCallRecognizer;

import java.util.List;
import java.util.Optional;

import org.solmerio.engine.controlflowgraph.ControlFlowGraph;
import org.solmerio.engine.sourcecode.analysis.shallowparsed.CyclomaticComplexityAnalyzer;

/**
 * Heuristic filter for control flow graphs that are too complex in terms of dataflow to be analyzed. The heuristics
 * are based on the number of statements, the number of invocation statements, the number of used field variables and
 * the cyclomatic complexity.
 */
public class CfgComplexityFilter {

	/**
	 * We assume ABAP methods with less than 50 statements to be not too complex.
	 */
	private static final int MIN_STATEMENT_COUNT_FOR_COMPLEX_METHODS = 50;

	/**
	 * We do not analyse methods where most statements are invocation statements.
	 */
	private static final double MAX_INVOCATION_PERCENTAGE = 90.0;

	/**
	 * We do not analyse methods where the number of statements is over this limit, even if the other criteria are
	 * evaluated to false.
	 */
	private static final int MAX_STATEMENTS = 3000;

	/**
	 * Limit for the product of the number of used field variables and the number of statements.
	 * <p>
	 * See also `MAX_FIELDS_STATEMENTS_COMPLEXITY_PRODUCT` - don't contradict these heuristics.
	 */
	private static final int MAX_STATEMENT_FIELD_PRODUCT = 20000;

	/**
	 * Limit for the product of the number of used field variables, the number of invocation statements and the
	 * complexity of the method.
	 * <p>
	 * See also `MAX_STATEMENT_FIELD_PRODUCT` - don't contradict these heuristics.
	 */
	private static final long MAX_FIELDS_STATEMENTS_COMPLEXITY_PRODUCT = 50_000;

	/**
	 * Returns a message describing why the given control flow graph is too complex to be analyzed, or an empty
	 * optional if it is not too complex.
	 */
	static Optional<String> getMessageIfTooComplex(ControlFlowGraph controlFlowGraph) {
		List<ShallowEntity> statements = ShallowEntityTraversalUtils
				.listEntitiesOfType(controlFlowGraph.getEntities(), EShallowEntityType.STATEMENT);
		int statementCount = statements.size();

		// Methods under 50 statements return here before the invocation count and complexity are
		// computed, so none of the later checks can filter them, however high their ratios.
		if (statementCount < MIN_STATEMENT_COUNT_FOR_COMPLEX_METHODS) {
			return Optional.empty();
		}

		long invocationStatements = statements.stream().filter(
				statement -> AbapMethodCallRecognizer.parse(statement.ownStartTokens()).isPresent())
				.count();
		// One is added to the analyzer's result, so a result of 0 still gives a factor of 1 in the
		// product checked below.
		int complexity = CyclomaticComplexityAnalyzer.computeComplexity(controlFlowGraph.getEntities()) + 1;
		// The checks run in a fixed order and only the first failing one's message is returned.
		// Multiplying by 100.0 first makes the division floating-point. For example, 91
		// invocations in 100 statements is 91% and is filtered; exactly 90% passes.
		if ((100.0 * invocationStatements) / statementCount > MAX_INVOCATION_PERCENTAGE) {
			return Optional.of("Long method where over " + MAX_INVOCATION_PERCENTAGE + "% of statements are " +
					"invocation statements.");
		}

		// This is an int product. For example, 40 fields times 600 statements gives 24000, which
		// exceeds 20000.
		if (controlFlowGraph.getUsedGlobalVariables().size() * statementCount > MAX_STATEMENT_FIELD_PRODUCT) {
			return Optional.of("Many used field variables (" + controlFlowGraph.getUsedGlobalVariables().size()
					+ ") AND many statements (" + statementCount + "). Product of these values is greater than "
					+ MAX_STATEMENT_FIELD_PRODUCT);
		}

		// This is a long product because the invocation count is long. For example, 10 fields, 100
		// invocations and complexity 51 give 51000, which exceeds 50000. With no used fields this
		// check never fires.
		if (controlFlowGraph.getUsedGlobalVariables().size() * invocationStatements * complexity >
				MAX_FIELDS_STATEMENTS_COMPLEXITY_PRODUCT) {
			return Optional.of("Many used field variables (" + controlFlowGraph.getUsedGlobalVariables().size()
					+ ") AND many invocation statements (" + invocationStatements + ") AND high complexity (" +
					complexity + "). Product of these values is greater than " +
					MAX_FIELDS_STATEMENTS_COMPLEXITY_PRODUCT);
		}

		// This check is reached only when every product check passed.
		if (statementCount > MAX_STATEMENTS) {
			return Optional.of(
					"Very long method (statementCount=" + statementCount + " > " + MAX_STATEMENTS);
		}
		return Optional.empty();
	}
}

package org.solmerio.engine.sourcecode.analysis.shallowparsed;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.sourcecode.resource.ITokenElement;

/**
 * Computes the cyclomatic complexity of the methods: one plus the number of decisions (branching
 * and loop statements, case labels, catch clauses and short-circuit or conditional operators).
 */
public class CyclomaticComplexityAnalyzer extends ShallowParsedMethodMetricAnalyzerBase {

	/** The subtypes of entities that are decisions. */
	private static final Set<String> DECISION_SUBTYPES = new HashSet<>(Arrays.asList("if", "else if", "elseif",
			"for", "foreach", "while", "do", "loop", "case", "catch"));

	/** {@inheritDoc} */
	@Override
	protected double analyzeMethod(ITokenElement element, ShallowEntity method) {
		return 1 + computeComplexity(method.getChildren());
	}

	/** Returns the number of decisions in the entities and their descendants. */
	public static int computeComplexity(Collection<ShallowEntity> entities) {
		int decisions = 0;
		for (ShallowEntity entity : ShallowEntityTraversalUtils.listAllEntities(entities)) {
			if (DECISION_SUBTYPES.contains(entity.getSubtype().toLowerCase())) {
				decisions++;
			}
			List<IToken> ownTokens = new ArrayList<>(entity.ownStartTokens());
			ownTokens.addAll(entity.ownEndTokens());
			for (IToken token : ownTokens) {
				ETokenType type = token.getType();
				if (type == ETokenType.ANDAND || type == ETokenType.OROR || type == ETokenType.QUESTION) {
					decisions++;
				}
			}
		}
		return decisions;
	}

	/** {@inheritDoc} */
	@Override
	protected String getKey() {
		return "complexity";
	}

	/** {@inheritDoc} */
	@Override
	protected String getFindingGroupName() {
		return "Complex methods";
	}
}

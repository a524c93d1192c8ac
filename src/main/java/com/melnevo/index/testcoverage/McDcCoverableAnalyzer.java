/*
 * Builds the coverable MC/DC probes for one file straight from its shallow parse, without any
 * measured coverage. analyze creates a language-specific condition extractor and sub-condition
 * parser once, then walks the entity list. Each method entity adds one statement probe at its
 * start line. Each statement entity is handed to processStatement together with both parsers and
 * the shared probe list. There, return statements add a statement probe, and conditional
 * statements with an extractable condition add a decision probe. The filled list is returned
 * wrapped in a ProbeCoverageInfo.
 */
package com.melnevo.index.testcoverage;

import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.sourcecode.coverage.CoverageProbeBase;
import org.solmerio.engine.sourcecode.coverage.DecisionProbe;
import org.solmerio.engine.sourcecode.coverage.McDcCondition;
import org.solmerio.engine.sourcecode.coverage.ProbeCoverageInfo;
import org.solmerio.engine.sourcecode.coverage.SimpleStatementCoverageProbe;
import org.solmerio.engine.sourcecode.coverage.volume.ConditionalStatementSubtypes;
import org.solmerio.engine.sourcecode.coverage.volume.condition.Condition;
import org.solmerio.engine.sourcecode.coverage.volume.condition.ConditionParserFactory;
import org.solmerio.engine.sourcecode.coverage.volume.condition.IConditionExtractor;
import org.solmerio.engine.sourcecode.coverage.volume.condition.ISubConditionParser;

/**
 * Analyzer that collects McDc-coverable items in a file. Method signatures and
 * return statements are created with {@link SimpleStatementCoverageProbe}s and
 * MC/DC statements are created with {@link DecisionProbe}s, with each boolean
 * sub-condition in a decision underlying a {@link McDcCondition}, directly on
 * the shallow parse tree of the file.
 */
public class McDcCoverableAnalyzer {

	/** Analyzes the shallow entities. */
	public ProbeCoverageInfo analyze(TokenElementInfo elementInfo) throws SolmeRioException {
		// Shared by processStatement, which appends to it; probes keep the order in which entities
		// are listed.
		List<CoverageProbeBase> probes = new ArrayList<>();

		// Both parsers are built once per file from the file's language and reused for every
		// statement.
		IConditionExtractor conditionExtractor = ConditionParserFactory
				.createConditionExtractor(elementInfo.getLanguage());
		ISubConditionParser subConditionParser = ConditionParserFactory
				.createSubConditionParser(elementInfo.getLanguage());
		List<ShallowEntity> entities = ShallowEntityTraversalUtils.listAllEntities(elementInfo.getShallowEntities());
		for (ShallowEntity entity : entities) {
			// Entity types other than method and statement add nothing, so they do not count as
			// coverable.
			switch (entity.getType()) {
			case METHOD:
				probes.add(new SimpleStatementCoverageProbe(entity.getStartLine(), 0));
				break;
			case STATEMENT:
				processStatement(entity, conditionExtractor, subConditionParser, probes);
				break;
			default:
				break;
			}
		}

		return new ProbeCoverageInfo(false, probes);
	}

	private static void processStatement(ShallowEntity statement, IConditionExtractor conditionExtractor,
			ISubConditionParser subConditionParser, List<CoverageProbeBase> probes) throws SolmeRioException {
		// Only a simple statement named "return" counts; other simple statements yield no probe.
		if (statement.getSubtype().equals("simple statement") && statement.getName().equals("return")) {
			probes.add(new SimpleStatementCoverageProbe(statement.getStartLine(), 0));
		} else if (ConditionalStatementSubtypes.isConditionalStatement(statement)) {
			Condition condition = conditionExtractor.extractCondition(statement);
			// A conditional statement whose condition cannot be extracted yields no probe at all,
			// not even an empty decision probe.
			if (condition == null) {
				return;
			}

			DecisionProbe decisionProbe = new DecisionProbe(statement.getStartLine(), 0, 0);
			List<Condition> subConditions = subConditionParser.getSubConditions(condition);
			// Conditions are added only when there is more than one sub-condition, one per
			// sub-condition. For example, three sub-conditions give three McDcCondition entries,
			// while a single sub-condition leaves the decision probe with none.
			if (subConditions.size() > 1) {
				for (int i = 0; i < subConditions.size(); i++) {
					decisionProbe.addCondition(new McDcCondition(false, ""));
				}
			}
			probes.add(decisionProbe);
		}
	}
}

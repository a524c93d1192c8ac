/*
 * Reports a Formatting finding when a leaf statement (one without children) starts on a line where
 * a leaf statement visited earlier in traversal order ended. Each line is reported at most once.
 */
package org.solmerio.engine.sourcecode.analysis.shallowparsed;

import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.sourcecode.analysis.FindingAnalyzerBase;
import org.solmerio.engine.sourcecode.resource.ITokenElement;

/**
 * Finds lines holding more than one simple statement.
 */
public class ShallowParsedMultipleStatementsPerLineAnalyzer extends FindingAnalyzerBase {

	/** {@inheritDoc} */
	@Override
	protected void analyzeElement(ITokenElement element) throws SolmeRioException {
		List<ShallowEntity> entities = element.getShallowEntities(getLogger());
		if (entities == null) {
			return;
		}
		// endLines holds the end lines of the leaf statements seen so far; reportedLines blocks a
		// second finding on the same line.
		Set<Integer> endLines = new HashSet<>();
		Set<Integer> reportedLines = new HashSet<>();
		for (ShallowEntity statement : ShallowEntityTraversalUtils.listAllEntities(entities)) {
			if (statement.getType() != EShallowEntityType.STATEMENT || statement.hasChildren()) {
				continue;
			}
			int line = statement.getStartLine();
			if (endLines.contains(line) && reportedLines.add(line)) {
				createFinding(element, "Formatting", "Multiple statements in one line",
						"Multiple statements in one line", statement.getStartOffset(), statement.getEndOffset(),
						FINDINGS_KEY);
			}
			// This is recorded after the check, so a statement never matches its own end line.
			endLines.add(statement.getEndLine());
		}
	}
}

package com.melnevo.index.audit.analysis.redundantliterals;

import com.melnevo.index.findings.FindingsSynchronizerBase;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;

import java.util.LinkedHashMap;
import java.util.Map;

import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.lib.commons.collections.ListMap;

/** Reports literals that are repeated within a file instead of being defined once as a constant. */
@ASolmeRioProcessor(description = "Reports literals that are repeated within a file.")
public class RedundantLiteralFindingsSynchronizer extends FindingsSynchronizerBase {

	/** Findings group of the redundant literals. */
	public static final String FINDING_GROUP_NAME = "Redundant literals";

	/** Partition of the findings index. */
	private static final String FINDING_INDEX_PARTITION = "redundant-literals";

	/** Number of occurrences from which a literal is reported. */
	@ASolmeRioFieldParameter(parameter = "occurrences", attribute = "threshold", optional = true, description = "Number of occurrences in a file from which a literal is reported.")
	public int threshold = 3;

	/** Minimal length of the reported literals; shorter ones such as 0, 1 or "" are common and harmless. */
	@ASolmeRioFieldParameter(parameter = "literal", attribute = "min-length", optional = true, description = "Minimal length of the reported literals.")
	public int minLength = 3;

	/** {@inheritDoc} */
	@Override
	public Object process() throws SolmeRioException {
		ListMap<String, IndexFinding> findings = new ListMap<>();
		for (TokenElementInfo element : contentIndex.getValues(contentDelta.getAddedOrChangedKeysAsStrings())) {
			String uniformPath = element.getUniformPath();
			for (Map.Entry<String, Integer> entry : countLiterals(element).entrySet()) {
				if (entry.getValue() >= threshold) {
					findings.add(uniformPath, new IndexFinding(FINDING_GROUP_NAME, "Redundancy",
							"Literal " + entry.getKey() + " is used " + entry.getValue() + " times",
							new ElementLocation(uniformPath, uniformPath)));
				}
			}
		}
		synchronizeFindings(findings, FINDING_INDEX_PARTITION);
		return null;
	}

	/** Counts the occurrences of each literal of at least the minimal length in the given element. */
	private Map<String, Integer> countLiterals(TokenElementInfo element) {
		Map<String, Integer> counts = new LinkedHashMap<>();
		for (IToken token : element.getTokens()) {
			if (token.getType().getTokenClass() == ETokenType.ETokenClass.LITERAL
					&& token.getText().length() >= minLength) {
				counts.merge(token.getText(), 1, Integer::sum);
			}
		}
		return counts;
	}
}

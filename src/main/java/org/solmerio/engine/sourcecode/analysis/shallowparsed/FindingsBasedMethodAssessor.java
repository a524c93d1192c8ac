package org.solmerio.engine.sourcecode.analysis.shallowparsed;

import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.commons.findings.EFindingKeys;
import org.solmerio.engine.commons.findings.Finding;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.commons.node.NodeUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.resource.analysis.ElementAnalyzerBase;
import org.solmerio.engine.sourcecode.analysis.SLOCAnalyzer;
import org.solmerio.engine.sourcecode.resource.ITokenElement;
import org.solmerio.engine.sourcecode.resource.ITokenResource;
import org.solmerio.lib.commons.assessment.Assessment;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;

/**
 * Assesses the methods of each element by the findings in them: a method gets the worst color of
 * the findings (under the findings keys) overlapping its lines, green without findings; its weight
 * is its number of lines (or source lines). The element's assessment is stored under
 * {@link #writeKey}.
 */
public class FindingsBasedMethodAssessor extends ElementAnalyzerBase<ITokenResource, ITokenElement> {

	/** Whether methods are weighted by source lines instead of lines. */
	public boolean slocBased = false;

	/** The key under which the assessment is stored. */
	public String writeKey;

	/** The keys of the findings taken into account. */
	private final List<String> findingsKeys = new ArrayList<>();

	/** Adds a key of findings taken into account. */
	public void addFindingsKey(String key) {
		findingsKeys.add(key);
	}

	/** {@inheritDoc} */
	@Override
	protected void analyzeElement(ITokenElement element) throws SolmeRioException {
		List<ShallowEntity> entities = element.getShallowEntities(getLogger());
		Assessment assessment = new Assessment();
		if (entities != null) {
			List<Finding> findings = new ArrayList<>();
			for (String key : findingsKeys) {
				findings.addAll(NodeUtils.getTypedList(element, key, Finding.class));
			}
			for (ShallowEntity method : ShallowEntityTraversalUtils.selectEntities(entities,
					entity -> entity.getType() == EShallowEntityType.METHOD && !isInMethod(entity))) {
				int weight = slocBased ? SLOCAnalyzer.countSourceLines(method.includedTokens())
						: method.getEndLine() - method.getStartLine() + 1;
				assessment.add(assess(element, method, findings), weight);
			}
		}
		element.setValue(writeKey, assessment);
	}

	/** Returns whether the entity lies inside a method. */
	private static boolean isInMethod(ShallowEntity entity) {
		for (ShallowEntity parent = entity.getParent(); parent != null; parent = parent.getParent()) {
			if (parent.getType() == EShallowEntityType.METHOD) {
				return true;
			}
		}
		return false;
	}

	/** Returns the worst color of the findings overlapping the method (green if none). */
	private static ETrafficLightColor assess(ITokenElement element, ShallowEntity method, List<Finding> findings)
			throws SolmeRioException {
		int startLine = element.convertUnfilteredOffsetToLine(element.getUnfilteredOffset(method.getStartOffset()));
		int endLine = element.convertUnfilteredOffsetToLine(element.getUnfilteredOffset(method.getEndOffset()));
		ETrafficLightColor result = ETrafficLightColor.GREEN;
		for (Finding finding : findings) {
			Object color = finding.getValue(EFindingKeys.ASSESSMENT.toString());
			if (finding.getLocation() instanceof TextRegionLocation && color instanceof ETrafficLightColor) {
				TextRegionLocation location = (TextRegionLocation) finding.getLocation();
				if (location.getRawStartLine() <= endLine && location.getRawEndLine() >= startLine
						&& worse((ETrafficLightColor) color, result)) {
					result = (ETrafficLightColor) color;
				}
			}
		}
		return result;
	}

	/** Returns whether the first color is worse than the second (red, yellow, green). */
	private static boolean worse(ETrafficLightColor first, ETrafficLightColor second) {
		return rank(first) > rank(second);
	}

	/** Returns the severity rank of the color. */
	private static int rank(ETrafficLightColor color) {
		switch (color) {
		case RED:
			return 2;
		case YELLOW:
			return 1;
		default:
			return 0;
		}
	}

	/** {@inheritDoc} */
	@Override
	protected String[] getKeys() {
		return new String[] { writeKey };
	}
}

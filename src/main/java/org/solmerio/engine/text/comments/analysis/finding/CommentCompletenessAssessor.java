package org.solmerio.engine.text.comments.analysis.finding;

import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.sourcecode.resource.ITokenElement;
import org.solmerio.lib.commons.assessment.Assessment;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;

/**
 * Assesses the comment completeness of each element: green for each selected entity with
 * interface comment, red for each without, in total ("comment-completeness") and per kind
 * ("comment-completeness-types", "-methods", "-attributes").
 */
public class CommentCompletenessAssessor extends CommentCompletenessFindingsAnalyzer {

	/** The key of the total assessment. */
	private static final String KEY = "comment-completeness";

	/** {@inheritDoc} */
	@Override
	protected void analyzeElement(ITokenElement element) throws SolmeRioException {
		for (String key : getKeys()) {
			element.setValue(key, new Assessment());
		}
		super.analyzeElement(element);
	}

	/** {@inheritDoc} */
	@Override
	protected void handleUncommented(ITokenElement element, ShallowEntity entity) {
		assess(element, entity, ETrafficLightColor.RED);
	}

	/** {@inheritDoc} */
	@Override
	protected void handleCommented(ITokenElement element, ShallowEntity entity) {
		assess(element, entity, ETrafficLightColor.GREEN);
	}

	/** Adds the color of the entity to the total and to its kind's assessment. */
	private static void assess(ITokenElement element, ShallowEntity entity, ETrafficLightColor color) {
		((Assessment) element.getValue(KEY)).add(color, 1);
		Object kindAssessment = element.getValue(KEY + "-" + entity.getType().name().toLowerCase() + "s");
		if (kindAssessment instanceof Assessment) {
			((Assessment) kindAssessment).add(color, 1);
		}
	}

	/** {@inheritDoc} */
	@Override
	protected String[] getKeys() {
		return new String[] { KEY, KEY + "-types", KEY + "-methods", KEY + "-attributes" };
	}
}

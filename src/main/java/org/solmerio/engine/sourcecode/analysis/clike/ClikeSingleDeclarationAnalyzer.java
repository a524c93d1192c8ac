/*
 * Reports each attribute or local variable declaration that declares more than one variable, with
 * a Formatting finding spanning the whole declaration entity.
 */
package org.solmerio.engine.sourcecode.analysis.clike;

import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;
import eu.galriro.check.framework.typetracker.TypeInfoExtractorFactory;

import java.util.List;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.sourcecode.analysis.FindingAnalyzerBase;
import org.solmerio.engine.sourcecode.resource.ITokenElement;

/**
 * Finds declarations of several variables in one statement (<code>int a, b;</code>) in languages
 * with C syntax.
 */
public class ClikeSingleDeclarationAnalyzer extends FindingAnalyzerBase {

	/** {@inheritDoc} */
	@Override
	protected void analyzeElement(ITokenElement element) throws SolmeRioException {
		List<ShallowEntity> entities = element.getShallowEntities(getLogger());
		// Without a shallow parse result for the element there is nothing to check.
		if (entities == null) {
			return;
		}
		// Flattens the entity tree so declarations nested in methods and types are visited too.
		for (ShallowEntity entity : ShallowEntityTraversalUtils.listAllEntities(entities)) {
			// The type info extractor for the element's language lists the variables one entity
			// declares; for int a, b; it yields two, which exceeds one and triggers the finding.
			if ((entity.getType() == EShallowEntityType.ATTRIBUTE || entity.getSubtype().equals("local variable"))
					&& TypeInfoExtractorFactory.getTypeInfoExtractor(element.getLanguage(), null, getLogger())
							.extract(entity).size() > 1) {
				createFinding(element, "Formatting", "Multiple declarations",
						"Multiple variables should not be declared in one statement", entity.getStartOffset(),
						entity.getEndOffset(), FINDINGS_KEY);
			}
		}
	}
}

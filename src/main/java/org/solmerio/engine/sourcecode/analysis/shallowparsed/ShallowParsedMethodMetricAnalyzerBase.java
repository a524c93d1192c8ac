package org.solmerio.engine.sourcecode.analysis.shallowparsed;

import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.util.List;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.resource.analysis.NumericMetricAnalyzerBase;
import org.solmerio.engine.resource.util.ResourceUtils;
import org.solmerio.engine.sourcecode.resource.ITokenElement;
import org.solmerio.engine.sourcecode.resource.ITokenResource;

/**
 * Base class of analyzers of a metric per method of the shallow-parsed elements: each method's
 * value is checked against the thresholds at the method's location; the element's value is the
 * maximum.
 */
public abstract class ShallowParsedMethodMetricAnalyzerBase
		extends NumericMetricAnalyzerBase<ITokenResource, ITokenElement> {

	/** {@inheritDoc} */
	@Override
	protected double analyze(ITokenElement element) throws SolmeRioException {
		List<ShallowEntity> entities = element.getShallowEntities(getLogger());
		if (entities == null) {
			return 0;
		}
		double maximum = 0;
		for (ShallowEntity method : ShallowEntityTraversalUtils.listEntitiesOfType(entities,
				EShallowEntityType.METHOD)) {
			double value = analyzeMethod(element, method);
			reportValue(element, value, ResourceUtils.createTextRegionLocationForFilteredOffsets(element,
					method.getStartOffset(), method.getEndOffset()));
			maximum = Math.max(maximum, value);
		}
		return maximum;
	}

	/** Returns the metric value of the method. */
	protected abstract double analyzeMethod(ITokenElement element, ShallowEntity method) throws SolmeRioException;
}

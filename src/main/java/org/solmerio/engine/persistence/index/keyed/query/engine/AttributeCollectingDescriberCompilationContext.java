package org.solmerio.engine.persistence.index.keyed.query.engine;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import org.solmerio.engine.persistence.index.keyed.EKeyedObjectType;
import org.solmerio.engine.persistence.index.keyed.IKeyedObjectDescriber;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Compilation context on the objects themselves (through their describer)
 * that collects the attributes a query reads: those compared with exactly one
 * value and all others.
 */
public class AttributeCollectingDescriberCompilationContext<T> extends CompilationContextBase<T> {

	/** The describer. */
	private final IKeyedObjectDescriber<T> describer;

	/** Attributes read for other than one exact value, in order of first use. */
	private final List<String> multiAccessedAttributes = new ArrayList<>();

	/** Attributes compared with exactly one value, with that value. */
	private final PairList<String, String> exactValueAttributes = new PairList<>();

	/** Constructor. */
	public AttributeCollectingDescriberCompilationContext(IKeyedObjectDescriber<T> describer) {
		this.describer = describer;
	}

	/** {@inheritDoc} */
	@Override
	public EKeyedObjectType getAttributeType(String attribute) {
		return describer.getType(attribute);
	}

	/** {@inheritDoc} */
	@Override
	public Function<T, String> getAttributeAccessor(String attribute, String comparisonValue) {
		if (comparisonValue != null) {
			exactValueAttributes.add(attribute, comparisonValue);
		} else if (!multiAccessedAttributes.contains(attribute)) {
			multiAccessedAttributes.add(attribute);
		}
		return describer.getValueAccessor(attribute);
	}

	/** Returns the attributes read for other than one exact value. */
	public List<String> getMultiAccessedAttributes() {
		return multiAccessedAttributes;
	}

	/** Returns the attributes compared with exactly one value, with that value. */
	public PairList<String, String> getExactValueAttributes() {
		return exactValueAttributes;
	}
}

package eu.galriro.solmerio.engine.testgap.analysis.feature;

/**
 * Base class of features: identifiers of code elements (methods) as test tools report them. Two
 * features of the same class are equal if their printed forms are.
 */
public abstract class FeatureBase {

	/** {@inheritDoc} */
	@Override
	public abstract String toString();

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object other) {
		return other != null && other.getClass() == getClass() && other.toString().equals(toString());
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		return toString().hashCode();
	}
}

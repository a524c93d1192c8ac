package eu.galriro.solmerio.engine.testgap.analysis.feature;

public abstract class UniqueSingleKeyFeatureBase extends FeatureBase {

	/**
	 * An unique key which identifies the element (class or method) this feature
	 * represents
	 */
	protected final String methodKey;

	/** Constructor */
	public UniqueSingleKeyFeatureBase(String methodKey) {
		this.methodKey = methodKey;
	}

	/**
	 * The key itself is the printed form of every such feature.
	 */
	@Override
	public String toString() {
		return methodKey;
	}
}

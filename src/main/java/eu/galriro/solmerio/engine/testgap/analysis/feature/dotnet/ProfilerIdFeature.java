package eu.galriro.solmerio.engine.testgap.analysis.feature.dotnet;

import eu.galriro.solmerio.engine.testgap.analysis.feature.FeatureBase;

/**
 * A .NET method as the profiler reports it: the assembly and the method's metadata token.
 */
public class ProfilerIdFeature extends FeatureBase {

	/** The name of the assembly. */
	private final String assemblyName;

	/** The metadata token of the method. */
	private final String methodToken;

	/** Constructor. */
	public ProfilerIdFeature(String assemblyName, String methodToken) {
		this.assemblyName = assemblyName;
		this.methodToken = methodToken;
	}

	/** Returns the name of the assembly. */
	public String getAssemblyName() {
		return assemblyName;
	}

	/** Returns the metadata token of the method. */
	public String getMethodToken() {
		return methodToken;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return assemblyName + ":" + methodToken;
	}
}

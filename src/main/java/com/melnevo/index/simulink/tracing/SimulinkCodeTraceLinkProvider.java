package com.melnevo.index.simulink.tracing;

/**
 * Provider of the links from code generated from Simulink models to the model elements (resolved through the
 * {@link TracelinkAbbreviationIndex}). The bundle registers its constructor as factory with the token element
 * service; no caller in the code asks a provider for links, so it has no further members.
 */
public class SimulinkCodeTraceLinkProvider {
	// created by the factory registered in com.melnevo.index.BundleContext
}

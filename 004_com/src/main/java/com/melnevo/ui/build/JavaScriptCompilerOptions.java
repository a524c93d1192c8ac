package com.melnevo.ui.build;

/** Various options for customizing JavaScript compilation. */
public class JavaScriptCompilerOptions {

	/** Constant for the default compiler options. */
	public static final JavaScriptCompilerOptions DEFAULT_JAVASCRIPT_COMPILER_OPTIONS = new JavaScriptCompilerOptions(
			false, false);

	private final boolean instrumentForCoverage;
	private final boolean createSourceMaps;

	public JavaScriptCompilerOptions(boolean instrumentForCoverage, boolean createSourceMaps) {
		this.instrumentForCoverage = instrumentForCoverage;
		this.createSourceMaps = createSourceMaps;
	}

	/** Returns whether the compiled JS file should allow for collecting coverage. */
	public boolean shouldInstrumentForCoverage() {
		return instrumentForCoverage;
	}

	/** Whether source maps should be created. */
	public boolean shouldCreateSourceMaps() {
		return createSourceMaps;
	}

	@Override
	public String toString() {
		// The checksum of a compilation includes this string, so every option field must appear
		// here. Changing the format changes every checksum computed from it.
		return "JavaScriptCompilerOptions [instrumentForCoverage=" + instrumentForCoverage + ", createSourceMaps="
				+ createSourceMaps + "]";
	}

}

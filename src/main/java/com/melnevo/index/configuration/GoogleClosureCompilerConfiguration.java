package com.melnevo.index.configuration;

/** Configuration of the findings that Google Closure Compiler reports bring in. */
public class GoogleClosureCompilerConfiguration {

	/** The levels of the errors of a Closure Compiler report that become findings. */
	public enum ECheckLevel {

		/** Warnings of the compiler. */
		WARNING("Warning"),

		/** Errors of the compiler. */
		ERROR("Error");

		/** The category (and group) of the findings of this level. */
		public final String findingCategory;

		/** Constructor. */
		ECheckLevel(String findingCategory) {
			this.findingCategory = findingCategory;
		}
	}
}

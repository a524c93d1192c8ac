package com.melnevo.index.upload.google_closure.data;

import javax.annotation.Nullable;

/** A single error produced by the Google Closure Compiler. */
public class GoogleClosureCompilerError {

	/** The severity of the error. */
	public final String level;

	/**
	 * The description of the error, e.g. a description of the missing or wrong
	 * type.
	 */
	@Nullable
	public final String description;

	/** The name of the source file containing the error. */
	@Nullable
	public final String source;

	/** The line within the source where the error occurred. */
	@Nullable
	public final Integer line;

	/** The column within the line where the error occurred. */
	@Nullable
	public final Integer column;

	/** Creates a google closure error from its properties. */
	public GoogleClosureCompilerError(String level, String description, String source, Integer line, Integer column) {
		// Values are stored as given, without checks. Line and column are boxed so that an absent
		// position can stay null instead of becoming 0.
		this.level = level;
		this.description = description;
		this.source = source;
		this.line = line;
		this.column = column;
	}
}

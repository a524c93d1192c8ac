package com.melnevo.service.audit.dotgraph;

import java.util.Set;

/** Writes the exception hierarchy of Java code. */
public class ExporterJavaExceptions extends ExporterExceptionsBase {

	/** The base exceptions of the Java library. */
	private static final Set<String> LIBRARY_EXCEPTIONS = Set.of("Throwable", "Exception", "RuntimeException",
			"Error", "IOException", "IllegalArgumentException", "IllegalStateException");

	/** {@inheritDoc} */
	@Override
	protected Set<String> getLibraryExceptions() {
		return LIBRARY_EXCEPTIONS;
	}
}

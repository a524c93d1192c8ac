package com.melnevo.service.audit.dotgraph;

import java.util.Set;

/** Writes the exception hierarchy of C# code. */
public class ExporterCSharpExceptions extends ExporterExceptionsBase {

	/** The base exceptions of the .NET library. */
	private static final Set<String> LIBRARY_EXCEPTIONS = Set.of("Exception", "System.Exception", "SystemException",
			"ApplicationException", "ArgumentException", "InvalidOperationException", "IOException");

	/** {@inheritDoc} */
	@Override
	protected Set<String> getLibraryExceptions() {
		return LIBRARY_EXCEPTIONS;
	}
}

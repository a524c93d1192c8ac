package com.melnevo.ui.build.compiler;

import org.solmerio.engine.core.core.SolmeRioException;

/** Exception thrown when JavaScript or Soy files can not be compiled. */
public class CompilationException extends SolmeRioException {

	/** Version for serialization. */
	private static final long serialVersionUID = 1;

	/** Constructor. */
	public CompilationException(String message) {
		super(message);
	}

	/** Constructor. */
	public CompilationException(Exception cause) {
		super(cause);
	}
}

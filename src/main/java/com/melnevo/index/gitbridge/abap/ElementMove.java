package com.melnevo.index.gitbridge.abap;

import org.solmerio.engine.abap.UniqueAbapElementName;

/** The move of an ABAP element from one package path to another. */
public class ElementMove {

	/** The moved element. */
	private final UniqueAbapElementName element;

	/** The package path the element was in. */
	private final String sourcePath;

	/** The package path the element is in now. */
	private final String destinationPath;

	/** Constructor. */
	public ElementMove(UniqueAbapElementName element, String sourcePath, String destinationPath) {
		this.element = element;
		this.sourcePath = sourcePath;
		this.destinationPath = destinationPath;
	}

	/** Returns the moved element. */
	public UniqueAbapElementName getElement() {
		return element;
	}

	/** Returns the package path the element was in. */
	public String getSourcePath() {
		return sourcePath;
	}

	/** Returns the package path the element is in now. */
	public String getDestinationPath() {
		return destinationPath;
	}
}

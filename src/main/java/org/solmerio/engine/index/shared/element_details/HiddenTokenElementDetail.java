package org.solmerio.engine.index.shared.element_details;

/** Marks an element of a hidden element connector: it is analysed but not shown. */
public class HiddenTokenElementDetail extends TokenElementDetailBase {

	/** SVUID */
	private static final long serialVersionUID = 1;
}

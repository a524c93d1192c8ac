package org.solmerio.lib.commons.graph;

/** Thrown if Graphviz fails to render a graph. */
public class GraphvizException extends Exception {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public GraphvizException(String message) {
		super(message);
	}
}

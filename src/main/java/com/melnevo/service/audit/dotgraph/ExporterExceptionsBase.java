package com.melnevo.service.audit.dotgraph;

import java.util.ArrayList;
import java.util.Set;
import java.util.TreeSet;

import org.solmerio.lib.commons.collections.Pair;

/**
 * Writes the hierarchy of the exception classes of a language as DOT graph: an edge from each exception to
 * the exception it extends. The exceptions of the language's library are drawn gray.
 */
public abstract class ExporterExceptionsBase {

	/** Returns the DOT graph of the pairs of exception and the exception it extends. */
	public String exportExceptionPairs(ArrayList<Pair<String, String>> exceptionPairs) {
		Set<String> nodes = new TreeSet<>();
		StringBuilder edges = new StringBuilder();
		for (Pair<String, String> pair : exceptionPairs) {
			nodes.add(pair.getFirst());
			nodes.add(pair.getSecond());
			edges.append("  ").append(quote(pair.getFirst())).append(" -> ").append(quote(pair.getSecond()))
					.append(";\n");
		}
		StringBuilder graph = new StringBuilder("digraph exceptions {\n  rankdir=BT;\n  node [shape=box];\n");
		for (String node : nodes) {
			graph.append("  ").append(quote(node));
			if (getLibraryExceptions().contains(node)) {
				graph.append(" [style=filled, fillcolor=lightgray]");
			}
			graph.append(";\n");
		}
		return graph.append(edges).append("}\n").toString();
	}

	/** Returns the name quoted for DOT. */
	private static String quote(String name) {
		return "\"" + name.replace("\"", "\\\"") + "\"";
	}

	/** Returns the names of the exceptions of the language's library. */
	protected abstract Set<String> getLibraryExceptions();
}

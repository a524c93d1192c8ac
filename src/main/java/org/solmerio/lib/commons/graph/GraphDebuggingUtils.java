package org.solmerio.lib.commons.graph;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.Function;

/** Writes graphs in the DOT language (for rendering with {@link GraphvizGenerator}) to debug them. */
public class GraphDebuggingUtils {

	/**
	 * Returns the DOT graph of the nodes reachable from the root through the
	 * successor edges and the nested-graph walker (edges to nested graphs are
	 * drawn dashed).
	 */
	public static <T> String getDotString(T root, Function<Object, ?> idProvider,
			Function<? super T, ? extends Collection<? extends T>> nestedWalker,
			Function<? super T, ? extends Collection<? extends T>> successorProvider) {
		StringBuilder dot = new StringBuilder("digraph G {\n");
		Set<T> visited = new LinkedHashSet<>();
		Deque<T> work = new ArrayDeque<>();
		work.add(root);
		while (!work.isEmpty()) {
			T node = work.poll();
			if (!visited.add(node)) {
				continue;
			}
			String id = quote(idProvider.apply(node));
			dot.append("  ").append(id).append(";\n");
			for (T successor : emptyIfNull(successorProvider.apply(node))) {
				dot.append("  ").append(id).append(" -> ").append(quote(idProvider.apply(successor))).append(";\n");
				work.add(successor);
			}
			for (T nested : emptyIfNull(nestedWalker.apply(node))) {
				dot.append("  ").append(id).append(" -> ").append(quote(idProvider.apply(nested)))
						.append(" [style=dashed];\n");
				work.add(nested);
			}
		}
		return dot.append("}\n").toString();
	}

	/** Returns the collection, or an empty set for null. */
	private static <T> Collection<? extends T> emptyIfNull(Collection<? extends T> collection) {
		if (collection == null) {
			return new LinkedHashSet<>();
		}
		return collection;
	}

	/** Returns the id as quoted DOT identifier. */
	private static String quote(Object id) {
		return "\"" + String.valueOf(id).replace("\"", "\\\"") + "\"";
	}
}

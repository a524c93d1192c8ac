package org.solmerio.lib.commons.visitor;

import java.util.Collection;
import java.util.function.Consumer;
import java.util.function.Function;

/** Utility methods to visit trees. */
public class VisitorUtils {

	/**
	 * Calls the visitor for each leaf (a node without children) below and
	 * including the root, depth first.
	 */
	public static <T> void visitLeaves(T root, Function<? super T, ? extends Collection<? extends T>> getChildren,
			Consumer<? super T> visitor) {
		Collection<? extends T> children = getChildren.apply(root);
		if (children == null || children.isEmpty()) {
			visitor.accept(root);
			return;
		}
		for (T child : children) {
			visitLeaves(child, getChildren, visitor);
		}
	}
}

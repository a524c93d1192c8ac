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
	@SuppressWarnings("unchecked")
	public static <T> void visitLeaves(T root, Function<? super T, ? extends Collection<?>> getChildren,
			Consumer<? super T> visitor) {
		Collection<?> children = getChildren.apply(root);
		if (children == null || children.isEmpty()) {
			visitor.accept(root);
			return;
		}
		for (Object child : children) {
			visitLeaves((T) child, getChildren, visitor);
		}
	}
}

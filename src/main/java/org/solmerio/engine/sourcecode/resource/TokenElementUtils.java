package org.solmerio.engine.sourcecode.resource;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.resource.IResource;

/**
 * Utility methods for trees of source code resources.
 */
public class TokenElementUtils {

	/** Returns the source code elements in the tree below the resource (in pre-order). */
	public static List<ITokenElement> listTokenElements(IResource resource) {
		List<ITokenElement> result = new ArrayList<>();
		collect(resource, result);
		return result;
	}

	/** Adds the source code elements below the resource to the list. */
	private static void collect(IResource resource, List<ITokenElement> result) {
		if (resource instanceof ITokenElement) {
			result.add((ITokenElement) resource);
		}
		for (IResource child : resource.getChildren()) {
			collect(child, result);
		}
	}
}

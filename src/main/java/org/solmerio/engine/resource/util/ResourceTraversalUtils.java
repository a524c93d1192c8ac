package org.solmerio.engine.resource.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.resource.IResource;
import org.solmerio.engine.resource.text.ITextElement;

/**
 * Utility methods for traversing resource trees.
 */
public class ResourceTraversalUtils {

	/** Returns the text elements of the tree (in pre-order). */
	public static List<ITextElement> listTextElements(IResource root) {
		return listElements(root, ITextElement.class);
	}

	/** Returns the elements of the given type in the tree, by uniform path. */
	public static <E extends ITextElement> Map<String, E> createUniformPathToElementMap(IResource root,
			Class<E> elementType) {
		Map<String, E> result = new LinkedHashMap<>();
		for (E element : listElements(root, elementType)) {
			result.put(element.getUniformPath(), element);
		}
		return result;
	}

	/** Returns the resources of the given type in the tree (in pre-order). */
	private static <E> List<E> listElements(IResource resource, Class<E> type) {
		List<E> result = new ArrayList<>();
		if (type.isInstance(resource)) {
			result.add(type.cast(resource));
		}
		for (IResource child : resource.getChildren()) {
			result.addAll(listElements(child, type));
		}
		return result;
	}
}

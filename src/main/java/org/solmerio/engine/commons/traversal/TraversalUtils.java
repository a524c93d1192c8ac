package org.solmerio.engine.commons.traversal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.commons.node.ISolmeRioNode;
import org.solmerio.engine.sourcecode.resource.ITokenElement;
import org.solmerio.engine.sourcecode.resource.ITokenResource;

/** Traversals of node and resource trees. */
public class TraversalUtils {

	/** Returns the leaves below the node (the node itself if it has no children), depth first. */
	public static List<ISolmeRioNode> listLeavesDepthFirst(ISolmeRioNode node) {
		List<ISolmeRioNode> leaves = new ArrayList<>();
		collectLeaves(node, leaves);
		return leaves;
	}

	/** Adds the leaves below the node to the list. */
	private static void collectLeaves(ISolmeRioNode node, List<ISolmeRioNode> leaves) {
		if (!node.hasChildren()) {
			leaves.add(node);
			return;
		}
		for (ISolmeRioNode child : node.getChildren()) {
			collectLeaves(child, leaves);
		}
	}

	/** Returns the token elements below the resource by id. */
	public static Map<String, ITokenResource> createIdToLeafNodeMap(ITokenResource resource) {
		Map<String, ITokenResource> elements = new HashMap<>();
		collectElements(resource, elements);
		return elements;
	}

	/** Adds the token elements below the resource to the map. */
	private static void collectElements(ITokenResource resource, Map<String, ITokenResource> elements) {
		if (resource instanceof ITokenElement) {
			elements.put(resource.getId(), (ITokenElement) resource);
		}
		if (resource.getChildren() == null) {
			return;
		}
		for (Object child : resource.getChildren()) {
			if (child instanceof ITokenResource) {
				collectElements((ITokenResource) child, elements);
			}
		}
	}
}

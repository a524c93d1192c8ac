/*
 * Builds JSON text by hand in a StringBuilder, used for MethodBasedTreeMapNode trees. Every append
 * overload writes a quoted key, a colon, the value and then a trailing comma. Whoever opens an
 * object or array must therefore delete the last comma before closing it. appendTreeMapNode writes
 * one node's fields and calls serializeChildren, which calls appendTreeMapNode again for each
 * child, so the whole subtree is written depth-first.
 */
package com.melnevo.service.metrics.treemap;

import java.util.List;

import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.treemap.ITreeMapNode;

/**
 * Serializes {@link MethodBasedTreeMapNode}s to json format.
 */
public class MethodBasedTreeMapSerializationUtils {

	/** Appends "key" to the given {@link StringBuilder}, ready the next char to be a value entry. */
	public static StringBuilder appendKey(StringBuilder stringBuilder, String key) {
		// The key is written as given, with no escaping; every caller here passes a literal
		// identifier.
		return stringBuilder.append("\"").append(key).append("\":");
	}

	/** Appends {@link MethodBasedTreeMapNode} to the given {@link StringBuilder} */
	public static StringBuilder append(StringBuilder stringBuilder, String key, MethodBasedTreeMapNode rootNode) {
		appendKey(stringBuilder, key);
		return appendTreeMapNode(rootNode, stringBuilder).append(",");
	}

	/** Appends a string (escaped as JSON string literal) to the given {@link StringBuilder} */
	public static StringBuilder append(StringBuilder jsonStringBuilder, String key, String value) {
		// serializeToJSON supplies the quotes and escaping for the string value.
		return appendKey(jsonStringBuilder, key).append(JsonUtils.serializeToJSON(value)).append(",");
	}

	/** Appends a CommitDescriptor to the given {@link StringBuilder} */
	public static StringBuilder append(StringBuilder jsonStringBuilder, String key, CommitDescriptor commit) {
		// The commit writes its own JSON via toJson, and it is embedded as is.
		return appendKey(jsonStringBuilder, key).append(commit.toJson()).append(",");
	}

	/** Appends a double to the given {@link StringBuilder} */
	public static StringBuilder append(StringBuilder jsonStringBuilder, String key, double value) {
		return appendKey(jsonStringBuilder, key).append(value).append(',');
	}

	/** Appends a long to the given {@link StringBuilder} */
	public static StringBuilder append(StringBuilder jsonStringBuilder, String key, long value) {
		return appendKey(jsonStringBuilder, key).append(value).append(',');
	}

	private static StringBuilder appendTreeMapNode(MethodBasedTreeMapNode node, StringBuilder stringBuilder) {
		stringBuilder.append("{");
		MethodBasedTreeMapSerializationUtils.append(stringBuilder, "uniformPath", node.getUniformPath());
		MethodBasedTreeMapSerializationUtils.append(stringBuilder, "methodName", node.getMethodName());
		// The state is written as the enum constant's name, as a JSON string.
		MethodBasedTreeMapSerializationUtils.append(stringBuilder, "state", node.getState().name());
		long count = node.getCount();
		// When the count is NO_COUNT_AVAILABLE (-1), the "count" key is left out entirely rather
		// than written as -1.
		if (count != MethodBasedTreeMapNode.NO_COUNT_AVAILABLE) {
			MethodBasedTreeMapSerializationUtils.append(stringBuilder, "count", count);
		}
		MethodBasedTreeMapSerializationUtils.append(stringBuilder, "start", node.getRegion().getStart());
		MethodBasedTreeMapSerializationUtils.append(stringBuilder, "end", node.getRegion().getEnd());
		MethodBasedTreeMapSerializationUtils.append(stringBuilder, "x", node.getX());
		MethodBasedTreeMapSerializationUtils.append(stringBuilder, "y", node.getY());
		MethodBasedTreeMapSerializationUtils.append(stringBuilder, "width", node.getWidth());
		MethodBasedTreeMapSerializationUtils.append(stringBuilder, "height", node.getHeight());
		// The "children" key is written only for nodes that have children, so leaves have no
		// children entry.
		if (!CollectionUtils.isNullOrEmpty(node.getChildren())) {
			serializeChildren(node, stringBuilder);
		}
		// This drops the comma after the last field. One always exists because uniformPath and the
		// other fields are written unconditionally. For example, {…"height":2.0, becomes
		// {…"height":2.0}.
		stringBuilder.deleteCharAt(stringBuilder.length() - 1);
		return stringBuilder.append("}");
	}

	private static void serializeChildren(MethodBasedTreeMapNode rootNode, StringBuilder result) {
		List<ITreeMapNode<Void>> children = rootNode.getChildren();
		appendKey(result, "children").append("[");
		for (int i = 0; i < children.size(); i++) {
			// Every child must be a MethodBasedTreeMapNode; any other node type fails this cast.
			MethodBasedTreeMapNode child = (MethodBasedTreeMapNode) children.get(i);
			appendTreeMapNode(child, result).append(",");
		}
		// This removes the comma after the last child. The caller's non-empty check guarantees
		// there is one, so the "[" is never deleted.
		result.deleteCharAt(result.length() - 1);
		// The comma after "]" keeps the field convention, and the enclosing appendTreeMapNode
		// deletes it.
		result.append("],");
	}
}

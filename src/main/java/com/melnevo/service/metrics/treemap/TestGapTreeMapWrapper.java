/*
 * Bundles a method-based treemap with per-state counters, a ratio and an end commit, so one JSON
 * string can carry all of them. serializeToJson writes each part as a key using the trailing-comma
 * convention of MethodBasedTreeMapSerializationUtils. It then deletes the final comma and closes
 * the object.
 */
package com.melnevo.service.metrics.treemap;

import com.melnevo.index.testgap.ETestGapState;

import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.js_export.ExportAsType;
import org.solmerio.engine.index.shared.js_export.ExportToJavaScript;
import org.solmerio.lib.commons.collections.CounterSet;

/**
 * Just wraps the treemap and the state counters to be able to send one string representation for both.
 */
@ExportToJavaScript
public class TestGapTreeMapWrapper {
	private final MethodBasedTreeMapNode treemap;
	/**
	 * The counter is exported to JavaScript as a plain object that maps state names to numbers.
	 */
	@ExportAsType("!Object<string, number>")
	private final CounterSet<ETestGapState> stateCounter;
	private final double ratio;
	private CommitDescriptor endCommit;

	public TestGapTreeMapWrapper(MethodBasedTreeMapNode treemap, CounterSet<ETestGapState> stateCounter, double ratio,
			CommitDescriptor endCommit) {
		this.treemap = treemap;
		this.stateCounter = stateCounter;
		this.ratio = ratio;
		this.endCommit = endCommit;
	}

	/** Creates a JSON representation of the tree-map. */
	public String serializeToJson() {
		StringBuilder result = new StringBuilder();
		result.append("{");
		appendCounters(result, "stateCounter", stateCounter);
		MethodBasedTreeMapSerializationUtils.append(result, "ratio", ratio);
		MethodBasedTreeMapSerializationUtils.append(result, "endCommit", endCommit);
		MethodBasedTreeMapSerializationUtils.append(result, "treemap", treemap);
		// This removes the comma after the "treemap" entry, the last one written.
		result.deleteCharAt(result.length() - 1);
		return result.append("}").toString();
	}

	private static void appendCounters(StringBuilder builder, String key, CounterSet<ETestGapState> counters) {
		MethodBasedTreeMapSerializationUtils.appendKey(builder, key);
		// Only states present in the counter become keys, each mapped to its count.
		Map<ETestGapState, Integer> map = counters.getKeys().stream()
				.collect(Collectors.toMap(Function.identity(), k -> counters.getValue(k)));
		builder.append(JsonUtils.serializeToJSON(map));
		builder.append(",");
	}

	/** Returns the tree-map. */
	public MethodBasedTreeMapNode getTreemap() {
		return treemap;
	}

	/** Returns the state counter. */
	public CounterSet<ETestGapState> getStateCounter() {
		return stateCounter;
	}

	/** Returns the ratio. */
	public Double getRatio() {
		// The primitive ratio is boxed to a Double on return.
		return ratio;
	}

}

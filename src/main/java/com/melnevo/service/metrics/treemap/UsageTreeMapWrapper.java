package com.melnevo.service.metrics.treemap;

import java.nio.charset.StandardCharsets;

import org.solmerio.engine.index.shared.js_export.ExportToJavaScript;

/** The usage treemap of methods with the highest execution count and the fraction of unused methods. */
@ExportToJavaScript
public class UsageTreeMapWrapper {

	/** The treemap. */
	private final MethodBasedTreeMapNode treemap;

	/** The highest execution count of a method. */
	private final long maximumCount;

	/** The fraction (0 to 1) of the methods that were never executed. */
	private final double unusedPercentage;

	/** Constructor. */
	public UsageTreeMapWrapper(MethodBasedTreeMapNode treemap, long maximumCount, double unusedPercentage) {
		this.treemap = treemap;
		this.maximumCount = maximumCount;
		this.unusedPercentage = unusedPercentage;
	}

	/** Returns the wrapper as UTF-8 encoded JSON. */
	public byte[] serializeToJson() {
		StringBuilder result = new StringBuilder("{");
		MethodBasedTreeMapSerializationUtils.append(result, "maximumCount", maximumCount);
		MethodBasedTreeMapSerializationUtils.append(result, "unusedPercentage", unusedPercentage);
		MethodBasedTreeMapSerializationUtils.append(result, "treemap", treemap);
		// each value ends with a comma
		result.deleteCharAt(result.length() - 1);
		return result.append("}").toString().getBytes(StandardCharsets.UTF_8);
	}
}

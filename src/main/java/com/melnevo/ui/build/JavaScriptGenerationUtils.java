package com.melnevo.ui.build;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.solmerio.lib.commons.string.StringUtils;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/** Generates Closure JavaScript that exports Java enums and constants to the UI code. */
public class JavaScriptGenerationUtils {

	/**
	 * Serializes the data of enum instances; references to classes and callbacks (fields of interface types
	 * other than collections) are no data and are left out.
	 */
	private static final Gson INSTANCE_GSON = new GsonBuilder().setExclusionStrategies(new ExclusionStrategy() {
		@Override
		public boolean shouldSkipField(FieldAttributes field) {
			Class<?> type = field.getDeclaredClass();
			return type == Class.class || (type.isInterface() && !Collection.class.isAssignableFrom(type)
					&& !Map.class.isAssignableFrom(type));
		}

		@Override
		public boolean shouldSkipClass(Class<?> type) {
			return false;
		}
	}).create();

	/**
	 * Returns a Closure enum that provides the Java enum under the namespace, e.g. for namespace "ts.base":
	 * <code>ts.base.EColor = {RED: 'RED', ...}</code>.
	 */
	public static String generateEnumJS(Class<? extends Enum<?>> enumClass, String namespace) {
		StringBuilder result = new StringBuilder();
		String enumName = namespace + "." + enumClass.getSimpleName();
		appendEnumHeader(enumName, "string", result);
		Enum<?>[] constants = enumClass.getEnumConstants();
		for (int i = 0; i < constants.length; i++) {
			result.append("  ").append(constants[i].name()).append(": '").append(constants[i].name()).append("'");
			appendSeparator(i, constants.length, result);
		}
		result.append("};").append(StringUtils.LINE_SEPARATOR);
		return result.toString();
	}

	/**
	 * Returns a Closure enum whose literals (named by the given function) are the JSON data of the given
	 * instances.
	 */
	public static <T> String generateEnumFromInstances(Class<T> instanceClass, List<T> instances, String enumName,
			Function<T, String> literalName) {
		StringBuilder result = new StringBuilder();
		appendEnumHeader(enumName, "Object", result);
		for (int i = 0; i < instances.size(); i++) {
			T instance = instances.get(i);
			result.append("  ").append(literalName.apply(instance)).append(": ")
					.append(INSTANCE_GSON.toJson(instance, instanceClass));
			appendSeparator(i, instances.size(), result);
		}
		result.append("};").append(StringUtils.LINE_SEPARATOR);
		return result.toString();
	}

	/** Appends a constant string array <code>enumName.arrayName = ['a', 'b'];</code> to the builder. */
	public static void appendStaticArray(String enumName, List<String> values, StringBuilder builder,
			String arrayName) {
		builder.append("/** @const {!Array<string>} */").append(StringUtils.LINE_SEPARATOR);
		builder.append(enumName).append(".").append(arrayName).append(" = ")
				.append(new Gson().toJson(values).replace('"', '\'')).append(";").append(StringUtils.LINE_SEPARATOR);
	}

	/** Appends the provide statement and the start of the enum literal. */
	private static void appendEnumHeader(String enumName, String valueType, StringBuilder result) {
		result.append("goog.provide('").append(enumName).append("');").append(StringUtils.LINE_SEPARATOR)
				.append(StringUtils.LINE_SEPARATOR);
		result.append("/** @enum {").append(valueType).append("} */").append(StringUtils.LINE_SEPARATOR);
		result.append(enumName).append(" = {").append(StringUtils.LINE_SEPARATOR);
	}

	/** Appends a comma after all but the last literal, and a line break. */
	private static void appendSeparator(int index, int count, StringBuilder result) {
		if (index < count - 1) {
			result.append(",");
		}
		result.append(StringUtils.LINE_SEPARATOR);
	}
}

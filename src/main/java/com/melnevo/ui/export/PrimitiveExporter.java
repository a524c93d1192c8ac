package com.melnevo.ui.export;

import java.lang.reflect.Field;
import java.util.Optional;
import java.util.Set;

import org.solmerio.lib.commons.collections.CollectionUtils;

/** Exporter for primitive values */
public class PrimitiveExporter extends ClosureTypeExporterBase {

	/**
	 * Primitive number classes are not subtypes of Number, so they are listed explicitly next to
	 * the Number check.
	 */
	private static final Set<Class<?>> PRIMITIVE_NUMBER_TYPES = CollectionUtils
			.asHashSet(double.class, int.class, float.class, long.class);

	@Override
	public boolean canExportJavaField(Field fieldToExport) {
		Class<?> type = fieldToExport.getType();
		return isBoolean(type) || isString(type) || isNumber(type);
	}

	@Override
	public JavaScriptType resolveJavaScriptType(Field fieldToExport) {
		// Calling get() here relies on canExportJavaField having accepted the field through the
		// same three checks.
		return getPrimitiveType(fieldToExport.getType()).get();
	}

	/**
	 * Returns the type as simple JavaScript string for standard Java types (such as String,
	 * Boolean or Number and primitives) if possible and an empty {@link Optional} otherwise.
	 */
	public static Optional<JavaScriptType> getPrimitiveType(Class<?> type) {
		// The three checks do not overlap, so their order does not change the result.
		if (PrimitiveExporter.isNumber(type)) {
			return Optional.of(JavaScriptType.NUMBER);
		} else if (PrimitiveExporter.isString(type)) {
			return Optional.of(JavaScriptType.STRING);
		} else if (PrimitiveExporter.isBoolean(type)) {
			return Optional.of(JavaScriptType.BOOLEAN);
		} else {
			return Optional.empty();
		}
	}

	private static boolean isBoolean(Class<?> type) {
		// Covers both the primitive boolean and the boxed Boolean.
		return boolean.class == type || Boolean.class.isAssignableFrom(type);
	}

	private static boolean isString(Class<?> type) {
		return String.class.isAssignableFrom(type);
	}

	private static boolean isNumber(Class<?> type) {
		return PRIMITIVE_NUMBER_TYPES.contains(type) || Number.class.isAssignableFrom(type);
	}
}

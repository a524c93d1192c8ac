package com.melnevo.ui.export;

/**
 * Contains a JavaScript type with a default initial value. A type may be
 * nullable.
 */
public class JavaScriptType {

	/** Boolean type. */
	public static final JavaScriptType BOOLEAN = new JavaScriptType(EClosureType.BOOLEAN.getTypeName(), "false");

	/** String type. */
	public static final JavaScriptType STRING = new JavaScriptType(EClosureType.STRING.getTypeName(), "''");

	/** Number type. */
	public static final JavaScriptType NUMBER = new JavaScriptType(EClosureType.NUMBER.getTypeName(), "0");

	/** Empty object definition. */
	public static final String EMPTY_OBJECT = "{}";

	/** Empty array definition. */
	public static final String EMPTY_ARRAY = "[]";

	/** A JavaScript type. */
	final String exportedTypeName;

	/** The default value used to initialize the field. */
	final String defaultValue;

	/** Constructor. */
	public JavaScriptType(String typeName, String defaultValue) {
		// Neither value is checked; both are written verbatim into the generated JavaScript.
		this.exportedTypeName = typeName;
		this.defaultValue = defaultValue;
	}

	/**
	 * Creates an array type with the provided type parameter as fixed JavaScript
	 * type.
	 */
	static JavaScriptType arrayWithType(String typeName, boolean isNullable) {
		// For example, arrayWithType("string", true) gives "?Array<string>" with the default "[]".
		return new JavaScriptType(addNullablePrefix("Array<" + typeName + ">", isNullable), EMPTY_ARRAY);
	}

	/**
	 * Creates a map type with the provided types as fixed JavaScript type.
	 */
	static JavaScriptType mapWithTypes(String keyType, String valueType, boolean isNullable) {
		// For example, mapWithTypes("string", "number", false) gives "!Object<string, number>"
		// with the default "{}".
		return new JavaScriptType(
				addNullablePrefix("Object<" + keyType + ", " + valueType + ">", isNullable), EMPTY_OBJECT);
	}

	/**
	 * Prefixes the type annotation with "?" if nullable and with "!"
	 * otherwise.
	 */
	static String addNullablePrefix(String typeAnnotation, boolean isNullable) {
		// Exactly one prefix is added, so the input must not already carry one, or the result
		// looks like "!?string".
		if (isNullable) {
			return "?" + typeAnnotation;
		} else {
			return "!" + typeAnnotation;
		}
	}

	/**
	 * Returns a copy of the provided type with the nullable prefix. Note that
	 * the default value is copied from the provided type.
	 */
	public static JavaScriptType addNullablePrefix(JavaScriptType type, boolean nullable) {
		// The default value is not adjusted, so a nullable "?string" still starts as '' rather
		// than null.
		return new JavaScriptType(addNullablePrefix(type.exportedTypeName, nullable), type.defaultValue);
	}
}

package com.melnevo.ui.export;

import java.lang.reflect.Field;

import org.solmerio.engine.index.shared.js_export.ExportToJavaScript;

/**
 * Exports any java class type. If the instance is annotated, the actual type is
 * exported, else an object is exported.
 */
public class GeneralObjectExporter extends ClosureTypeExporterBase {

	@Override
	public JavaScriptType resolveJavaScriptType(Field fieldToExport) {
		Class<?> type = fieldToExport.getType();
		String typeName = createTypeForObject(type, true, isNullable(fieldToExport));
		return new JavaScriptType(typeName, JavaScriptType.EMPTY_OBJECT);
	}

	@Override
	public boolean canExportJavaField(Field fieldToExport) {
		// This accepts every field, so it must stay the last exporter in
		// ClosureFieldExporterFactory.
		return true;
	}

	/**
	 * Returns the JavaScript type for an object of the given type.
	 */
	public static String createTypeForObject(Class<?> type) {
		// Used for generic arguments, where no nullable prefix is wanted: an annotated class Foo
		// gives "Foo", not "!Foo".
		return createTypeForObject(type, false, false);
	}

	/**
	 * Returns the JavaScript type for an object of the given type, optionally
	 * with a nullability prefix.
	 */
	private static String createTypeForObject(Class<?> type, boolean addNullablePrefix, boolean isNullable) {
		// An Object field may hold any JSON primitive, so it becomes "number|string|boolean" with
		// no prefix. This check must precede the annotation check.
		if (type == Object.class) {
			return EClosureType.NUMBER.getTypeName() + "|" + EClosureType.STRING.getTypeName() + "|"
					+ EClosureType.BOOLEAN.getTypeName();
		} else if (!type.isAnnotationPresent(ExportToJavaScript.class)) {
			// if the types is not exported per definition, it is considered to
			// be a Closure object
			return EClosureType.OBJECT.getTypeName();
		} else if (addNullablePrefix) {
			// Only annotated types receive a prefix, for example "?Foo" for a nullable field and
			// "!Foo" otherwise.
			return JavaScriptType.addNullablePrefix(type.getSimpleName(), isNullable);
		} else {
			return type.getSimpleName();
		}
	}
}

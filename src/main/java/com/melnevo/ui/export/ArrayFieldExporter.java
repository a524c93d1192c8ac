package com.melnevo.ui.export;

import java.lang.reflect.Field;

/**
 * Closure type exporter for a java array with a known component type. Arrays are
 * exported as array with the same JS type as the single component type. Note
 * that arrays of generics cannot be exported.
 */
public class ArrayFieldExporter extends GenericFieldExporterBase {

	@Override
	public boolean canExportJavaField(Field fieldToExport) {
		return fieldToExport.getType().isArray();
	}

	@Override
	public JavaScriptType resolveJavaScriptType(Field fieldToExport) throws ExportTypeException {
		// For an array of an enum type this is the enum class, which later maps to "string".
		Class<?> arrayType = fieldToExport.getType().getComponentType();
		String typeName = determineSimpleGenericName(arrayType);
		// Arrays are always exported with the "!" prefix, even if annotated as nullable; an enum
		// array gives "!Array<string>".
		return JavaScriptType.arrayWithType(typeName, false);
	}
}

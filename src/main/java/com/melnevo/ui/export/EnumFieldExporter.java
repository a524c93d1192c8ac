package com.melnevo.ui.export;

import java.lang.reflect.Field;

/** Exports field with Enum type. This is simply exported as a string value. */
public class EnumFieldExporter extends ClosureTypeExporterBase {

	@Override
	public boolean canExportJavaField(Field fieldToExport) {
		return fieldToExport.getType().isEnum();
	}

	@Override
	public JavaScriptType resolveJavaScriptType(Field fieldToExport) {
		// A field annotated as nullable gives "?string", otherwise "!string". The default is
		// always ''.
		return JavaScriptType.addNullablePrefix(JavaScriptType.STRING, isNullable(fieldToExport));
	}

}

package com.melnevo.ui.export;

import java.lang.reflect.Field;

import org.solmerio.engine.index.shared.js_export.ExportAsType;

/**
 * Exports a field based on the {@link ExportAsType} annotation. If a field is
 * annotated with that annotation, it takes precedence over anything else.
 */
public class AnnotationBasedExporter extends ClosureTypeExporterBase {
	@Override
	public JavaScriptType resolveJavaScriptType(Field fieldToExport) {
		// This is only valid after canExportJavaField returned true; otherwise export is null.
		ExportAsType export = fieldToExport.getAnnotation(ExportAsType.class);
		// The annotation value is used verbatim as the type, with no nullable prefix and a default
		// of {}.
		return new JavaScriptType(export.value(), JavaScriptType.EMPTY_OBJECT);
	}

	@Override
	public boolean canExportJavaField(Field fieldToExport) {
		return fieldToExport.isAnnotationPresent(ExportAsType.class);
	}
}

package com.melnevo.ui.export;

import java.awt.Color;
import java.lang.reflect.Field;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.solmerio.lib.commons.html.CSSDeclarationBlock;

/**
 * Exports types based on a fixed transformation. Any field of these java types
 * is exported in a specific fixed way.
 */
public class FixedJsTypeExporter extends ClosureTypeExporterBase {

	/** Map to map a java type to a JavaScript type. */
	private static final Map<Class<?>, String> MATCHED_JS_TYPES;

	static {
		// Lookup is by exact class, so subclasses of these types do not match here and fall
		// through to GeneralObjectExporter.
		MATCHED_JS_TYPES = new HashMap<>();
		MATCHED_JS_TYPES.put(Color.class, EClosureType.STRING.getTypeName());
		MATCHED_JS_TYPES.put(CSSDeclarationBlock.class, EClosureType.STRING.getTypeName());
		MATCHED_JS_TYPES.put(Date.class, EClosureType.STRING.getTypeName());

		// A Pattern is described as an object holding its numeric flags and its source string.
		MATCHED_JS_TYPES.put(Pattern.class, "{regex : {flags : number, pattern: string}}");
	}

	@Override
	public boolean canExportJavaField(Field fieldToExport) {
		return MATCHED_JS_TYPES.containsKey(fieldToExport.getType());
	}

	@Override
	public JavaScriptType resolveJavaScriptType(Field fieldToExport) {
		String typeName = MATCHED_JS_TYPES.get(fieldToExport.getType());
		// No nullable prefix is added, and the default is {} even for the string-typed entries.
		return new JavaScriptType(typeName, JavaScriptType.EMPTY_OBJECT);
	}
}

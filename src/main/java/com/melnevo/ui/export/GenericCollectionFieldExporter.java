/*
 * Exports a collection field as a Closure array type. A field qualifies when its declared class
 * has type parameters and is a Collection. The first type argument is then named through
 * determineSimpleGenericName and wrapped as an Array with a nullability prefix.
 */
package com.melnevo.ui.export;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Collection;

/**
 * Closure type exporter for a collection. Java collections are exported as
 * array.
 */
public class GenericCollectionFieldExporter extends GenericFieldExporterBase {
	@Override
	public boolean canExportJavaField(Field fieldToExport) {
		Class<?> type = fieldToExport.getType();
		return hasGenericArguments(type) && Collection.class.isAssignableFrom(type);
	}

	@Override
	public JavaScriptType resolveJavaScriptType(Field fieldToExport) throws ExportTypeException {
		Class<?> genericType = resolveGenericType(fieldToExport);
		String simpleGenericType = determineSimpleGenericName(genericType);
		// For example, a non-nullable List of an enum gives "!Array<string>" with default "[]".
		return JavaScriptType.arrayWithType(simpleGenericType, isNullable(fieldToExport));
	}

	/** Returns the generic type for the collection. */
	private static Class<?> resolveGenericType(Field fieldToExport) {
		ParameterizedType parameterizedType = (ParameterizedType) fieldToExport.getGenericType();
		Type[] typeArguments = parameterizedType.getActualTypeArguments();
		// For a nested argument only its raw class is kept, e.g. Set for a List of Set of String.
		if (typeArguments[0] instanceof ParameterizedType) {
			return (Class<?>) ((ParameterizedType) typeArguments[0]).getRawType();
		}

		return (Class<?>) typeArguments[0];
	}
}

/*
 * Turns a field declared as a Map into a JavaScript map type, using the key and value classes from
 * the field's declared generic signature. canExportJavaField screens the field by its raw type.
 * resolveJavaScriptType reads the two type arguments through loadGenericTypes, turns each into a
 * simple name and passes on the field's nullability.
 */
package com.melnevo.ui.export;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Map;

import org.solmerio.lib.commons.collections.Pair;

/** Exporter w.r.t. map-interface. It takes care of the type erasure during compilation */
public class MapFieldExporter extends GenericFieldExporterBase {

	@Override
	public boolean canExportJavaField(Field fieldToExport) {
		Class<?> type = fieldToExport.getType();
		// Both conditions must hold, so a generic type that is not a Map is rejected, and so is a
		// Map without generic arguments.
		return hasGenericArguments(type) && Map.class.isAssignableFrom(type);
	}

	@Override
	public JavaScriptType resolveJavaScriptType(Field fieldToExport) throws ExportTypeException {
		// Falls back to Object for both key and value when the arguments are not plain classes, so
		// the resulting map type stays loosely typed instead of failing.
		Pair<Class<?>, Class<?>> genericTypes = loadGenericTypes(fieldToExport);
		String typeOfKey = determineSimpleGenericName(genericTypes.getFirst());
		String typeOfValue = determineSimpleGenericName(genericTypes.getSecond());
		return JavaScriptType.mapWithTypes(typeOfKey, typeOfValue,
				isNullable(fieldToExport));
	}

	private static Pair<Class<?>, Class<?>> loadGenericTypes(Field fieldToExport) {
		// The cast requires the declared type to carry type arguments, as in Map<String, Integer>;
		// a field typed as raw Map would not be a ParameterizedType here.
		ParameterizedType parameterizedType = (ParameterizedType) fieldToExport.getGenericType();
		Type[] typeArguments = parameterizedType.getActualTypeArguments();
		// Only plain classes are accepted: Map<String, Integer> yields (String, Integer), while
		// Map<String, List<Integer>> or a wildcard argument sends both sides to the fallback.
		if (typeArguments.length > 0 && typeArguments[0] instanceof Class &&
				typeArguments[1] instanceof Class) {
			return Pair.createPair((Class<?>) typeArguments[0], (Class<?>) typeArguments[1]);
		}
		return Pair.createPair(Object.class, Object.class);
	}

}

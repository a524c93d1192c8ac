package com.melnevo.ui.export;

import java.util.Optional;

import org.solmerio.engine.index.shared.js_export.ExportToJavaScript;

/**
 * Closure type exporter for all fields which are themselves generic, e.g. an
 * array or a collection.
 */
public abstract class GenericFieldExporterBase extends ClosureTypeExporterBase {

	/**
	 * Determine simple class name of a generic type or throws exception.<br>
	 * <ul>
	 * <li>If the generic type is primitive or an enum return the respective JS
	 * type.</li>
	 * <li>If the generic type has the {@link ExportToJavaScript} annotation,
	 * return its class name.
	 * <li>Otherwise, return simply an object.</li>
	 * </ul>
	 *
	 * @param genericType
	 *            generic type of the exported field
	 */
	protected String determineSimpleGenericName(Class<?> genericType) throws ExportTypeException {
		// Only one level of nesting is supported. This throws an unchecked exception, not
		// ExportTypeException.
		if (hasGenericArguments(genericType)) {
			throw new UnsupportedOperationException("Cannot resolve more than one level of generics.");
		}

		// check if the generic type is a simple one
		Optional<JavaScriptType> simpleGenericType = PrimitiveExporter.getPrimitiveType(genericType);
		// Primitive and simple types are checked before enums, and both skip the annotation
		// lookup.
		if (simpleGenericType.isPresent()) {
			return simpleGenericType.get().exportedTypeName;
		} else if (genericType.isEnum()) {
			return JavaScriptType.STRING.exportedTypeName;
		}

		// The annotation check runs on the class as loaded by name through the type's own class
		// loader.
		Class<?> fullGenericClass = loadGenericType(genericType);
		if (fullGenericClass.isAnnotationPresent(ExportToJavaScript.class)) {
			// Annotated element types appear unprefixed, so a List of Foo becomes "Array<Foo>"
			// inside the outer prefix.
			return GeneralObjectExporter.createTypeForObject(fullGenericClass);
		} else {
			// By default we cast to Object.
			return EClosureType.OBJECT.getTypeName();
		}
	}

	/**
	 * Returns the required generic type. Note that this is a simple type
	 * without generic type backing.
	 */
	protected Class<?> loadGenericType(Class<?> genericType) throws ExportTypeException {
		ClassLoader classLoader = genericType.getClassLoader();
		// classes of the bootstrap class loader have no class loader object
		if (classLoader == null) {
			return genericType;
		}
		try {
			return classLoader.loadClass(genericType.getName());
		} catch (ClassNotFoundException e) {
			// A failed load becomes a checked ExportTypeException that carries the original cause.
			throw new ExportTypeException("Could not instantiate type " + genericType.getName(), e);
		}
	}
}

package com.melnevo.ui.export;

import java.lang.reflect.Field;

import org.eclipse.jgit.annotations.Nullable;

/**
 * A closure type exporter is responsible to exports a java field into a JS
 * field of static type knowledge.
 */
abstract class ClosureTypeExporterBase {

	/** Returns iff the exporter is able to extract a field Javascript type. */
	public abstract boolean canExportJavaField(Field fieldToExport);

	/** Returns the Javascript type to use for the field. */
	public abstract JavaScriptType resolveJavaScriptType(Field fieldToExport) throws ExportTypeException;

	/** Returns whether the given type has type parameters. */
	protected static boolean hasGenericArguments(Class<?> type) {
		// This checks the declared class, not the field's use: List has one type parameter whether
		// a field declares List<String> or a raw List.
		return type.getTypeParameters().length > 0;
	}

	/**
	 * Returns if the given field should be exported as a nullable value. To be
	 * exported as nullable, a non-primitive field needs to be annotated with
	 * {@link Nullable}.
	 */
	protected static boolean isNullable(Field field) {
		// Primitives are never nullable, even when annotated. Only this particular Nullable
		// annotation counts, not other annotations with the same simple name.
		return !field.getType().isPrimitive() && field.isAnnotationPresent(Nullable.class);
	}
}

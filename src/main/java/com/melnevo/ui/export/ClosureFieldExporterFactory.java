package com.melnevo.ui.export;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Identifies the correct field exporter for a given java field.
 *
 * @see ClosureTypeExporterBase
 */
public class ClosureFieldExporterFactory {

	/**
	 * Order matters because the first exporter that accepts a field wins. The annotation comes
	 * first so it overrides everything else. GeneralObjectExporter accepts every field, so it must
	 * stay last.
	 */
	private static final List<ClosureTypeExporterBase> EXPORTER_CREATORS;
	static {
		EXPORTER_CREATORS = CollectionUtils.asUnmodifiable(Arrays.asList(
				// try to read the type from the annotation first
				new AnnotationBasedExporter(),
				// primitives are always exported as defined
				new PrimitiveExporter(),
				// types that are not primitives but still have a fixed
				// definition
				new EnumFieldExporter(),
				// arrays are handled as array of the component type
				new ArrayFieldExporter(),
				// normal java collections are exported as array
				new GenericCollectionFieldExporter(),
				// Java maps are exported as objects
				new MapFieldExporter(),
				// types that are not exported but still have a fixed type
				// definition in JS
				new FixedJsTypeExporter(),
				// all other object types are exported as closure objects, i.e.
				// "Object"
				new GeneralObjectExporter()));
	}

	/**
	 * Returns the first field exporter that is able to export the given java
	 * field.
	 */
	public static ClosureTypeExporterBase forField(Field field) {
		for (ClosureTypeExporterBase exporter : EXPORTER_CREATORS) {
			if (exporter.canExportJavaField(field)) {
				return exporter;
			}
		}
		// This cannot be reached while GeneralObjectExporter stays in the list, because it accepts
		// every field.
		throw new UnsupportedOperationException(
				"Could not export unknown type: " + field.getType().getSimpleName() + "(" + field.getName() + ")");
	}
}

package com.melnevo.ui.export;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.index.shared.js_export.ExportToJavaScript;
import org.solmerio.engine.index.shared.js_export.NotExported;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Exports source class {@link Class} type definitions in the current
 * implementation to a JavaScript "typedef" format that can be used to manually
 * annotate a JavaScript Object for easy and compiler-supported use.
 */
public class JavaToJavaScriptDefinitionExporter {

	/** Suffix added on export to create JsDoc type definitions. */
	public static final String TYPEDEF_SUFFIX = ".Extern.js";

	/**
	 * Create an exported class file for JavaScript. Writes one file to the
	 * targetFolder directory with the exported fields according to the typedef
	 * pattern for the inputClass.
	 *
	 * @param targetFolder
	 *            directory to write the exported output file to
	 * @param inputClass
	 *            Java class that is being exported
	 * @throws IOException
	 *             thrown if the target file cannot be written to
	 * @throws ExportTypeException
	 *             thrown if the type of a field cannot be resolved
	 */
	public static void exportClass(File targetFolder, Class<?> inputClass) throws IOException, ExportTypeException {
		// The result is ignored; if the folder cannot be created, the FileWriter below throws an
		// IOException.
		targetFolder.mkdirs();

		// The file is named after the simple class name, for example Foo.Extern.js, so classes
		// with the same simple name in different packages overwrite each other.
		File outputFile = new File(targetFolder, inputClass.getSimpleName() + TYPEDEF_SUFFIX);
		// The writer is closed even if the export throws, which can leave a partly written file
		// behind.
		try (Writer writer = new FileWriter(outputFile)) {
			exportSingleClass(inputClass, writer);
		}
	}

	/**
	 * Exports a single class to the provided writer.
	 *
	 * @param inputClass
	 *            Java class that is being exported
	 * @param writer
	 *            a character-output stream that is only used for the duration
	 *            of this method, i.e. this method will not close it
	 */
	/* package */ static void exportSingleClass(Class<?> inputClass, Writer writer)
			throws IOException, ExportTypeException {
		// Fields come back already sorted by name, so the output does not depend on the order of
		// getDeclaredFields.
		ExportInfo exportInfo = getFieldsAndParentClass(inputClass);

		writeFileHeader(writer, inputClass.getName(), inputClass.getSimpleName(),
				exportInfo.parentClassOfExportedType);

		for (Field field : exportInfo.fieldsToExport) {
			exportFieldOfClass(field, writer);
		}

		writeFileFooter(writer);
		// The writer is flushed but not closed here, because closing it is the caller's job.
		writer.flush();
	}

	/**
	 * Returns the list of fields that should be exported to JavaScript for the
	 * given class type. This also includes the fields of parent classes up to the
	 * first parent class annotated with {@link ExportToJavaScript}, which is then
	 * used as the parent class of the exported type.
	 */
	private static ExportInfo getFieldsAndParentClass(Class<?> type) {
		List<Field> fields = new ArrayList<>();
		// Walks from the class upward and collects fields until the first annotated ancestor. For
		// C extends B extends A, with only A annotated, this exports the fields of C and B, and A
		// becomes the parent. That annotated ancestor's own fields are not included.
		while (type != null) {
			fields.addAll(CollectionUtils.filter(Arrays.asList(type.getDeclaredFields()),
					field -> shouldBeExported(field)));
			// The superclass of Object is null, which ends the loop when no annotated ancestor
			// exists.
			type = type.getSuperclass();
			if (type != null && type.isAnnotationPresent(ExportToJavaScript.class)) {
				return new ExportInfo(fields, Optional.of(type.getSimpleName()));
			}

		}

		return new ExportInfo(fields, Optional.empty());
	}

	/** Exports the given class field to the writer. */
	private static void exportFieldOfClass(Field field, Writer writer) throws IOException, ExportTypeException {
		// Throws UnsupportedOperationException if no exporter accepts the field.
		ClosureTypeExporterBase fieldExporter = ClosureFieldExporterFactory.forField(field);
		JavaScriptType fieldType = fieldExporter.resolveJavaScriptType(field);
		writeFieldDeclaration(writer, field.getName(), fieldType);
	}

	/**
	 * Writes the header of the file
	 */
	private static void writeFileHeader(Writer writer, String fullJavaName, String simpleTypeName,
			Optional<String> parentClassOfExportedType) throws IOException {

		// The @externs tag marks the file as declarations only, for the Closure compiler.
		writeLine(writer, "/**");
		writeLine(writer, "* Generated from " + fullJavaName + ".java");
		writeLine(writer, "* @externs ");
		writeLine(writer, "*/");
		writeLine(writer, "");
		if (parentClassOfExportedType.isPresent()) {
			writeLine(writer, "class " + simpleTypeName + " extends " + parentClassOfExportedType.get() + " {");
		} else {
			writeLine(writer, "class " + simpleTypeName + " {");
		}
		writeLine(writer, "");
		writeLine(writer, "\tconstructor() {");
		writeLine(writer, "");
		// super() is emitted only when an extends clause was written above.
		if (parentClassOfExportedType.isPresent()) {
			writeLine(writer, "\t\tsuper();");
		}
		// The class and constructor opened here stay open until writeFileFooter closes them, with
		// the field declarations written in between.
		writeLine(writer, "");
	}

	/**
	 * Writes the footer of the file
	 */
	private static void writeFileFooter(Writer writer) throws IOException {
		// constructor
		writeLine(writer, "\t}");
		// Closes the class opened in writeFileHeader.
		writeLine(writer, "}");
	}

	/** Write line to writer. */
	private static void writeLine(Writer writer, String line) throws IOException {
		// Always uses "\n", whatever the platform's line separator.
		writer.write(line + "\n");
	}

	/** Writes a single field to the writer. */
	private static void writeFieldDeclaration(Writer writer, String fieldName, JavaScriptType type) throws IOException {
		String typeAnnotation = "/** @type {" + type.exportedTypeName + "} */";
		String identation = "\t\t";

		StringBuilder builder = new StringBuilder().append(identation).append(typeAnnotation).append("\n")
				.append(identation).append("this.").append(fieldName).append(" = ").append(typeAnnotation).append(" (")
				.append(type.defaultValue).append(");\n\n");

		writer.write(builder.toString());
	}

	/**
	 * Returns iff a field is exported to the export file. This is determined in
	 * a very conservative way, i.e., by default all fields are exported.
	 */
	private static boolean shouldBeExported(Field field) {
		// serialVersionUID is excluded by name, in addition to fields marked as not serialized or
		// NotExported.
		return !JsonUtils.isNotSerialized(field) && !field.isAnnotationPresent(NotExported.class)
				&& !field.getName().equals("serialVersionUID");
	}

	/** A simple data container for the type information to export. */
	private static class ExportInfo {

		/** The fields that should be exported. */
		private final List<Field> fieldsToExport;

		/** The parent class of the exported type, if there is one. */
		private Optional<String> parentClassOfExportedType;

		/** Constructor. */
		private ExportInfo(List<Field> fieldsToExport, Optional<String> parentClassOfExportedType) {
			// Fields from the class and its superclasses are interleaved by name, so the output is
			// stable across runs.
			this.fieldsToExport = CollectionUtils.sort(fieldsToExport,
					(field1, field2) -> field1.getName().compareTo(field2.getName()));
			this.parentClassOfExportedType = parentClassOfExportedType;
		}
	}
}

/*
 * Builds a Closure externs module in three steps. It first adds the hand-written extern scripts of
 * this package, then writes typedef files for every class annotated with ExportToJavaScript in
 * four bundles into a generated-typedefs resource folder, and finally registers every .js file
 * found in that folder as an extern. Registration reads what generation wrote, so the steps must
 * run in this order. The list of exported classes is a static cache shared by all instances, so
 * classes are collected only once per class loader.
 */
package com.melnevo.ui.externs.custom;

import com.melnevo.ui.BundleContext;
import com.melnevo.ui.build.module.JavaScriptFile;
import com.melnevo.ui.build.module.JavaScriptModuleBase;
import com.melnevo.ui.export.ExportTypeException;
import com.melnevo.ui.export.JavaToJavaScriptDefinitionExporter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.solmerio.engine.core.bundle.BundleContextBase;
import org.solmerio.engine.core.bundle.ClassesInBundleVisitor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.js_export.ExportToJavaScript;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;

/**
 * JS-Externs-Module that generates JavaScript externs from Java classes and exports them.
 */
public class GeneratedExternsJSModule extends JavaScriptModuleBase {

	private static final File DIST_TYPEDEFS_FOLDER = BundleContext.getInstance()
			.getResourceAsFile("generated-typedefs");

	private static final Logger LOGGER = Logger.getLogger(GeneratedExternsJSModule.class);

	private static final Set<BundleContextBase> BUNDLES_WITH_JS_EXPORTS = new HashSet<>(Arrays.asList(
			com.melnevo.service.BundleContext.getInstance(),
			org.solmerio.engine.service.BundleContext.getInstance(),
			com.melnevo.index.BundleContext.getInstance(),
			org.solmerio.engine.index.BundleContext.getInstance()));

	/**
	 * Filled lazily by collectExportedClasses and never cleared, so later module builds reuse the
	 * first scan.
	 */
	private static final List<Class<?>> EXPORTED_CLASSES = new ArrayList<>();

	@Override
	protected void createJavaScriptFiles() throws SolmeRioException {
		for (String filename : listJavaScriptAndSoyInCurrentPackage()) {
			addClosureJavaScript(prefixFilename(filename), JavaScriptFile.EType.CLOSURE_EXTERN,
					loadScript(filename));
		}

		generateJavaScriptTypesFromJava();

		registerJavaTypesForClosureCompiler();
	}

	/**
	 * Creates externs for all annotated Java classes.
	 */
	private static void generateJavaScriptTypesFromJava() {
		DIST_TYPEDEFS_FOLDER.mkdirs();

		// An empty cache marks the first run, so the class scan and the wipe of previously
		// generated files happen only then. If the scan finds nothing, the next call scans and
		// wipes again.
		if (EXPORTED_CLASSES.isEmpty()) {
			collectExportedClasses();

			// Delete old generated files in case classes have been deleted
			FileSystemUtils.deleteRecursively(DIST_TYPEDEFS_FOLDER);
		}

		if (EXPORTED_CLASSES.isEmpty()) {
			LOGGER.warn("No Java classes for generating JavaScript type definitions found.");
			return;
		}

		LOGGER.info("Export of Java classes to JavaScript...");
		for (Class<?> exportedClass : EXPORTED_CLASSES) {
			// An export failure is logged and the loop moves on, so one broken class does not
			// block the others; that class simply has no fresh typedef file to register.
			try {
				JavaToJavaScriptDefinitionExporter.exportClass(DIST_TYPEDEFS_FOLDER, exportedClass);
			} catch (IOException | ExportTypeException e) {
				LOGGER.error("Error exporting class " + exportedClass.getName(), e);
			}
		}
	}

	private static void collectExportedClasses() {
		ClassesInBundleVisitor visitor = new ClassesInBundleVisitor() {
			@Override
			protected void visitClass(Class<?> exportedClass) {
				EXPORTED_CLASSES.add(exportedClass);
			}
		};
		// Visits top-level and inner classes of the listed bundles and keeps only the annotated
		// ones. Bundles come from a HashSet, so the scan order is not fixed.
		visitor.iterateThroughClassesAndInnerClasses(
				cls -> cls.isAnnotationPresent(ExportToJavaScript.class),
				BUNDLES_WITH_JS_EXPORTS.toArray(new BundleContextBase[0]));
	}

	/**
	 * Registers generated JavaScript classes for the closure compiler.
	 */
	private void registerJavaTypesForClosureCompiler() {
		// Registers every .js file under the folder, at any depth, regardless of which export
		// produced it.
		List<File> generatedTypedefs = FileSystemUtils.listFilesRecursively(DIST_TYPEDEFS_FOLDER,
				file -> file.getName().endsWith(".js"));
		for (File typeDefFile : generatedTypedefs) {
			try {
				addJavaScriptFileFromText(JavaScriptFile.EType.CLOSURE_EXTERN,
						prefixGeneratedFilename(typeDefFile.getName()), FileSystemUtils.readFileUTF8(typeDefFile));
			} catch (IOException e) {
				// Unlike an export error, an unreadable typedef file aborts module creation with
				// an unchecked exception.
				throw new RuntimeException("Could not load file " + typeDefFile, e);
			}
		}
	}

}

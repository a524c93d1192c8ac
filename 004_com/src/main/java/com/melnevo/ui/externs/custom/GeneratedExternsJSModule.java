package com.melnevo.ui.externs.custom;

import com.melnevo.ui.BundleContext;
import com.melnevo.ui.build.JavaScriptFile;
import com.melnevo.ui.build.JavaScriptModuleBase;
import com.melnevo.ui.export.ExportTypeException;
import com.melnevo.ui.export.JavaToJavaScriptDefinitionExporter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.solmerio.engine.core.bundle.BundleContextBase;
import org.solmerio.engine.core.bundle.ClassesInBundleVisitor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.js_export.ExportToJavaScript;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;

/**
 * This module adds externs for JavaScript files found in this package. It also
 * generates and registers externs for Java classes annotated with
 * {@link ExportToJavaScript}.
 *
 * @see JavaToJavaScriptDefinitionExporter
 */
public class GeneratedExternsJSModule extends JavaScriptModuleBase {

	/** Folder to store generated Closure JavaScript for each Java type */
	private static final File DIST_TYPEDEFS_FOLDER = BundleContext.getInstance()
			.getResourceAsFile("generated-typedefs");

	/** Logger */
	private static final Logger LOGGER = Logger.getLogger(GeneratedExternsJSModule.class);

	/**
	 * List of Melnevo Bundle Contexts which may contain JS-exported classes.
	 */
	private static final BundleContextBase[] BUNDLES_WITH_JS_EXPORTS = { com.melnevo.service.BundleContext.getInstance(),
			org.solmerio.engine.service.BundleContext.getInstance(),
			org.solmerio.engine.index.BundleContext.getInstance() };

	/** Melnevo Java classes which are registered for JavaScript export. */
	private static final List<Class<?>> EXPORTED_CLASSES = new ArrayList<>();

	/** Adds the externs of this package and the generated Java type definitions. */
	@Override
	protected void createJavaScriptFiles() throws SolmeRioException {
		// Externs from this package are registered before the generated typedefs; both go through
		// prefixFilename.
		for (String filename : listJavaScriptAndSoyInCurrentPackage()) {
			addClosureJavaScript(prefixFilename(filename), JavaScriptFile.EType.CLOSURE_EXTERN, loadScript(filename));
		}

		generateJavaScriptTypesFromJava();
		registerJavaTypesForClosureCompiler();
	}

	/** Generate JavaScript classes from Java classes annotated with {@link ExportToJavaScript} */
	private static void generateJavaScriptTypesFromJava() {
		DIST_TYPEDEFS_FOLDER.mkdirs();

		// EXPORTED_CLASSES is static, so the bundle scan and the folder cleanup happen only while
		// the list is still empty, normally on the first call; later calls reuse the collected
		// classes.
		if (EXPORTED_CLASSES.isEmpty()) {
			collectExportedClasses();

			// removing previously generated typedefs so that no stale files remain
			FileSystemUtils.deleteRecursively(DIST_TYPEDEFS_FOLDER);
		}

		// With nothing to export, no files are written, but registration still runs on whatever
		// .js files the folder holds.
		if (EXPORTED_CLASSES.isEmpty()) {
			LOGGER.warn("No Java classes for generating JavaScript type definitions found.");
			return;
		}

		LOGGER.info("Export Java classes to JavaScript...");
		for (Class<?> exportedClass : EXPORTED_CLASSES) {
			// A failure for one class is logged and the remaining classes are still exported.
			try {
				JavaToJavaScriptDefinitionExporter.exportClass(DIST_TYPEDEFS_FOLDER, exportedClass);
			} catch (IOException | ExportTypeException e) {
				LOGGER.error("Error exporting class " + exportedClass.getName(), e);
			}
		}
	}

	/** Collect classes for JavaScript export from within the various Melnevo modules */
	private static void collectExportedClasses() {
		// Annotated classes, including inner classes, from all three bundles are appended in
		// visiting order.
		ClassesInBundleVisitor visitor = new ClassesInBundleVisitor() {

			@Override
			protected void visitClass(Class<?> exportedClass) {
				EXPORTED_CLASSES.add(exportedClass);
			}
		};

		visitor.iterateThroughClassesAndInnerClasses(
				cls -> cls.isAnnotationPresent(ExportToJavaScript.class),
				BUNDLES_WITH_JS_EXPORTS);
	}

	/** Register Java types as extern for the closure compiler. */
	private void registerJavaTypesForClosureCompiler() {
		// Files are found recursively, but each is registered under its bare file name only.
		List<File> generatedTypedefs = FileSystemUtils.listFilesRecursively(DIST_TYPEDEFS_FOLDER,
				(file) -> file.getName().endsWith(".js"));

		for (File typeDefFile : generatedTypedefs) {
			try {
				addJavaScriptFileFromText(JavaScriptFile.EType.CLOSURE_EXTERN, prefixFilename(typeDefFile.getName()),
						FileSystemUtils.readFileUTF8(typeDefFile), CollectionUtils.emptyList(),
						CollectionUtils.emptyList());

			} catch (IOException e) {
				// Unlike export errors, which are only logged, an unreadable typedef aborts the
				// whole module build.
				throw new RuntimeException("Could not load file " + typeDefFile, e);
			}
		}
	}

}

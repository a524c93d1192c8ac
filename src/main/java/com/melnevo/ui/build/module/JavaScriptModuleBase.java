package com.melnevo.ui.build.module;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Optional;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Collectors;

import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;

/**
 * Base class of the modules that provide JavaScript and Soy files to the {@link com.melnevo.ui.build.JavaScriptManager},
 * and optionally a compilation of their own (a script compiled from entry points). The files are created
 * once, on first request.
 */
public abstract class JavaScriptModuleBase {

	/** Prefix of the names of generated files. */
	private static final String GENERATED_FILE_PREFIX = "gen:";

	/** The files of the module; <code>null</code> until they are created. */
	private List<JavaScriptFile> files;

	/** Creates the files of the module with the add methods. */
	protected abstract void createJavaScriptFiles() throws SolmeRioException;

	/** Returns the files of the module, creating them on first call. */
	public synchronized List<JavaScriptFile> obtainFiles() throws SolmeRioException {
		if (files == null) {
			files = new ArrayList<>();
			createJavaScriptFiles();
		}
		return files;
	}

	/** Returns the compilation of the module, if it has a script of its own. */
	public Optional<JavaScriptCompilation> getJavaScriptCompilation() {
		return Optional.empty();
	}

	/** Adds a file to the module. */
	protected void addJavaScriptFile(JavaScriptFile file) {
		files.add(file);
	}

	/** Adds a file to the module. */
	protected void addClosureJavaScript(String name, JavaScriptFile.EType type, String content) {
		addJavaScriptFile(new JavaScriptFile(type, name, content));
	}

	/** Adds a file of the given role, name and content to the module. */
	protected void addJavaScriptFileFromText(JavaScriptFile.EType type, String name, String content) {
		addJavaScriptFile(new JavaScriptFile(type, name, content));
	}

	/** Creates a generated file that provides the given Closure namespace. */
	protected JavaScriptFile createJavaScriptFileForClosure(JavaScriptFile.EType type, String namespace,
			String content) {
		return new JavaScriptFile(type, prefixGeneratedFilename(namespace + ".js"), content);
	}

	/** Adds required code generated from the given class. */
	protected void addGeneratedJavaScript(Class<?> sourceClass, String content) {
		addClosureJavaScript(prefixGeneratedFilename(sourceClass.getName() + ".js"), JavaScriptFile.EType.CODE_REQUIRED,
				content);
	}

	/** Makes the name of a file of the package of this module unique among all modules. */
	protected String prefixFilename(String filename) {
		return getClass().getPackage().getName() + ":" + filename;
	}

	/** Marks the name of a generated file. */
	protected String prefixGeneratedFilename(String filename) {
		return GENERATED_FILE_PREFIX + filename;
	}

	/** Adds the JavaScript (required code) and Soy files (templates) of the package of this module. */
	protected void addCustomJavaScriptAndSoyFromCurrentPackage() throws SolmeRioException {
		for (String filename : listJavaScriptAndSoyInCurrentPackage()) {
			JavaScriptFile.EType type = JavaScriptFile.EType.CODE_REQUIRED;
			if (filename.endsWith(".soy")) {
				type = JavaScriptFile.EType.CLOSURE_TEMPLATE;
			}
			addClosureJavaScript(prefixFilename(filename), type, loadScript(filename));
		}
	}

	/** Returns the names of the JavaScript and Soy resources in the package of this module, sorted. */
	protected List<String> listJavaScriptAndSoyInCurrentPackage() throws SolmeRioException {
		// the folder of the class file itself: another class path entry (e.g. the tests') may hold the same package
		URL classUrl = getClass().getResource(getClass().getSimpleName() + ".class");
		if (classUrl == null) {
			return Collections.emptyList();
		}
		List<String> names = new ArrayList<>();
		try {
			URL packageUrl = new URL(classUrl, ".");
			if ("jar".equals(packageUrl.getProtocol())) {
				JarURLConnection connection = (JarURLConnection) packageUrl.openConnection();
				String packagePath = connection.getEntryName();
				try (JarFile jar = connection.getJarFile()) {
					Enumeration<JarEntry> entries = jar.entries();
					while (entries.hasMoreElements()) {
						String entry = entries.nextElement().getName();
						if (entry.startsWith(packagePath) && entry.indexOf('/', packagePath.length()) < 0) {
							names.add(entry.substring(packagePath.length()));
						}
					}
				}
			} else {
				names.addAll(Arrays.asList(new File(packageUrl.toURI()).list()));
			}
		} catch (IOException | URISyntaxException e) {
			throw new SolmeRioException("Could not list the scripts of " + getClass().getName(), e);
		}
		return names.stream().filter(name -> name.endsWith(".js") || name.endsWith(".soy")).sorted()
				.collect(Collectors.toList());
	}

	/** Returns the content of a resource in the package of this module. */
	protected String loadScript(String filename) throws SolmeRioException {
		try (InputStream stream = getClass().getResourceAsStream(filename)) {
			if (stream == null) {
				throw new SolmeRioException("Script " + filename + " not found beside " + getClass().getName());
			}
			return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new SolmeRioException("Could not read script " + filename, e);
		}
	}

	/** Returns the JavaScript statement that calls the function with the arguments as JSON. */
	protected static String javaScriptCall(String function, Object... arguments) {
		return function + "(" + Arrays.stream(arguments).map(JsonUtils::serializeToJSON).collect(Collectors.joining(", "))
				+ ");";
	}
}

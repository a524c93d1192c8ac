package org.solmerio.lib.commons.filesystem;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** Utility methods for class path entries and the classes in them. */
public class ClassPathUtils {

	/** Suffix of class files. */
	private static final String CLASS_FILE_SUFFIX = ".class";

	/**
	 * Returns the class path entries (directories or JAR files) the classes are
	 * loaded from, joined with the path separator.
	 * 
	 * @param classLoader
	 *            the loader to look the classes up in, or null for each
	 *            class's own loader.
	 */
	public static String createClassPath(ClassLoader classLoader, Class<?>... classes) throws IOException {
		Set<String> entries = new LinkedHashSet<>();
		for (Class<?> clazz : classes) {
			entries.add(getClassPathEntry(classLoader, clazz).getPath());
		}
		return String.join(File.pathSeparator, entries);
	}

	/** Returns the class path entry (directory or JAR file) the class is loaded from. */
	private static File getClassPathEntry(ClassLoader classLoader, Class<?> clazz) throws IOException {
		String resourceName = clazz.getName().replace('.', '/') + CLASS_FILE_SUFFIX;
		URL url;
		if (classLoader == null) {
			url = clazz.getClassLoader().getResource(resourceName);
		} else {
			url = classLoader.getResource(resourceName);
		}
		if (url == null) {
			throw new IOException("Class file of " + clazz.getName() + " not found");
		}
		String location = url.toString();
		try {
			if (location.startsWith("jar:")) {
				String jarLocation = location.substring("jar:".length(), location.indexOf("!/"));
				return new File(new URL(jarLocation).toURI()).getCanonicalFile();
			}
			File classFile = new File(url.toURI());
			String path = classFile.getCanonicalPath();
			String relativePath = resourceName.replace('/', File.separatorChar);
			return new File(path.substring(0, path.length() - relativePath.length()));
		} catch (URISyntaxException e) {
			throw new IOException("Invalid location of class " + clazz.getName() + ": " + location, e);
		}
	}

	/**
	 * Returns the fully qualified names of all classes (including inner
	 * classes) in the directory and below. The package of a class is taken
	 * relative to the class path root above the directory (the one from which
	 * the context class loader loads the class files), else relative to the
	 * directory itself.
	 */
	public static List<String> getClassNames(File directory) {
		List<File> classFiles = FileSystemUtils.listFilesRecursively(directory,
				file -> file.getName().endsWith(CLASS_FILE_SUFFIX));
		List<String> classNames = new ArrayList<>();
		if (classFiles.isEmpty()) {
			return classNames;
		}
		String rootPath = findClassPathRoot(directory, classFiles.get(0)).getAbsolutePath();
		for (File file : classFiles) {
			String relativePath = file.getAbsolutePath().substring(rootPath.length() + 1);
			classNames.add(relativePath.substring(0, relativePath.length() - CLASS_FILE_SUFFIX.length())
					.replace(File.separatorChar, '.'));
		}
		return classNames;
	}

	/**
	 * Returns the directory (the given one or one above) from which the
	 * context class loader loads the class file under its relative path, or
	 * the given directory if there is none.
	 */
	private static File findClassPathRoot(File directory, File classFile) {
		ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
		String classFilePath = classFile.getAbsolutePath();
		for (File root = directory.getAbsoluteFile(); root != null; root = root.getParentFile()) {
			String resourceName = classFilePath.substring(root.getPath().length()).replace(File.separatorChar, '/');
			URL url = classLoader.getResource(stripLeadingSlash(resourceName));
			try {
				if (url != null && url.getProtocol().equals("file")
						&& new File(url.toURI()).getAbsoluteFile().equals(classFile.getAbsoluteFile())) {
					return root;
				}
			} catch (URISyntaxException | IllegalArgumentException e) {
				// not a plain file location; try the next directory above
			}
		}
		return directory.getAbsoluteFile();
	}

	/** Removes a leading slash. */
	private static String stripLeadingSlash(String path) {
		if (path.startsWith("/")) {
			return path.substring(1);
		}
		return path;
	}
}

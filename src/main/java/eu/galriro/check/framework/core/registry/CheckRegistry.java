package eu.galriro.check.framework.core.registry;

import eu.galriro.check.framework.core.ACheck;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.CheckInfo;
import eu.galriro.check.framework.core.CheckInstance;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import org.apache.log4j.Logger;
import org.solmerio.lib.commons.logging.ILogger;

/**
 * Finds the check classes (concrete subclasses of {@link CheckImplementationBase} annotated with
 * {@link ACheck}) in class directories of the bundles and in the jar files of the custom checks
 * directory, and creates instances of them.
 */
public class CheckRegistry {

	/** The logger. */
	private static final Logger LOGGER = Logger.getLogger(CheckRegistry.class);

	/** The name of the annotation as it stands in the constant pool of an annotated class file. */
	private static final byte[] ANNOTATION_DESCRIPTOR = ("L" + ACheck.class.getName().replace('.', '/') + ";")
			.getBytes(StandardCharsets.UTF_8);

	/** The single instance. */
	private static final CheckRegistry INSTANCE = new CheckRegistry();

	/** The known checks by the name of their class. */
	private final Map<String, CheckInfo> checks = new TreeMap<>();

	/** Returns the single instance. */
	public static CheckRegistry getInstance() {
		return INSTANCE;
	}

	/** Registers the checks among the class files below the given classes directory. */
	public void registerCheckClassDirectory(File classesDirectory) {
		if (classesDirectory == null || !classesDirectory.isDirectory()) {
			LOGGER.warn("Classes directory " + classesDirectory + " not found, no checks registered from it");
			return;
		}
		Path root = classesDirectory.toPath();
		try (Stream<Path> files = Files.walk(root)) {
			files.filter(path -> path.toString().endsWith(".class")).forEach(path -> {
				try {
					if (isAnnotatedCheck(Files.readAllBytes(path))) {
						String className = root.relativize(path).toString().replace(File.separatorChar, '.');
						registerInPackageDirectory(className.substring(0, className.length() - ".class".length()),
								classesDirectory);
					}
				} catch (IOException e) {
					LOGGER.error("Can't read class file " + path, e);
				}
			});
		} catch (IOException e) {
			LOGGER.error("Can't scan classes directory " + classesDirectory, e);
		}
	}

	/**
	 * Registers the checks in the jar files of the given directory of custom checks. A missing
	 * directory registers nothing.
	 */
	public void registerCheckDirectory(File checkDirectory) {
		if (checkDirectory == null || !checkDirectory.isDirectory()) {
			LOGGER.info("No custom checks directory " + checkDirectory + ", no custom checks registered");
			return;
		}
		File[] jars = checkDirectory.listFiles((directory, name) -> name.endsWith(".jar"));
		if (jars == null) {
			return;
		}
		for (File jar : jars) {
			registerJar(jar);
		}
	}

	/** Registers the checks of the given jar file. */
	private void registerJar(File jar) {
		try (JarFile jarFile = new JarFile(jar)) {
			ClassLoader loader = new URLClassLoader(new URL[] { jar.toURI().toURL() },
					CheckRegistry.class.getClassLoader());
			Enumeration<JarEntry> entries = jarFile.entries();
			while (entries.hasMoreElements()) {
				JarEntry entry = entries.nextElement();
				if (!entry.getName().endsWith(".class")) {
					continue;
				}
				try (InputStream in = jarFile.getInputStream(entry)) {
					if (isAnnotatedCheck(in.readAllBytes())) {
						String className = entry.getName().replace('/', '.');
						register(className.substring(0, className.length() - ".class".length()), loader);
					}
				}
			}
		} catch (MalformedURLException e) {
			LOGGER.error("Invalid custom checks jar " + jar, e);
		} catch (IOException e) {
			LOGGER.error("Can't read custom checks jar " + jar, e);
		}
	}

	/**
	 * Registers the class of the given name relative to the directory; the directory may be a
	 * package directory (as the bundles' classes directories are), so the names of its parent
	 * directories are tried as package prefixes until the class is found.
	 */
	private void registerInPackageDirectory(String relativeClassName, File directory) {
		String className = relativeClassName;
		for (File parent = directory; parent != null; parent = parent.getParentFile()) {
			try {
				Class.forName(className, false, CheckRegistry.class.getClassLoader());
				register(className, CheckRegistry.class.getClassLoader());
				return;
			} catch (ClassNotFoundException | LinkageError e) {
				className = parent.getName() + "." + className;
			}
		}
		LOGGER.warn("Can't find the check class of " + relativeClassName + " in " + directory);
	}

	/** Returns whether the class file names the check annotation. */
	private static boolean isAnnotatedCheck(byte[] classFile) {
		outer: for (int i = 0; i <= classFile.length - ANNOTATION_DESCRIPTOR.length; i++) {
			for (int j = 0; j < ANNOTATION_DESCRIPTOR.length; j++) {
				if (classFile[i + j] != ANNOTATION_DESCRIPTOR[j]) {
					continue outer;
				}
			}
			return true;
		}
		return false;
	}

	/** Loads the named class and registers it if it is a check. */
	private synchronized void register(String className, ClassLoader loader) {
		try {
			Class<?> type = Class.forName(className, false, loader);
			if (!type.isAnnotationPresent(ACheck.class) || !CheckImplementationBase.class.isAssignableFrom(type)) {
				return;
			}
			CheckInfo info = new CheckInfo(type.asSubclass(CheckImplementationBase.class));
			checks.put(info.getCheckClassName(), info);
		} catch (ClassNotFoundException | LinkageError | CheckException e) {
			LOGGER.warn("Can't register check class " + className + ": " + e.getMessage());
		}
	}

	/** Returns the information on all registered checks. */
	public synchronized List<CheckInfo> getChecks() {
		return new ArrayList<>(checks.values());
	}

	/**
	 * Creates an instance of each identified check; a check is identified by its class name or its
	 * name. Identifiers of no registered check are logged and skipped.
	 */
	public synchronized List<CheckInstance> instantiateChecks(List<String> identifiers, ILogger logger)
			throws CheckException {
		List<CheckInstance> instances = new ArrayList<>();
		for (String identifier : identifiers) {
			CheckInfo info = checks.get(identifier);
			if (info == null) {
				info = checks.values().stream().filter(check -> check.getName().equals(identifier)).findFirst()
						.orElse(null);
			}
			if (info == null) {
				logger.warn("No check registered for identifier " + identifier);
				continue;
			}
			instances.add(new CheckInstance(info));
		}
		return instances;
	}
}

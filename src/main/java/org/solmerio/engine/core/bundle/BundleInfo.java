package org.solmerio.engine.core.bundle;

import java.io.File;

/**
 * Information on a bundle: a package tree of the program (e.g.
 * <code>com.melnevo.index</code>) whose <code>BundleContext</code> registers
 * its parts. As all classes share one classes directory, the bundle's classes
 * directory is the directory of its package in there, and its resources are
 * read from the same package path on the class path (in the sources:
 * <code>src/main/resources/&lt;package path&gt;/</code>).
 */
public class BundleInfo {

	/** The id of the bundle, which is its package name. */
	private final String id;

	/** The directory holding the class files of the bundle's package tree. */
	private final File classesDirectory;

	/** Constructor. */
	public BundleInfo(String id, File classesDirectory) {
		this.id = id;
		this.classesDirectory = classesDirectory;
	}

	/** Returns the id (the package name) of the bundle. */
	public String getId() {
		return id;
	}

	/** Returns the directory holding the class files of the bundle's package tree. */
	public File getClassesDirectory() {
		return classesDirectory;
	}

	/** Returns the location of the bundle, the directory of its package on the class path. */
	public File getLocation() {
		return classesDirectory;
	}

	/** Returns the resource path of the bundle's package, e.g. <code>com/melnevo/index</code>. */
	public String getResourcePath() {
		return id.replace('.', '/');
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return id + " (" + classesDirectory + ")";
	}
}

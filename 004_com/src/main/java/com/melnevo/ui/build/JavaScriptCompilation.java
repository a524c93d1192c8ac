package com.melnevo.ui.build;

import java.util.Set;

import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Represents one compilation using the Closure compiler.
 */
public class JavaScriptCompilation {

	/** Name of the script to compile to. */
	private final String scriptName;

	/** Entry points of the compilation. */
	private final Set<String> entryPoints;

	/** Constructor for one or more entry point(s). */
	public JavaScriptCompilation(String scriptName, String entryPoint, String... additionalEntryPoints) {
		this.scriptName = scriptName;
		// Duplicates collapse, so the set always holds at least the main entry point.
		entryPoints = CollectionUtils.asHashSet(additionalEntryPoints);
		entryPoints.add(entryPoint);
	}

	/** Constructor for entry points set. */
	protected JavaScriptCompilation(String scriptName, Set<String> entryPoints) {
		// Rejects an empty set. The set is stored without copying, so later changes by the caller
		// are visible here.
		CCSMAssert.isFalse(entryPoints.isEmpty(), "Must have at least one entry point.");
		this.scriptName = scriptName;
		this.entryPoints = entryPoints;
	}

	/** Returns the script name. */
	public String getScriptName() {
		return scriptName;
	}

	/** Returns the entry points. */
	public Set<String> getEntryPoints() {
		// Returns the internal set itself, not a copy.
		return entryPoints;
	}
}

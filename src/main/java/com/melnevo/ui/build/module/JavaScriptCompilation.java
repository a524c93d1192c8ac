package com.melnevo.ui.build.module;

import java.util.Set;

import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Class representing a JavaScript compilation instruction. All data used for a compilation is separated into this
 * class.
 */
public class JavaScriptCompilation {

    /** Name of the script file to create. Acts as a key for this compilation. */
    private final String scriptName;

    /** Entry points of the compilation. */
    private final Set<String> entryPoints;

    /** Constructor. */
    public JavaScriptCompilation(String scriptName, String entryPoint, String... additionalEntryPoints) {
        this.scriptName = scriptName;
        // Additional entry points go into a new hash set before the main one is added, so
        // duplicates collapse and the set is never empty.
        this.entryPoints = CollectionUtils.asHashSet(additionalEntryPoints);
        this.entryPoints.add(entryPoint);
    }

    /** Constructor instantiated with a set of entry points. */
    public JavaScriptCompilation(String scriptName, Set<String> entryPoints) {
        // This constructor keeps the given set itself rather than a copy, so later changes by the
        // caller affect this compilation; an empty set fails the assertion.
        CCSMAssert.isFalse(entryPoints.isEmpty(), "Must have at least one entry point.");
        this.scriptName = scriptName;
        this.entryPoints = entryPoints;
    }

    public String getScriptName() {
        return scriptName;
    }

    /** Returns the entry points. */
    public Set<String> getEntryPoints() {
        return entryPoints;
    }

}

package org.solmerio.engine.index.shared.element_details;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Set;

/**
 * The variables declared by a unit (e.g. an IEC 61131-3 program): its input and local variables
 * with their declared types, and the external variables it uses.
 */
public class VariableDeclarationDetail extends TokenElementDetailBase {

	/** SVUID */
	private static final long serialVersionUID = 1;

	/** The declared types of the input and local variables by their name. */
	private final LinkedHashMap<String, String> localVariableTypes = new LinkedHashMap<>();

	/** The names of the external variables. */
	private final HashSet<String> externalVariables = new HashSet<>();

	/** Adds an input variable, which is local to the unit. */
	public void addInputVariable(String name, String type) {
		localVariableTypes.put(name, type);
	}

	/** Adds a local variable. */
	public void addLocalVariable(String name, String type) {
		localVariableTypes.put(name, type);
	}

	/** Adds an external variable (its type is declared elsewhere). */
	public void addExternalVariable(String name, String type) {
		externalVariables.add(name);
	}

	/** Returns the names of the input and local variables. */
	public Set<String> getLocalVariables() {
		return localVariableTypes.keySet();
	}

	/** Returns the declared type of the given local variable (or <code>null</code>). */
	public String getTypeOfLocalVariable(String name) {
		return localVariableTypes.get(name);
	}

	/** Returns the names of the external variables. */
	public Set<String> getExternalVariables() {
		return externalVariables;
	}
}

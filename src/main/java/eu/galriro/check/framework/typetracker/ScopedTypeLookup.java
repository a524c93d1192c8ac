package eu.galriro.check.framework.typetracker;

import java.util.HashMap;
import java.util.Map;

/**
 * The variables visible in a scope, with their types; a scope sees the variables of its enclosing
 * scope unless it declares the same names.
 */
public class ScopedTypeLookup {

	/** The enclosing scope, or <code>null</code>. */
	private final ScopedTypeLookup enclosing;

	/** The variables declared in this scope. */
	private final Map<String, TypedVariable> variables = new HashMap<>();

	/** Constructor for a scope without enclosing scope. */
	public ScopedTypeLookup() {
		this(null);
	}

	/** Constructor. */
	public ScopedTypeLookup(ScopedTypeLookup enclosing) {
		this.enclosing = enclosing;
	}

	/** Declares a variable in this scope. */
	public void putTypeInfo(String variableName, TypedVariable variable) {
		variables.put(variableName, variable);
	}

	/** Returns the variable of the given name visible here, or <code>null</code>. */
	public TypedVariable getTypeInfo(String variableName) {
		TypedVariable variable = variables.get(variableName);
		if (variable == null && enclosing != null) {
			return enclosing.getTypeInfo(variableName);
		}
		return variable;
	}

	/** Returns whether a variable of the given name is visible here. */
	public boolean containsVariable(String variableName) {
		return getTypeInfo(variableName) != null;
	}

	/**
	 * Returns whether the variable has the given fully qualified type: its declared type name is
	 * that name, or the last segment of it.
	 */
	public boolean hasFullyQualifiedTypeName(String variableName, String fullyQualifiedTypeName) {
		TypedVariable variable = getTypeInfo(variableName);
		if (variable == null) {
			return false;
		}
		String typeName = variable.getTypeName();
		return typeName.equals(fullyQualifiedTypeName)
				|| fullyQualifiedTypeName.endsWith("." + typeName);
	}
}

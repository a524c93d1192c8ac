package org.solmerio.engine.controlflowgraph;

/**
 * A write of a variable in a control flow node: the changed variable and what is assigned to it.
 */
public class VariableWrite {

	/** The kinds of values a variable can be assigned. */
	public static enum EVariableWriteType {

		/** The null literal. */
		NULL,

		/** A declaration or write that gives the variable a fresh, empty value (e.g. a parameter). */
		EMPTY,

		/** A literal or a newly created object: never null. */
		VALUE,

		/** The value of another variable, see {@link VariableWrite#getValueVariable()}. */
		VARIABLE,

		/** Any other expression, e.g. a method call. */
		OTHER
	}

	/** The changed variable. */
	private final String changedVariable;

	/** The kind of value assigned. */
	private final EVariableWriteType type;

	/** The variable whose value is assigned (for {@link EVariableWriteType#VARIABLE}), else null. */
	private final String valueVariable;

	/** Constructor. */
	public VariableWrite(String changedVariable, EVariableWriteType type, String valueVariable) {
		this.changedVariable = changedVariable;
		this.type = type;
		this.valueVariable = valueVariable;
	}

	/** Returns the changed variable. */
	public String getChangedVariable() {
		return changedVariable;
	}

	/** Returns the kind of value assigned. */
	public EVariableWriteType getType() {
		return type;
	}

	/** Returns the variable whose value is assigned, or null if no variable is assigned. */
	public String getValueVariable() {
		return valueVariable;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return changedVariable + " = " + (valueVariable != null ? valueVariable : type);
	}
}

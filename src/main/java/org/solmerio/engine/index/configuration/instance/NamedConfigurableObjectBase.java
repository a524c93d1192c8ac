package org.solmerio.engine.index.configuration.instance;

/** Base class of configurable objects that have a name. */
public abstract class NamedConfigurableObjectBase extends ConfigurableObjectBase {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1L;

	/** The name of the object. */
	private final String name;

	/** Constructor. */
	protected NamedConfigurableObjectBase(String name) {
		this.name = name;
	}

	/** Returns the name of the object. */
	public String getName() {
		return name;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return name;
	}
}

package org.solmerio.engine.index.configuration.model;

import java.lang.reflect.Field;

/** Descriptor of a boolean option; values are "true" or "false" (case-insensitive). */
public class BooleanOptionDescriptor extends ConfigOptionDescriptorBase {

	/** Constructor. */
	public BooleanOptionDescriptor(AConfigExposed annotation, Field field) {
		super(annotation, field, "boolean");
	}

	/** {@inheritDoc} */
	@Override
	protected Object parseValue(String optionValue) {
		String trimmed = optionValue.trim();
		if (!"true".equalsIgnoreCase(trimmed) && !"false".equalsIgnoreCase(trimmed)) {
			throw new IllegalArgumentException("Not a boolean: " + optionValue);
		}
		return Boolean.parseBoolean(trimmed);
	}
}

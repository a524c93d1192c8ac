package org.solmerio.engine.index.configuration.model;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * A descriptor for enum config options. Values are matched case-insensitively
 * against the names of the enum constants.
 */
public class EnumOptionDescriptor extends ConfigOptionDescriptorBase {

	/** The possible values of the enum (declared without a bound, so JSON writes them by their names). */
	private List<?> enumConstants;

	/** Constructor */
	public EnumOptionDescriptor(AConfigExposed annotation, Field field) {
		// The option's type name is the enum's simple class name, for example "EConnectorType".
		super(annotation, field, field.getType().getSimpleName());

		// Checked before reading the constants, since getEnumConstants returns null for a type
		// that is not an enum.
		CCSMAssert.isTrue(Enum.class.isAssignableFrom(field.getType()),
				"This descriptor can only be used with enums");

		this.enumConstants = Arrays.asList((Enum<?>[]) field.getType().getEnumConstants());
	}

	/** {@inheritDoc} */
	@Override
	protected Object parseValue(String optionValue) {
		for (Object constant : enumConstants) {
			// "git" and "Git" both match a constant named GIT, and if two constants differ only in
			// case the first declared wins. A null value matches nothing and ends in "Unknown
			// enum: null".
			if (((Enum<?>) constant).name().equalsIgnoreCase(optionValue)) {
				return constant;
			}
		}
		throw new IllegalArgumentException("Unknown enum: " + optionValue);
	}
}

package eu.galriro.check.framework.core;

import eu.galriro.check.framework.core.option.ACheckOption;
import eu.galriro.check.framework.scanner.ELanguage;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * What the {@link ACheck} annotation of a check class says about the check, and the options its
 * fields declare with {@link ACheckOption}.
 */
public class CheckInfo {

	/** The check class. */
	private final Class<? extends CheckImplementationBase> checkClass;

	/** The annotation. */
	private final ACheck annotation;

	/** The option fields by option name. */
	private final Map<String, Field> optionFields = new LinkedHashMap<>();

	/** Constructor. */
	public CheckInfo(Class<? extends CheckImplementationBase> checkClass) throws CheckException {
		if (!checkClass.isAnnotationPresent(ACheck.class) || Modifier.isAbstract(checkClass.getModifiers())) {
			throw new CheckException(checkClass.getName() + " is no concrete class annotated with @ACheck");
		}
		this.checkClass = checkClass;
		this.annotation = checkClass.getAnnotation(ACheck.class);
		for (Class<?> type = checkClass; type != null; type = type.getSuperclass()) {
			for (Field field : type.getDeclaredFields()) {
				ACheckOption option = field.getAnnotation(ACheckOption.class);
				if (option != null) {
					optionFields.putIfAbsent(option.name(), field);
				}
			}
		}
	}

	/** Returns the identifier of the check: the name of its class. */
	public String getCheckClassName() {
		return checkClass.getName();
	}

	/** Returns the check class. */
	public Class<? extends CheckImplementationBase> getCheckClass() {
		return checkClass;
	}

	/** Returns the name of the check. */
	public String getName() {
		return annotation.name();
	}

	/** Returns the description of the check. */
	public String getDescription() {
		return annotation.description();
	}

	/** Returns the group name of the check. */
	public String getGroupName() {
		return annotation.groupName();
	}

	/** Returns the default enablement of the check. */
	public EFindingEnablement getDefaultEnablement() {
		return annotation.defaultEnablement();
	}

	/** Returns the languages the check supports. */
	public Set<ELanguage> getSupportedLanguages() {
		return EnumSet.copyOf(Arrays.asList(annotation.languages()));
	}

	/** Returns what the check needs prepared in its context. */
	public Set<ECheckParameter> getParameters() {
		Set<ECheckParameter> parameters = EnumSet.noneOf(ECheckParameter.class);
		parameters.addAll(Arrays.asList(annotation.parameters()));
		return parameters;
	}

	/** Returns the option fields by option name. */
	public Map<String, Field> getOptionFields() {
		return optionFields;
	}
}

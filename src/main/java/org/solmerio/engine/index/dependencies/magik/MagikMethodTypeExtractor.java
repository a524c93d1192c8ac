package org.solmerio.engine.index.dependencies.magik;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.solmerio.engine.index.dependencies.IMethodTypeExtractor;
import org.solmerio.lib.commons.collections.SetMap;

/** Extracts the methods of a Magik file ("_method type.name"), by type. */
public class MagikMethodTypeExtractor implements IMethodTypeExtractor {

	/** Pattern of a method definition; group 1 is the type, group 2 the method. */
	private static final Pattern METHOD_DEFINITION = Pattern
			.compile("(?i)_method\\s+([\\w!?:]+)\\s*\\.\\s*([\\w!?]+)");

	/** {@inheritDoc} */
	@Override
	public SetMap<String, String> extractMethodTypes(String uniformPath, String content) {
		SetMap<String, String> methodsByType = new SetMap<>();
		Matcher matcher = METHOD_DEFINITION.matcher(content);
		while (matcher.find()) {
			methodsByType.add(matcher.group(1), matcher.group(2));
		}
		return methodsByType;
	}
}

package org.solmerio.engine.index.dependencies.matlab;

import java.util.List;

import org.solmerio.engine.index.dependencies.ITypeExtractor;
import org.solmerio.engine.index.dependencies.TypeExtractorBase;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Extracts the type of a Matlab file: the function (or class) that a file
 * defines is called by the file's name without extension.
 */
public class MatlabTypeExtractor extends TypeExtractorBase {

	/** {@inheritDoc} */
	@Override
	public List<ITypeExtractor.Type> extractTypes(String uniformPath, String content) {
		return toType(getTypeName(uniformPath));
	}

	/** Returns the type name of the Matlab file at the given path. */
	public static String getTypeName(String uniformPath) {
		return StringUtils.removeLastPart(UniformPathUtils.getElementName(uniformPath), '.');
	}
}

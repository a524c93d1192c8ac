package org.solmerio.engine.index.dependencies.hana_view;

import org.solmerio.lib.commons.string.StringUtils;

/**
 * Maps Hana view files, the views they reference by resource URI and the tables
 * they reference by ID to type names. A view's type name is its path without the
 * file extension; a resource URI "/pkg.sub/calculationviews/VIEW" names the view
 * at "pkg/sub/VIEW", which {@link HanaViewTypeExtractor} registers for every view
 * file ending in that path.
 */
public class HanaViewDependenciesUtils {

	/** Returns the type name of the view referenced by the given resource URI. */
	public static String resourceUriToTypeName(String resourceUri) {
		String[] parts = StringUtils.stripPrefix(resourceUri, "/").split("/");
		String packagePath = parts[0].replace('.', '/');
		return packagePath + "/" + parts[parts.length - 1];
	}

	/**
	 * Returns the type name of the table of the given ID, or <code>null</code> if it is
	 * not included. Tables are not analyzed files, so they are third-party dependencies.
	 */
	public static String tableIdToTypeName(String tableId, boolean includeThirdPartyDependencies) {
		if (!includeThirdPartyDependencies) {
			return null;
		}
		return tableId;
	}

	/** Returns the type name of the view file at the given uniform path. */
	public static String uniformPathToTypeName(String uniformPath) {
		return StringUtils.removeLastPart(uniformPath, '.');
	}
}

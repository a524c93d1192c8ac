/*
 * Adapts the shared unused-imports check to Closure goog.require statements in JavaScript.
 * Entities with subtype goog.require count as imports. Their name is a quoted namespace, which is
 * unwrapped to give the fully qualified name, and its last dotted segment serves as the simple
 * name. Comments are not examined for this language.
 */
package eu.galriro.check.javascript;

import eu.galriro.check.clike.UnusedImportsCheckBase;
import eu.galriro.check.framework.core.ACheck;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import org.solmerio.lib.commons.collections.ListMap;

/**
 * This check detects unused imports in JavaScript files.
 */
@ACheck(name = "Unused/Duplicated Imports", description = "Unused/Duplicated Closure Library's "
		+ "goog.require imports are not needed and make the code files unnecessarily large.", groupName = "Bad practice", defaultEnablement = EFindingEnablement.YELLOW, languages = ELanguage.JAVASCRIPT, parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
public class JavaScriptUnusedImportsCheck extends UnusedImportsCheckBase {

	/** Description for the check documentation. */
	public static final String DESCRIPTION = "Unused/Duplicated Closure Library's "
			+ "goog.require imports are not needed and make the code files unnecessarily large.";

	/** {@inheritDoc} */
	@Override
	protected boolean isImportStatement(ShallowEntity entity) {
		// Exact, case-sensitive comparison. Any other subtype, including other goog calls, is not
		// an import here.
		return entity.getSubtype().equals("goog.require");
	}

	/** {@inheritDoc} */
	@Override
	protected String getSimpleNameFromImport(ShallowEntity entity) {
		// substring(1, length - 1) drops the first and last characters, the quotes, so the name
		// needs at least two characters. For example, 'goog.array' becomes goog.array, which
		// splits into goog and array.
		String[] typeNames = entity.getName().substring(1, entity.getName().length() - 1).split("\\.");
		// The last segment is returned. A name without dots, such as 'foo', yields foo itself.
		return typeNames[typeNames.length - 1];
	}

	/** {@inheritDoc} */
	@Override
	protected void processComment(IToken token, ListMap<String, ShallowEntity> imports) {
		// nothing to do in this language
	}

	/** {@inheritDoc} */
	@Override
	protected String getFullyQualifiedNameFromImport(ShallowEntity entity) {
		// Uses the same quote removal as the simple name but without splitting, so 'goog.array'
		// gives goog.array.
		return entity.getName().substring(1, entity.getName().length() - 1);
	}
}

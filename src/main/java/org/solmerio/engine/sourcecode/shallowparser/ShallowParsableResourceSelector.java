package org.solmerio.engine.sourcecode.shallowparser;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.shallowparser.ShallowParserFactory;

import org.solmerio.engine.sourcecode.resource.TokenResourceSelector;

/**
 * Selects the source code elements of the languages that have a shallow parser.
 */
public class ShallowParsableResourceSelector extends TokenResourceSelector {

	/** Constructor. */
	public ShallowParsableResourceSelector() {
		for (ELanguage language : ELanguage.values()) {
			if (ShallowParserFactory.supportsLanguage(language)) {
				addIncludedLanguage(language);
			}
		}
	}
}

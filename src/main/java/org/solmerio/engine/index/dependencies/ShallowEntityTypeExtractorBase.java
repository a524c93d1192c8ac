package org.solmerio.engine.index.dependencies;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ScannerUtils;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.sourcecode.shallowparser.SolmeRioShallowParserUtils;

/** Base class for type extractors that work on the shallow entities of a file. */
public abstract class ShallowEntityTypeExtractorBase extends TypeExtractorBase {

	/** The language of the parsed files. */
	private final ELanguage language;

	/** Constructor. */
	protected ShallowEntityTypeExtractorBase(ELanguage language) {
		this.language = language;
	}

	/** {@inheritDoc} */
	@Override
	public List<ITypeExtractor.Type> extractTypes(String uniformPath, String content) throws SolmeRioException {
		return extractTypes(SolmeRioShallowParserUtils.createParser(language)
				.parseTopLevel(ScannerUtils.getTokens(content, language, uniformPath)));
	}

	/** Returns the types declared by the given top-level entities. */
	protected abstract List<ITypeExtractor.Type> extractTypes(List<ShallowEntity> entities);
}

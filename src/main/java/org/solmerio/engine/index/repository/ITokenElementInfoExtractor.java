package org.solmerio.engine.index.repository;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.core.logging.ISolmeRioLogger;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;

import eu.galriro.check.framework.scanner.ELanguage;

/**
 * Reads the token element info of source files whose text needs extraction from another format
 * first (e.g. structured text stored in XML project files).
 */
public interface ITokenElementInfoExtractor {

	/** Returns whether this extractor can read the given file. */
	boolean canExtractFromSourceFile(ELanguage language, byte[] content, String uniformPath, ISolmeRioLogger logger);

	/** Returns the token element info of the given file. */
	BasicTokenElementInfo getElementInfo(ELanguage language, byte[] content, String uniformPath,
			ISolmeRioLogger logger) throws SolmeRioException;
}

/*
 * Records scanner and parser problems for each element whose key is listed as added or changed in
 * the content delta, storing them in the parse log index under the configured commit. For each
 * element, process runs two checks that do not depend on each other. The first scans the element
 * text again and logs the first scanner exception. The second runs only for languages the shallow
 * parser supports: it parses the stored tokens at top level and logs an incomplete entity. One
 * element can therefore add zero, one or two entries per run, and both parameter fields must be
 * set before process is called.
 */
package com.melnevo.index.parse_log;

import eu.galriro.check.framework.scanner.IScanner;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.ScannerException;
import eu.galriro.check.framework.scanner.ScannerFactory;
import eu.galriro.check.framework.scanner.ScannerUtils;
import eu.galriro.check.framework.shallowparser.ShallowParserException;
import eu.galriro.check.framework.shallowparser.ShallowParserFactory;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.resource.ContentIndexInputProcessorBase;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.text.filter.util.StringOffsetTransformer;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.LineOffsetConverter;

/**
 * This processor persists the log information of the scanner and parser.
 */
@ASolmeRioProcessor(
		description = "Stores the logs of the scanner and parser."
)
public class ParseLogSynchronizer extends ContentIndexInputProcessorBase {

	/** The parse log index. */
	@ASolmeRioFieldParameter(parameter = "parse-log", attribute = "rw-index", description = "The parse log index.")
	public ParseLogIndex parseLogIndex;

	/** The commit of the current revision. */
	@ASolmeRioFieldParameter(parameter = "commit", attribute = "value",
			description = "The commit of the revision currently processed.")
	public CommitDescriptor commit;


	@Override
	public Object process() throws SolmeRioException {
		List<String> keys = contentDelta.getAddedOrChangedKeysAsStrings();
		List<TokenElementInfo> values = contentIndex.getValues(keys);

		// The scanner check runs before the parser check for each element. A StorageException
		// while persisting ends the loop, and entries already written for earlier elements remain.
		for (TokenElementInfo element : values) {
			saveScannerWarningMessage(element);
			saveParserWarningMessage(element);
		}

		// No output value is produced; the effect of this processor lies in the persisted entries.
		return null;
	}

	/**
	 * Builds a new scanner from the element text, language and path instead of reusing the
	 * element's stored tokens, so that scanner exceptions are produced again.
	 */
	private void saveScannerWarningMessage(TokenElementInfo element) throws StorageException {
		// Scanner should create the same exception as before during index generation
		IScanner scanner = ScannerFactory.newScanner(element.getLanguage(), element.getText(),
				element.getUniformPath());
		List<IToken> tokens = new ArrayList<>();
		// Scanner puts all exceptions in a list
		List<ScannerException> exceptions = new ArrayList<>();
		try {
			ScannerUtils.readTokens(scanner, tokens, exceptions);
		} catch (IOException e) {
			// This *should* only happen when reading the token from streams / files, but we always work on string!
			CCSMAssert.fail("This should be impossible (we work on strings)!");
		}

		if (!exceptions.isEmpty()) {
			// Only the first scanner exception is logged
			ScannerException firstException = exceptions.get(0);
			parseLogIndex.persistLogEntry(
					new DetailedParseLogEntry(
							element.getUniformPath(),
							commit,
							firstException.getLineNumber() + 1, // scanner uses 0-indexing
							firstException.getMessage()));
		}
	}

	private void saveParserWarningMessage(TokenElementInfo element) throws SolmeRioException {
		// Elements in unsupported languages were still scanned above, so they can still get a
		// scanner entry but never a parser entry.
		if (!ShallowParserFactory.supportsLanguage(element.getLanguage())) {
			return;
		}

		LineOffsetConverter lineOffsetConverter = new LineOffsetConverter(element.getText());
		StringOffsetTransformer offsetTransformer = new StringOffsetTransformer(element.getFilterDeletions());

		List<IToken> tokens = element.getTokens();
		try {
			List<ShallowEntity> entities = CollectionUtils.asUnmodifiable(
					ShallowParserFactory.createParser(element.getLanguage()).parseTopLevel(tokens));
			// At most one incomplete entity is reported per element, even if the parse contains
			// several.
			ShallowEntity entity = ShallowEntityTraversalUtils.findIncompleteEntity(entities);
			if (entity != null) {
				String message = "Incompletely parsed node: " + entity.toLocalString();
				// The entity start offset goes through a transformer built from the element's
				// filter deletions before the line lookup, so the line is looked up with the
				// unfiltered offset in the element text.
				int rawStartOffset = offsetTransformer.getUnfilteredOffset(entity.getStartOffset());
				int startLine = lineOffsetConverter.getLine(rawStartOffset);
				parseLogIndex.persistLogEntry(new DetailedParseLogEntry(element.getUniformPath(),
						commit, startLine, message));
			}
		} catch (ShallowParserException e) {
			// Parser failures are not logged as entries; they are wrapped and rethrown, which
			// stops processing of the remaining elements.
			throw new SolmeRioException(e);
		}
	}
}

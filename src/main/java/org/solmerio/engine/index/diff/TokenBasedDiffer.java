/*
 * Feeds a diff engine with tokens instead of lines, so texts that scan to the same tokens yield no
 * chunk differences. Comment tokens are rescanned as plain text, so an edit inside a comment marks
 * only the changed words. postProcessDiffDescription then folds adjacent changed lines into line
 * regions.
 */
package org.solmerio.engine.index.diff;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.ScannerUtils;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.lib.commons.diff.DiffDescription;
import org.solmerio.lib.commons.diff.DifferBase;
import org.solmerio.lib.commons.diff.TextChunk;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * A differ that is token based. That means that if token are the same, no
 * differences will be computed.
 */
public class TokenBasedDiffer extends DifferBase<TokenElementInfo> {

	/** {@inheritDoc} */
	@Override
	protected List<TextChunk> getChunks(TokenElementInfo elementInfo, boolean isLeft) {
		List<TextChunk> chunks = new ArrayList<>();
		for (IToken token : ScannerUtils.getTokens(elementInfo.getText(), elementInfo.getLanguage())) {
			// A comment is one token, so it is split further; every other token becomes one chunk.
			if (token.getType().getTokenClass() == ETokenType.ETokenClass.COMMENT) {
				insertTokenFragments(token, chunks);
				continue;
			}

			// Zero bases are used because scanned offsets and lines are already relative to the
			// whole text.
			insertToken(token, chunks, 0, 0);
		}
		return chunks;
	}

	/** {@inheritDoc} */
	@Override
	protected String getElementText(TokenElementInfo element) {
		return element.getText();
	}

	/** Merges consecutive changed lines of the given description into line regions. */
	protected DiffDescription postProcessDiffDescription(DiffDescription diffDescription) {
		DiffDescription mergedDescription = new DiffDescription(getDiffName());
		List<Integer> leftChangeLines = diffDescription.getLeftChangeLines();
		List<Integer> rightChangeLines = diffDescription.getRightChangeLines();
		// Nothing is merged here, and this return also keeps the get calls below off empty lists.
		if (leftChangeLines.size() == 0 || rightChangeLines.size() == 0) {
			return diffDescription;
		}
		int currentConsecutiveLinesStartIndex = 0;
		for (int i = 0; i < leftChangeLines.size() - 2; i += 2) {
			if (leftChangeLines.get(i + 2) - leftChangeLines.get(i) > 1) {
				mergedDescription.addLineRegion(leftChangeLines.get(currentConsecutiveLinesStartIndex),
						leftChangeLines.get(i + 1), rightChangeLines.get(currentConsecutiveLinesStartIndex),
						rightChangeLines.get(i + 1));
				currentConsecutiveLinesStartIndex = i + 2;
			}
		}
		mergedDescription.addLineRegion(leftChangeLines.get(currentConsecutiveLinesStartIndex),
				leftChangeLines.get(leftChangeLines.size() - 1), rightChangeLines.get(currentConsecutiveLinesStartIndex),
				rightChangeLines.get(leftChangeLines.size() - 1));
		mergedDescription.addLeftChangeRegions(diffDescription.getLeftChangeRegions());
		mergedDescription.addRightChangeRegions(diffDescription.getRightChangeRegions());
		return mergedDescription;
	}

	/** Explodes the given token and inserts the token fragments as chunks. */
	private static void insertTokenFragments(IToken token, List<TextChunk> chunks) {
		for (IToken subToken : ScannerUtils.getTokens(token.getText(), ELanguage.TEXT)) {
			insertToken(subToken, chunks, token.getOffset(), token.getLineNumber());
		}
	}

	/** Inserts the token to the given list. */
	private static void insertToken(IToken token, List<TextChunk> chunks, int baseOffset, int baseLine) {
		String comparisonText = token.getText();
		// For a sub-token from a comment, the base moves its position from within the comment text
		// to its place in the element.
		int startOffset = baseOffset + token.getOffset();
		// The end offset is made exclusive by adding one.
		int endOffset = baseOffset + token.getEndOffset() + 1;
		int startLine = baseLine + token.getLineNumber() + 1;
		int endLine = startLine + StringUtils.countLines(comparisonText);

		chunks.add(new TextChunk(startOffset, endOffset, startLine, endLine, comparisonText));
	}

	/** Returns the name of this diff. */
	protected String getDiffName() {
		return "token-based";
	}

}

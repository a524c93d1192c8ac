package com.melnevo.service.search.result;

import com.melnevo.index.search.SourceCodeAnalyzer;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.ScannerUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.lucene.document.Document;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.highlight.Formatter;
import org.apache.lucene.search.highlight.Highlighter;
import org.apache.lucene.search.highlight.InvalidTokenOffsetsException;
import org.apache.lucene.search.highlight.QueryScorer;
import org.apache.lucene.search.highlight.TokenGroup;
import org.solmerio.engine.index.resource.FormattedTokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.enums.EnumUtils;
import org.solmerio.lib.commons.region.Region;
import org.solmerio.lib.commons.string.LineOffsetConverter;

/**
 * Shows matches of code using Lucene's {@link Highlighter} that highlights
 * matching snippets from the source code.
 */
public class LuceneCodeSearchHit extends LuceneSearchHitBase {

	/** The number of context lines to be displayed around a search hit. */
	private static final int RESULT_REGION_CONTEXT_LINES = 2;

	/** The maximum number of code snippets per document, at most. */
	private static final int MAX_CODE_SNIPPETS = 3;

	/** Constructor. */
	public LuceneCodeSearchHit(ScoreDoc hit, IndexSearcher searcher, Query rewrittenQuery, String project) {
		super(hit, searcher, rewrittenQuery, project);
	}

	@Override
	protected SearchResult createSearchResultFromDocument(Document document, Query rewrittenQuery, String project)
			throws StorageException {
		String content = document.getField("content").stringValue();
		// Stored because the base class maps the first hit offset to a line after this method
		// returns.
		this.content = content;
		ELanguage language = EnumUtils.valueOfIgnoreCase(ELanguage.class,
				document.getField("language").stringValue());

		String url = document.get("path");
		SearchResult searchResult = new SearchResult("File " + document.get("name"),
				url, project);

		// The formatter returns the text unchanged, so fragments stay verbatim substrings of
		// content and indexOf can locate them later.
		Highlighter highlighter = new Highlighter(new Formatter() {

			@Override
			public String highlightTerm(String originalText, TokenGroup tokenGroup) {
				// returns the raw input, since we do not want
				// the term to be decorated
				return originalText;
			}
		}, new QueryScorer(rewrittenQuery));
		// Analyze the whole file, so that matches past the highlighter's default character limit
		// still produce fragments.
		highlighter.setMaxDocCharsToAnalyze(Integer.MAX_VALUE);

		try {
			String[] fragments = highlighter.getBestFragments(new SourceCodeAnalyzer(language),
					"content", content, MAX_CODE_SNIPPETS);
			// Without fragments there are no snippets, but the base class still adds hit
			// locations.
			if (fragments == null || fragments.length <= 0) {
				return searchResult;
			}

			appendSnippetsFromFragments(searchResult, fragments, content, language);
		} catch (InvalidTokenOffsetsException | IOException e) {
			throw new StorageException(e);
		}

		return searchResult;
	}

	private static void appendSnippetsFromFragments(SearchResult searchResult, String[] fragments, String content,
			ELanguage language) {
		// create context regions around fragments
		LineOffsetConverter lineOffsetConverter = new LineOffsetConverter(content);
		// Line of the last character, used as the upper clamp for context regions.
		int lineCount = lineOffsetConverter.getLine(content.length() - 1);

		List<IToken> tokens = ScannerUtils.getTokens(content, language);

		List<Region> lineRegions = determineSnippetRegions(fragments, content, lineOffsetConverter, lineCount);

		for (Region region : lineRegions) {
			searchResult.addInfo(createSnippetFromRegion(region, content, tokens, language, lineOffsetConverter));
		}
	}

	/**
	 * Uses snippets provided by the highlighter and constructs context
	 * information from them.
	 */
	private static List<Region> determineSnippetRegions(String[] fragments, String content,
			LineOffsetConverter lineOffsetConverter, int lineCount) {
		List<Region> lineRegions = new ArrayList<>();
		for (String fragment : fragments) {
			// Only the first occurrence of identical fragment text is found.
			int position = content.indexOf(fragment);
			if (position < 0) {
				// if the fragment cannot be located in the content, we can't construct
				// context information for it. Skipping it is acceptable as it just might lead
				// to less search results being displayed.
				continue;
			}

			// Pad each fragment by two context lines, clamped to 1..lineCount. Example: a fragment
			// on lines 3 to 4 of a 5-line file gives region 1 to 5.
			int firstLine = Math.max(1, lineOffsetConverter.getLine(position) - RESULT_REGION_CONTEXT_LINES);
			int lastLine = Math.min(lineCount,
					lineOffsetConverter.getLine(position + fragment.length()) + RESULT_REGION_CONTEXT_LINES);
			lineRegions.add(new Region(firstLine, lastLine));
		}

		compactRegions(lineRegions);

		return lineRegions;
	}

	/** Merges overlapping regions into one combined region. */
	private static void compactRegions(List<Region> lineRegions) {
		// for compacting overlapping ranges we need to first sort them
		Collections.sort(lineRegions);
		// The index advances only when no merge happened, so a merged region is compared again
		// with its new neighbour.
		for (int i = 0; i < lineRegions.size() - 1;) {
			if (lineRegions.get(i).overlaps(lineRegions.get(i + 1))) {
				lineRegions.set(i, new Region(lineRegions.get(i).getStart(), lineRegions.get(i + 1).getEnd()));
				lineRegions.remove(i + 1);
			} else {
				i++;
			}
		}
	}

	private static CodeResultInfo createSnippetFromRegion(Region region, String content, List<IToken> tokens,
			ELanguage language, LineOffsetConverter lineOffsetConverter) {
		int firstOffset = lineOffsetConverter.getOffset(region.getStart());
		int lastOffset = content.indexOf('\n', lineOffsetConverter.getOffset(region.getEnd())) + 1;
		if (lastOffset == 0) {
			lastOffset = content.length();
		}
		String text = content.substring(firstOffset, lastOffset);

		List<IToken> includedTokens = new ArrayList<>();
		for (IToken token : tokens) {
			// Skip tokens entirely outside the snippet. Tokens straddling either border are
			// clipped to the snippet text below.
			if (token.getOffset() > lastOffset || token.getEndOffset() < firstOffset) {
				continue;
			}

			// Offsets become relative to the snippet, and the end offset is inclusive, hence the
			// +1. Example: firstOffset 100 and token 98..104 give 0..4, which is substring(0, 5).
			int newOffset = Math.max(0, token.getOffset() - firstOffset);
			int newEndOffset = Math.min(token.getEndOffset() - firstOffset, (text.length() - 1));
			includedTokens.add(token.newToken(token.getType(), newOffset, lineOffsetConverter.getLine(newOffset),
					text.substring(newOffset, newEndOffset + 1), token.getOriginId()));
		}

		// The snippet keeps its first line and absolute start offset, so it can be placed within
		// the file.
		CodeResultInfo info = new CodeResultInfo(text, region.getStart(), firstOffset);
		FormattedTokenElementInfo.insertScannerTokens(language, includedTokens, info.tokens, info.styles,
				CollectionUtils.emptySet());
		return info;
	}

	@Override
	protected String getTermFieldName() {
		return "content";
	}

}

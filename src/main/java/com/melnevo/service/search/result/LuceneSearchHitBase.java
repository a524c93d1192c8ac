package com.melnevo.service.search.result;

import java.io.IOException;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.DocsAndPositionsEnum;
import org.apache.lucene.index.Term;
import org.apache.lucene.index.Terms;
import org.apache.lucene.index.TermsEnum;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.highlight.QueryTermExtractor;
import org.apache.lucene.search.highlight.WeightedTerm;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.LineOffsetConverter;

/** Base class for hits based on Lucene documents. */
public abstract class LuceneSearchHitBase extends SearchHitBase {

	private final ScoreDoc hit;
	private final IndexSearcher searcher;
	private final Query rewrittenQuery;
	private final String project;

	/** The content of the document, if any, used to determine the line of the first hit. */
	protected String content;

	/** Constructor. */
	public LuceneSearchHitBase(ScoreDoc hit, IndexSearcher searcher, Query rewrittenQuery, String project) {
		super(hit.score);
		this.hit = hit;
		this.searcher = searcher;
		this.rewrittenQuery = rewrittenQuery;
		this.project = project;
	}

	@Override
	public SearchResult createSearchResult() throws StorageException {
		try {
			Document document = searcher.doc(hit.doc);
			// Subclasses build the result first. Code hits set content there, which the hit loop
			// below needs for the first hit line.
			SearchResult searchResult = createSearchResultFromDocument(document, rewrittenQuery, project);
			addHitsToSearchResult(searchResult);
			return searchResult;
		} catch (IOException e) {
			throw new StorageException(e);
		}
	}

	/**
	 * Retrieves offsets from the term vectors and adds them as hits to the
	 * search result for this document.
	 */
	private void addHitsToSearchResult(SearchResult searchResult) throws IOException {
		DocsAndPositionsEnum docsAndPositionsEnum = null;
		// The term vectors give us access to the specific character
		// offsets where matches on this document occurred
		Terms termVector = searcher.getIndexReader().getTermVector(hit.doc, getTermFieldName());
		// Documents without a term vector for the field still get a result, just without hit
		// locations.
		if (termVector == null) {
			return;
		}

		// Every term of the rewritten query is looked up, and terms absent from this document's
		// vector are skipped.
		for (WeightedTerm weightedTerm : QueryTermExtractor.getTerms(rewrittenQuery)) {
			Term term = new Term(getTermFieldName(), weightedTerm.getTerm());
			TermsEnum iterator = termVector.iterator(null);
			if (iterator.seekExact(term.bytes(), false)) {
				// Passing the previous enum lets Lucene reuse it across terms.
				docsAndPositionsEnum = iterator.docsAndPositions(null, docsAndPositionsEnum);
				// A term vector covers a single document, so one nextDoc positions the enum on it.
				docsAndPositionsEnum.nextDoc();
				// freq() is the term's occurrence count here, and each position yields one hit
				// with start offset and length.
				for (int i = 0; i < docsAndPositionsEnum.freq(); i++) {
					docsAndPositionsEnum.nextPosition();
					SearchHitLocation location = new SearchHitLocation(docsAndPositionsEnum.startOffset(),
							(docsAndPositionsEnum.endOffset() - docsAndPositionsEnum.startOffset()));

					// we only load one line offset if no other line was set
					if (content != null && searchResult.hitsAreEmpty()) {
						LineOffsetConverter converter = new LineOffsetConverter(content);
						searchResult.setFirstSearchHitLine(converter.getLine(location.getOffset()));
					}
					searchResult.addHit(location);
				}
			}
		}
	}

	/** Returns the name of the field containing terms for highlighting. */
	protected abstract String getTermFieldName();

	/**
	 * Creates a {@link SearchResult} for a Lucene document. The SearchResult
	 * contents depend on the type of document, so this factory method is used
	 * to create them based on the document of a hit.
	 */
	protected abstract SearchResult createSearchResultFromDocument(Document document, Query rewrittenQuery,
			String project) throws StorageException;
}

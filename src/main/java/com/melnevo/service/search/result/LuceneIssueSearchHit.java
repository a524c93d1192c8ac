/*
 * Builds a search result for an issue hit. The document's id loads the full issue from the
 * project's issue index. The title's length lets IssueSearchResult split hit offsets into subject
 * and description hits.
 */
package com.melnevo.service.search.result;

import com.melnevo.index.issues.IssueIndex;

import org.apache.lucene.document.Document;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.solmerio.engine.index.shared.MelnevoIssue;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * A search hit that uses the technical ID of an issue as page URL, and assembles the
 * content of an {@link IssueResultInfo} object for rendering the search result.
 */
public class LuceneIssueSearchHit extends LuceneSearchHitBase {

	private final SchemaAwareStorageSystem storageSystem;

	public LuceneIssueSearchHit(ScoreDoc hit, IndexSearcher searcher, Query rewrittenQuery, String project,
			SchemaAwareStorageSystem storageSystem) {
		super(hit, searcher, rewrittenQuery, project);
		this.storageSystem = storageSystem;
	}

	@Override
	protected SearchResult createSearchResultFromDocument(Document document, Query rewrittenQuery, String project)
			throws StorageException {
		IssueIndex issueIndex = storageSystem.openProjectIndex(IssueIndex.class, null);
		String id = document.get("id");
		MelnevoIssue issue = issueIndex.getValue(id);

		String subject = document.get("title");
		// The id is both the title suffix and the URL. A hit starting after subject.length() is
		// shifted back by length plus one, so with length 10, offset 15 becomes description offset
		// 4.
		SearchResult searchResult = new IssueSearchResult("Issue: " + id, id, project, subject.length());
		searchResult.addInfo(new IssueResultInfo(issue));
		return searchResult;
	}

	@Override
	protected String getTermFieldName() {
		// Hit offsets for the subject and description split are read from this field's term
		// vectors.
		return "issue_content";
	}

}

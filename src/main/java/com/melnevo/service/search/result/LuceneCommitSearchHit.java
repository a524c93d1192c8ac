/*
 * Turns a Lucene hit on a commit message into a search result. The constructor parses the commit
 * descriptor from the document's JSON field. Building the result looks that commit up in the
 * project's repository log index and resolves its author through the alias lookup. Hits sort by
 * score, and commits break ties.
 */
package com.melnevo.service.search.result;

import java.io.IOException;

import org.apache.lucene.document.Document;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.repository.RepositoryLogIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryLogEntry;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.data.UserResolvedRepositoryLogEntry;
import org.solmerio.engine.service.user.UserAliasLookup;
import org.solmerio.lib.commons.date.DateUtils;

/** A search hit based on Lucene documents representing a commit message. */
public class LuceneCommitSearchHit extends LuceneSearchHitBase {
	private final SchemaAwareStorageSystem projectStorageSystem;
	private final CommitDescriptor commit;

	private UserAliasLookup userAliasLookup;

	/** Constructor. */
	public LuceneCommitSearchHit(ScoreDoc hit, IndexSearcher searcher, Query rewrittenQuery, String project,
			SchemaAwareStorageSystem projectStorageSystem, UserAliasLookup userAliasLookup)
			throws IOException, SolmeRioException {
		super(hit, searcher, rewrittenQuery, project);
		this.projectStorageSystem = projectStorageSystem;
		this.userAliasLookup = userAliasLookup;
		// The commit is parsed here, before createSearchResult runs, because compareTo needs it
		// for ordering.
		Document document = searcher.doc(hit.doc);
		commit = CommitDescriptor.fromJson(document.get("commit"));
	}

	@Override
	protected SearchResult createSearchResultFromDocument(Document document, Query rewrittenQuery, String project)
			throws StorageException {

		RepositoryLogIndex logIndex = projectStorageSystem.openProjectIndex(RepositoryLogIndex.class, null);
		RepositoryLogEntry logEntry = logIndex.getEntry(commit);

		String url = commit.toString();
		SearchResult searchResult = new SearchResult("Commit at "
				+ DateUtils.getUiFormattedDateString(commit.getTimestamp()) + " (" + commit.getBranchName() + ")", url,
				project);
		searchResult.addInfo(new CommitResultInfo(
				new UserResolvedRepositoryLogEntry(logEntry, userAliasLookup.resolveUserAndSanitize(logEntry.getAuthor()))));

		return searchResult;
	}

	@Override
	protected String getTermFieldName() {
		// Hit offsets come from this field's term vectors, so they point into the commit message
		// text.
		return "message";
	}

	@Override
	public int compareTo(SearchHitBase other) {
		// When scores differ, or the other hit is not a commit, the base class's score order
		// decides; only equal-score commit hits fall through.
		if (!(other instanceof LuceneCommitSearchHit) || super.compareTo(other) != 0) {
			return super.compareTo(other);
		}
		// The operands are swapped, so ties sort in reverse natural commit order, just as the base
		// class reverses the score comparison.
		return ((LuceneCommitSearchHit) other).commit.compareTo(this.commit);
	}

}

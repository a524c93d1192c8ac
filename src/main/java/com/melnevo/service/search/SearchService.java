/*
 * Runs a text query against the per-project Lucene indexes for code, commits and issues, and
 * returns one page of the merged results. processSearchQuery first sets the requested page. Then,
 * for each selected source, it parses the query with that source's fields and analyzer and
 * searches every visible project, collecting hits and a running hit count in instance fields and
 * pushing each opened index reader onto a stack. After sorting all hits it clamps the page, builds
 * the results for that page and closes the readers. The response holds those results, the total
 * hit count, the current page and the number of pages.
 */
package com.melnevo.service.search;

import com.melnevo.index.search.CommitMessageAnalyzer;
import com.melnevo.index.search.SourceCodeAnalyzer;
import com.melnevo.index.search.store.CodeSearchIndex;
import com.melnevo.service.search.result.ErrorSearchHit;
import com.melnevo.service.search.result.LuceneCodeSearchHit;
import com.melnevo.service.search.result.LuceneCommitSearchHit;
import com.melnevo.service.search.result.LuceneIssueSearchHit;
import com.melnevo.service.search.result.SearchHitBase;
import com.melnevo.service.search.result.SearchResult;

import eu.galriro.check.framework.scanner.ELanguage;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Stack;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.queryparser.classic.MultiFieldQueryParser;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.MultiTermQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.store.Directory;
import org.apache.lucene.util.Version;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.error.ServiceNotFoundException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.user.UserAliasLookup;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Service for searching the indexed code, commits and issues using the Lucene
 * indexes of the searched projects.
 */
@ASolmeRioService(type = ESolmeRioServiceType.CORE, scope = ESolmeRioServiceScope.GLOBAL, id = "code-search")
@ASolmeRioServiceDoc(description = "Provides the possibility to search the indexed code base.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "Results", description = "Return the results for the given query.")
@ASolmeRioServiceParameterDocs({
		@ASolmeRioServiceParameterDoc(name = "query", required = true, methods = { EHttpMethod.GET }, description = "The query string."),
		@ASolmeRioServiceParameterDoc(name = "project", required = false, description = "The project the search should be restricted to."),
		@ASolmeRioServiceParameterDoc(name = "page", required = false, methods = { EHttpMethod.GET }, description = "Which page of the search results to return"),
		@ASolmeRioServiceParameterDoc(name = "source", required = false, methods = { EHttpMethod.GET }, description = "In which sources to search. Can be applied multiple times. Possible values: code, issues, commits.") })
public class SearchService extends SearchServiceBase {
	/** Contains the number of hits. */
	private int numHits = 0;

	/** Contains all document objects of the search result. */
	private final List<SearchHitBase> searchHits = new ArrayList<>();

	/** The current page */
	private int currentPage = 1;

	/** The total number of pages */
	private int maxPage = 1;

	/** The number of results per page */
	private static final int RESULTS_PER_PAGE = 10;

	/**
	 * Main service method to process an incoming {@link HttpQuery} object,
	 * i.e., parse the query and return search hits.
	 */
	@Override
	public HttpResult processSearchQuery(HttpQuery query) throws StorageException, ServiceException,
			ServiceNotFoundException {
		String searchQuery = query.getStringParameter("query");

		if (StringUtils.isEmpty(searchQuery)) {
			// Return empty result for an empty query
			return serializeObjectToHttp(new Object[] {}, query);
		}

		// The page has to be known before searching because it decides how many top documents each
		// project returns.
		setCurrentPage(query);
		Stack<Closeable> closeStack = new Stack<>();
		try {
			// Sources are searched one after another, and each adds to the same hit list and hit
			// count.
			for (EQueryType queryType : getSources(query)) {
				Query luceneQuery = parseLuceneQuery(searchQuery, queryType);

				if (luceneQuery != null) {
					fillLuceneSearchHits(luceneQuery, queryType, closeStack);
				}
			}
		} catch (ParseException e) {
			// Indicate query parse errors by returning a fake search hit
			// containing an error message
			numHits = 1;
			// A parse error sets the hit count to 1, while hits already collected from earlier
			// sources stay in the list.
			searchHits.add(new ErrorSearchHit("Parsing of query failed!", e, 1000));
		}

		// Hits from all sources and projects are sorted by their natural ordering before paging,
		// so a page is a slice of the merged list.
		Collections.sort(searchHits);

		// Example: 23 hits give ceil(2.3) = 3 pages. Zero hits still give one page, and a
		// requested page beyond the last is lowered to the last.
		maxPage = Math.max(1, (int) Math.ceil(numHits / (double) RESULTS_PER_PAGE));
		currentPage = Math.min(currentPage, maxPage);

		List<SearchResult> searchResults = new ArrayList<>();
		for (int i = 0; i < RESULTS_PER_PAGE; i++) {
			// Example: page 3 covers indexes 20 to 29. Indexes past the end of the list are
			// skipped, so the last page can be shorter.
			int index = i + (currentPage - 1) * RESULTS_PER_PAGE;
			if (index < searchHits.size()) {
				searchResults.add(searchHits.get(index).createSearchResult());
			}
		}
		// The readers are closed only after createSearchResult has run for the hits on the page.
		closeAll(closeStack);

		return serializeObjectToHttp(new Object[] { searchResults, numHits, currentPage, maxPage }, query);
	}

	// Closes in reverse order of opening and keeps going after a failed close, so every stacked
	// reader is attempted. Only the first IOException is rethrown, wrapped in a StorageException.
	private static void closeAll(Stack<Closeable> closeStack) throws StorageException {
		IOException firstError = null;
		while (!closeStack.isEmpty()) {
			try {
				closeStack.pop().close();
			} catch (IOException e) {
				if (firstError == null) {
					firstError = e;
				}
			}
		}
		if (firstError != null) {
			throw new StorageException(firstError);
		}
	}

	private void setCurrentPage(HttpQuery query) throws BadRequestException {
		// A missing page parameter reads as 0, and 0 or any negative value becomes page 1.
		currentPage = Math.max(1, (int) query.getLongParameter("page", 0));
	}

	private static Set<EQueryType> getSources(HttpQuery query) {
		// Without any source value, all query types are searched. Unknown ids are dropped, so a
		// request with only unknown sources searches nothing and reports zero hits.
		if (!query.getParameters().containsKey("source") || query.getParameters().get("source").length <= 0) {
			return EnumSet.allOf(EQueryType.class);
		}

		Set<EQueryType> sources = new HashSet<>();
		for (String id : query.getParameters().get("source")) {
			EQueryType queryType = EQueryType.getForID(id);
			if (queryType != null) {
				sources.add(queryType);
			}
		}
		return sources;
	}

	/** Parses the query for Lucene */
	private static Query parseLuceneQuery(String queryString, EQueryType queryType) throws ParseException {
		String[] fields;
		Analyzer analyzer;

		// Commits and issues each use CommitMessageAnalyzer on a single field. Code matches both
		// the name and the content field with a source code analyzer for the text language.
		switch (queryType) {
		case COMMITS:
			fields = new String[] { "message" };
			analyzer = new CommitMessageAnalyzer();
			break;
		case CODE:
			fields = new String[] { "name", "content" };
			analyzer = new SourceCodeAnalyzer(ELanguage.TEXT);
			break;
		case ISSUES:
			fields = new String[] { "issue_content" };
			analyzer = new CommitMessageAnalyzer();
			break;
		default:
			throw new IllegalStateException("Unknown query type: " + queryType);
		}

		return parseLuceneQueryWithAnalyzer(queryString, fields, analyzer);
	}

	private static Query parseLuceneQueryWithAnalyzer(String queryString, String[] fields, Analyzer analyzer)
			throws ParseException {
		// The parser matches each term of the query against all the given fields.
		QueryParser parser = new MultiFieldQueryParser(Version.LUCENE_43, fields, analyzer);

		// Rewrite multi-term queries into scored boolean queries
		parser.setMultiTermRewriteMethod(MultiTermQuery.SCORING_BOOLEAN_QUERY_REWRITE);
		return parser.parse(queryString);
	}

	/** Uses the Lucene query to obtain a set of {@link SearchHitBase} objects. */
	private void fillLuceneSearchHits(Query luceneQuery, EQueryType queryType, Stack<Closeable> closeStack)
			throws StorageException, ServiceException {

		// Aliases are resolved to project ids for storage access, while the hits keep the project
		// name as it was given.
		ProjectIndex projectIndex = openIndexGlobal("projects", ProjectIndex.class, null);

		for (String projectOrAlias : getVisibleSearchedProjects()) {
			String projectId = projectIndex.resolveAlias(projectOrAlias);
			searchInProject(projectOrAlias, projectId, luceneQuery, queryType, closeStack);
		}
	}

	private void searchInProject(String projectOrAlias, String projectId, Query luceneQuery, EQueryType queryType,
			Stack<Closeable> closeStack) throws StorageException {
		// Each project's storage is opened separately, and its code-search index supplies the
		// Lucene directory.
		SchemaAwareStorageSystem projectPartition = new SchemaAwareStorageSystem(getServiceInfo()
				.getRootStorageSystemProvider().openStorageSystem(projectId));
		CodeSearchIndex searchIndex = projectPartition.openIndex("code-search", CodeSearchIndex.class,
				null);
		try {
			Directory luceneDirectory = searchIndex.createLuceneDirectory();
			// A project whose Lucene index does not exist yet adds no hits and opens no reader.
			if (!DirectoryReader.indexExists(luceneDirectory)) {
				return;
			}
			IndexReader reader = DirectoryReader.open(luceneDirectory);

			// obtain search hits from index searcher
			IndexSearcher searcher = new IndexSearcher(reader);
			// The query is rewritten once against this reader. The rewritten form is used both for
			// the search and for building each hit.
			Query rewrittenQuery = luceneQuery.rewrite(reader);
			// Fetches enough top documents to reach one page beyond the requested one; for page 2
			// that is 10 * 3 = 30 per project and source. numHits adds the full total, which can
			// exceed the number of hits actually kept.
			TopDocs resultDocuments = searcher.search(rewrittenQuery, RESULTS_PER_PAGE * (currentPage + 1));
			numHits += resultDocuments.totalHits;

			// create actual search result descriptions
			UserAliasLookup userAliasLookup = UserAliasLookup.createInstance(getGlobalStorageSystem());
			// Each returned ScoreDoc becomes one hit, and a new alias lookup is created for every
			// project searched.
			for (ScoreDoc hit : resultDocuments.scoreDocs) {
				searchHits.add(createSearchHit(hit, searcher, rewrittenQuery, projectOrAlias, queryType,
						projectPartition, userAliasLookup));
			}

			// keep the reader on the close stack
			closeStack.push(reader);
		} catch (IOException | SolmeRioException e) {
			// Both IOException and SolmeRioException are reported as a StorageException.
			throw new StorageException(e);
		}
	}

	private static SearchHitBase createSearchHit(ScoreDoc hit, IndexSearcher searcher, Query rewrittenQuery,
			String project, EQueryType queryType, SchemaAwareStorageSystem storageSystem,
			UserAliasLookup userAliasLookup) throws IOException,
			SolmeRioException {
		// Only commit and issue hits receive the project storage system, and only commit hits use
		// the alias lookup. Code hits are built from the searcher and query alone.
		switch (queryType) {
		case COMMITS:
			return new LuceneCommitSearchHit(hit, searcher, rewrittenQuery, project, storageSystem, userAliasLookup);
		case CODE:
			return new LuceneCodeSearchHit(hit, searcher, rewrittenQuery, project);
		case ISSUES:
			return new LuceneIssueSearchHit(hit, searcher, rewrittenQuery, project, storageSystem);
		default:
			throw new IllegalStateException("Unknown query type: " + queryType);
		}
	}
}

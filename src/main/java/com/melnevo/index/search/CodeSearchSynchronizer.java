/*
 * Keeps a Lucene code search index in step with three deltas: repository log entries, file
 * contents and issues. process() returns at once on pre-commit branches; otherwise it writes
 * commit messages, file contents (default branch only) and issues through one IndexWriter that is
 * opened lazily the first time any delta has work. It then closes the writer and persists the
 * directory, and after success rebuilds the autocompletion lookups from the persisted index.
 * luceneDirectory and luceneIndexWriter are the shared state: both stay null when no delta had
 * work, which also skips persisting and the autocompletion rebuild. Both setter methods are
 * required parameters, so their fields are set before process() runs.
 */
package com.melnevo.index.search;

import com.melnevo.index.issues.IssueIndex;
import com.melnevo.index.search.store.CodeSearchIndex;
import com.melnevo.index.search.store.StoreDirectory;
import com.melnevo.index.utils.ExternalUploadUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.Field.Store;
import org.apache.lucene.document.FieldType;
import org.apache.lucene.document.StringField;
import org.apache.lucene.document.TextField;
import org.apache.lucene.index.CorruptIndexException;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.IndexWriterConfig.OpenMode;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.spell.LuceneDictionary;
import org.apache.lucene.search.suggest.jaspell.JaspellLookup;
import org.apache.lucene.util.BytesRef;
import org.apache.lucene.util.BytesRefIterator;
import org.apache.lucene.util.Version;
import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.base.CommitAssociationIndexBase;
import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.repository.PreCommitUtils;
import org.solmerio.engine.index.repository.RepositoryLogIndex;
import org.solmerio.engine.index.resource.ContentIndexInputProcessorBase;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryLogEntry;
import org.solmerio.engine.index.shared.MelnevoIssue;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/** Synchronizer for the code search index. */
@ASolmeRioProcessor(description = "Synchronizes the code search index.")
public class CodeSearchSynchronizer extends ContentIndexInputProcessorBase {

	/** Field definition of the content field. */
	private static final FieldType CONTENT_FIELD_TYPE = createContentFieldType();

	/** Path field. */
	public static final String PATH_FIELD = "path";

	/** Name field. */
	public static final String NAME_FIELD = "name";

	/** Language field. */
	public static final String LANGUAGE_FIELD = "language";

	/** Content field. */
	public static final String CONTENT_FIELD = "content";

	/** Commit field. */
	public static final String COMMIT_FIELD = "commit";

	/** Commit message field. */
	public static final String COMMIT_MESSAGE_FIELD = "message";

	/** Issue description field. */
	public static final String ISSUE_DESCRIPTION_FIELD = "description";

	/** Issue subject field. */
	public static final String ISSUE_SUBJECT_FIELD = "title";

	/** The Issue Content Field */
	public static final String ISSUE_CONTENT_FIELD = "issue_content";

	/** Issue id field. */
	public static final String ISSUE_ID_FIELD = "id";

	/**
	 * Its branch name decides whether anything is indexed at all and whether file contents are
	 * indexed.
	 */
	@ASolmeRioFieldParameter(parameter = "commit", attribute = "value", description = "The commit of the revision currently processed.")
	public CommitDescriptor commit;

	/**
	 * Read only to get the default branch name for isDefaultBranch.
	 */
	@ASolmeRioFieldParameter(parameter = "commit-descriptors", attribute = "r-index", description = "The commit descriptor index.")
	public CommitDescriptorIndex commitDescriptorIndex;

	/**
	 * Creates the Lucene directory used for writing and, after persisting, the one read to rebuild
	 * autocompletion.
	 */
	@ASolmeRioFieldParameter(parameter = "code-search", attribute = "rw-index", description = "The code search index.")
	public CodeSearchIndex codeSearchIndex;

	/**
	 * Receives three lookups per run, one under each suggestion key, each replacing the previous
	 * value.
	 */
	@ASolmeRioFieldParameter(parameter = "search-autocompletion", attribute = "rw-index", description = "The search autocompletion index.")
	public SearchAutocompletionIndex searchAutocompletionIndex;

	/** RAM buffer size in MB. */
	@ASolmeRioFieldParameter(parameter = "ram-buffer", attribute = "size", optional = true, description = "The size of the RAM buffer in MB. Default is 64.")
	public int ramBufferSizeMB = 64;

	/**
	 * Queried with the commits listed in logDelta to get the log entries whose messages are
	 * indexed.
	 */
	private RepositoryLogIndex repositoryLogIndex;
	private KeyDelta logDelta;

	/** Sets the repository log index and its delta. */
	@ASolmeRioParameter(name = "repository-log", minOccurrences = 1, maxOccurrences = 1, description = "The repository log index and delta.")
	public void setSourceIndex(
			@ASolmeRioAttribute(name = "r-index", description = "The index.") RepositoryLogIndex repositoryLogIndex,
			@ASolmeRioAttribute(name = "delta", description = "The delta.") KeyDelta delta) {
		this.repositoryLogIndex = repositoryLogIndex;
		logDelta = delta;
	}

	/**
	 * Stays null until initializeLucene; a non-null value also serves as the "something was
	 * written" flag.
	 */
	private StoreDirectory luceneDirectory = null;
	/**
	 * Created together with luceneDirectory and shared by all three delta methods, so each
	 * document of one run goes through the same writer.
	 */
	private IndexWriter luceneIndexWriter = null;

	/** The delta to be processed. */
	protected KeyDelta issueDelta;
	/** The index to be used. */
	protected IssueIndex issueIndex;

	/** Sets the issue index and its delta. */
	@ASolmeRioParameter(name = "issues", minOccurrences = 1, maxOccurrences = 1, description = "The index and delta providing the issue information of this scope.")
	public void setContentIndex(
			@ASolmeRioAttribute(name = "r-index", description = "The index.") IssueIndex index,
			@ASolmeRioAttribute(name = "delta", description = "The delta.") KeyDelta delta) {
		// Its deleted keys and its added or changed keys drive processIssueDelta.
		issueDelta = delta;
		issueIndex = index;
	}

	/** {@inheritDoc} */
	@Override
	public Void process() throws SolmeRioException {
		// Pre-commit branches leave the index untouched: returning here opens no writer, so
		// neither persisting nor the autocompletion rebuild happens.
		if (PreCommitUtils.isPrecommitBranch(commit.getBranchName())) {
			return null;
		}

		try {
			processLogDelta();

			// Log and issue deltas are indexed on every non-pre-commit branch, file contents only
			// on the default branch.
			if (isDefaultBranch(commit)) {
				processContentDelta();
			}

			processIssueDelta();
			// Closing flushes the writer's buffered documents into the directory, so it must come
			// before the persist in the finally block.
			closeIndexWriter();
		} catch (IOException e) {
			throw new SolmeRioException(e);
		} finally {
			// In finally, so whatever the writer has handed to the directory is persisted even
			// when an IOException ends the processing.
			persistLuceneDirectory();
		}
		// Runs only after the deltas succeeded, and reads the index that was just persisted.
		createAutocompletionIndex();
		return null;
	}

	/** Persists buffered updates of the code search and marks them committed. */
	private void persistLuceneDirectory() throws StorageException {
		if (luceneDirectory != null) {
			luceneDirectory.persist();
		}
	}

	/**
	 * Closes open index writer. Changes may still be in 'RAM-buffer'. Method
	 * persistLuceneDirectory() will do commit this into the next revision.
	 *
	 */
	private void closeIndexWriter() throws IOException {
		// Null when no delta had work; then nothing is flushed.
		if (luceneIndexWriter != null) {
			luceneIndexWriter.close();
		}
	}

	/**
	 * Returns whether the given commit is on the default branch.
	 */
	private boolean isDefaultBranch(CommitDescriptor commit) throws StorageException {
		// The branch name of the commit must be non-null, since equals is called on it.
		return commit.getBranchName().equals(commitDescriptorIndex.getDefaultBranchName());
	}

	/**
	 * Checks whether lucene was already initialized, and if necessary initializes
	 * the lucene directory and the index writer.
	 *
	 */
	private void initializeLucene() throws StorageException, IOException {
		// Makes repeated calls from the three delta methods cheap: only the first opens a
		// directory and writer.
		if (!isLucenceInitialized()) {
			luceneDirectory = codeSearchIndex.createLuceneDirectory();
			luceneIndexWriter = new IndexWriter(luceneDirectory, createWriterConfig());
		}
	}

	/**
	 * Checks whether lucene was already initialized.
	 */
	private boolean isLucenceInitialized() {
		// Checking the directory is enough, because both fields are assigned together in
		// initializeLucene.
		return luceneDirectory != null;
	}

	/** Processes the repository log delta. */
	private void processLogDelta() throws SolmeRioException, CorruptIndexException, IOException {

		// Returning on an empty delta, or on no code repository entries below, avoids opening a
		// writer.
		List<CommitDescriptor> commits = CommitAssociationIndexBase.deltaToCommits(logDelta);
		if (commits.isEmpty()) {
			return;
		}
		// Keeps only entries whose repository identifier ExternalUploadUtils counts as a code
		// repository.
		List<RepositoryLogEntry> entries = CollectionUtils.filter(repositoryLogIndex.getEntries(commits),
				log -> ExternalUploadUtils.isCodeRepository(log.getRepositoryIdentifier()));
		if (entries.isEmpty()) {
			return;
		}
		initializeLucene();

		for (RepositoryLogEntry logEntry : entries) {
			CommitDescriptor commit = logEntry.getCommit();

			Document document = new Document();

			// A StringField is not tokenized, so the whole commit JSON is one term and can serve
			// as this document's key.
			document.add(new StringField(COMMIT_FIELD, commit.toJson(), Store.YES));

			// A null message is indexed as an empty text instead of failing.
			String message = StringUtils.emptyIfNull(logEntry.getMessage());
			document.add(new Field(COMMIT_MESSAGE_FIELD, message, CONTENT_FIELD_TYPE));

			// updateDocument deletes any document holding the same commit term and adds the new
			// one, so reprocessing a commit replaces its document rather than duplicating it.
			luceneIndexWriter.updateDocument(new Term(COMMIT_FIELD, commit.toJson()), document,
					new CommitMessageAnalyzer());
		}
	}

	/**
	 * Processes the content delta. I.e. deletes, adds and updates all documents of
	 * the code search.
	 */
	void processContentDelta() throws StorageException, CorruptIndexException, IOException {
		// contentDelta and contentIndex are inherited; an empty delta opens no writer.
		if (contentDelta.isEmpty()) {
			return;
		}
		initializeLucene();

		List<String> addedKeys = contentDelta.getAddedOrChangedKeysAsStrings();
		// elementInfos is read by position below, so it must match addedKeys in size and order.
		List<TokenElementInfo> elementInfos = contentIndex.getValues(addedKeys);

		for (String deletedKey : contentDelta.getDeletedKeysAsStrings()) {
			// File documents are keyed by their path term, which createContentDocument writes
			// untokenized.
			luceneIndexWriter.deleteDocuments(new Term(PATH_FIELD, deletedKey));
		}

		for (int i = 0; i < addedKeys.size(); i++) {
			TokenElementInfo info = elementInfos.get(i);
			String path = addedKeys.get(i);

			// A changed key without content is an error, and the message names the path.
			CCSMAssert.isNotNull(info, "No content found for " + path);

			// Each file gets an analyzer for its own language, so its content field is tokenized
			// by that language's scanner.
			luceneIndexWriter.updateDocument(new Term(PATH_FIELD, path), createContentDocument(info),
					new SourceCodeAnalyzer(info.getLanguage()));
		}
	}

	/**
	 * Processes the issue delta. I.e. deletes, adds and updates all documents of
	 * the code search.
	 */
	private void processIssueDelta() throws SolmeRioException, CorruptIndexException, IOException {
		if (issueDelta.isEmpty()) {
			return;
		}
		initializeLucene();

		// Deleted and changed issue documents are removed first; a changed key that removeHidden
		// drops is then never re-added and so leaves the search.
		for (String deletedKey : issueDelta.getDeletedKeysAsStrings()) {
			luceneIndexWriter.deleteDocuments(new Term(ISSUE_ID_FIELD, deletedKey));
		}
		for (String changedKey : issueDelta.getAddedOrChangedKeysAsStrings()) {
			luceneIndexWriter.deleteDocuments(new Term(ISSUE_ID_FIELD, changedKey));
		}

		// Only the keys returned here are read back and re-indexed.
		List<String> changedKeys = issueIndex.removeHidden(issueDelta.getAddedOrChangedKeysAsStrings());
		List<MelnevoIssue> changedIssues = issueIndex
				.getValues(new ArrayList<String>(changedKeys));

		for (MelnevoIssue issue : changedIssues) {
			Document document = new Document();

			// The id is one untokenized term, matching the Term used for deletes and updates.
			document.add(new StringField(ISSUE_ID_FIELD, issue.getId(), Store.YES));
			document.add(new TextField(ISSUE_SUBJECT_FIELD, issue.getSubject(), Store.YES));

			document.add(new Field(ISSUE_DESCRIPTION_FIELD, StringUtils.emptyIfNull(issue.getDescription()),
					CONTENT_FIELD_TYPE));

			// Joins subject, description and id with newlines; subject "Crash", a null description
			// and id "42" give "Crash\n\n42".
			document.add(new Field(ISSUE_CONTENT_FIELD,
					issue.getSubject() + "\n" + StringUtils.emptyIfNull(issue.getDescription()) + "\n"
							+ issue.getId(),
					CONTENT_FIELD_TYPE));

			luceneIndexWriter.updateDocument(new Term(ISSUE_ID_FIELD, issue.getId()), document,
					new CommitMessageAnalyzer());
		}
	}

	/** Creates the autocompletion index for the current state of the code search. */
	private void createAutocompletionIndex() throws SolmeRioException {
		if (!isLucenceInitialized()) {
			return;
		}
		// try-with-resources closes the reader once all three lookups are built.
		try (IndexReader reader = DirectoryReader.open(codeSearchIndex.createLuceneDirectory())) {
			// Search terms combine file names and content words, file suggestions use names only,
			// and commit message suggestions use message words.
			createAutocompletionLookup(
					SearchAutocompletionIndex.SEARCH_TERM_SUGGESTIONS,
					reader, NAME_FIELD, CONTENT_FIELD);
			createAutocompletionLookup(SearchAutocompletionIndex.FILE_SUGGESTIONS, reader, NAME_FIELD);
			createAutocompletionLookup(SearchAutocompletionIndex.COMMIT_MESSAGE_SUGGESTIONS, reader,
					COMMIT_MESSAGE_FIELD);
		} catch (IOException e) {
			throw new SolmeRioException(e);
		}
	}

	/** Creates one concrete autocompletion index. */
	private void createAutocompletionLookup(String key, IndexReader reader, String... fields)
			throws IOException,
			StorageException {
		// The lookup is built from the first field's terms; every later field's non-empty terms
		// are added with weight 1, e.g. content words after the name terms.
		JaspellLookup lookup = new JaspellLookup();
		lookup.build(new LuceneDictionary(reader, fields[0]));
		for (int i = 1; i < fields.length; i++) {
			BytesRefIterator words = new LuceneDictionary(reader, fields[i]).getWordsIterator();
			BytesRef word;
			while ((word = words.next()) != null) {
				if (word.length > 0) {
					lookup.add(word.utf8ToString(), Long.valueOf(1));
				}
			}
		}
		// Replaces any earlier lookup stored under this key.
		searchAutocompletionIndex.setValue(key, lookup);
	}

	/** Creates index writer configuration. */
	private IndexWriterConfig createWriterConfig() {
		// No default analyzer is set; every updateDocument call in this class passes its own
		// analyzer.
		IndexWriterConfig config = new IndexWriterConfig(Version.LUCENE_43, null);
		// Added documents stay in memory until this many megabytes are used, then they are flushed
		// to the directory.
		config.setRAMBufferSizeMB(ramBufferSizeMB);
		// Appends to an existing index in the directory or creates one if there is none.
		config.setOpenMode(OpenMode.CREATE_OR_APPEND);
		return config;
	}

	/** Creates a document for a single file. */
	private static Document createContentDocument(TokenElementInfo info) {
		Document document = new Document();

		// Untokenized so the path stays one exact term, which is what deletes and updates match
		// on.
		document.add(new StringField(PATH_FIELD, info.getUniformPath(), Store.YES));
		document.add(new StringField(NAME_FIELD, UniformPathUtils.getElementName(info.getUniformPath()), Store.YES));
		// The language enum name is lowercased, e.g. JAVA becomes "java".
		document.add(new StringField(LANGUAGE_FIELD, info.getLanguage().name().toLowerCase(), Store.YES));

		// Named CONTENT_FIELD, so SourceCodeAnalyzer tokenizes it with SourceCodeTokenStream
		// rather than as one keyword.
		Field textField = new Field(CONTENT_FIELD, info.getText(), CONTENT_FIELD_TYPE);
		document.add(textField);

		return document;
	}

	/**
	 * Creates the correct field definition for the content field.
	 */
	public static FieldType createContentFieldType() {
		// The text is stored and indexed as tokens, and term vectors with positions and offsets
		// are kept so a reader can find where each token lies in the stored text.
		FieldType fieldType = new FieldType();
		fieldType.setStoreTermVectorOffsets(true);
		fieldType.setStoreTermVectorPositions(true);
		fieldType.setStoreTermVectors(true);
		fieldType.setIndexed(true);
		fieldType.setTokenized(true);
		fieldType.setStored(true);
		return fieldType;
	}
}

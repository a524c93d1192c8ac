/*
 * Writes one Java snippet into an in-memory Lucene directory with the code search's content field
 * type and Java analyzer, then searches it for a quoted phrase parsed with the text analyzer and
 * expects one hit.
 */
package com.melnevo.index.search;

import static org.junit.Assert.assertEquals;

import eu.galriro.check.framework.scanner.ELanguage;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.RAMDirectory;
import org.apache.lucene.util.Version;
import org.junit.Test;

/** Indexes source code as the code search does and searches it. */
public class SourceCodeTokenStreamTest {

	/** The words of a comment keep their order, so a phrase of them finds the file. */
	@Test
	public void testPhraseOfCommentWordsMatches() throws Exception {
		Directory directory = new RAMDirectory();
		// The config gets no analyzer because addDocument passes one; closing the writer at the
		// end of this block commits the document, which the reader opened below needs.
		try (IndexWriter writer = new IndexWriter(directory, new IndexWriterConfig(Version.LUCENE_43, null))) {
			Document document = new Document();
			document.add(new Field(CodeSearchSynchronizer.CONTENT_FIELD,
					"// computes the grand total of the items\nint sum;", CodeSearchSynchronizer.createContentFieldType()));
			writer.addDocument(document, new SourceCodeAnalyzer(ELanguage.JAVA));
		}
		try (DirectoryReader reader = DirectoryReader.open(directory)) {
			QueryParser parser = new QueryParser(Version.LUCENE_43, CodeSearchSynchronizer.CONTENT_FIELD,
					new SourceCodeAnalyzer(ELanguage.TEXT));
			// The phrase matches only if the Java analyzer at indexing and the text analyzer at
			// parsing give the same tokens for "grand total" at adjacent positions; totalHits
			// counts every match, not just the one hit asked for.
			assertEquals(1, new IndexSearcher(reader).search(parser.parse("\"grand total\""), 1).totalHits);
		}
	}
}

/*
 * Builds an HTML page documenting every index in the global storage system and in each project's
 * storage system. addBody checks administrative access, documents the global store, then reads the
 * project ids from the ProjectIndex and documents each project's store. For each schema entry,
 * writeStoreDocumentation lists the index class and storage options, then adds a paragraph taken
 * from the index's Java source. extractSourceDoc locates that source under the directories given
 * by the "bc" parameter, and extractHeaderComment reduces it to its first documentation comment.
 * Storage failures become InternalServiceException, and a "bc" path that is not a directory
 * becomes ServiceNotFoundException.
 */
package org.solmerio.engine.service.doc;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.ScannerUtils;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.index.schema.IndexSchema;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.index.schema.SchemaEntry;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.HtmlPageServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.error.ServiceNotFoundException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.filesystem.DirectoryOnlyFilter;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.html.EHTMLElement;
import org.solmerio.lib.commons.html.HTMLWriter;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Creates a readable documentation from the information encoded in the used
 * indexes.
 */
@ASolmeRioService(id = "indexdoc.html", scopes = ESolmeRioServiceScope.GLOBAL)
@ASolmeRioServiceDoc(description = "Provides a readable documentation of the used indexes.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "a HTML page", description = "Returns a HTML page explaining all indexes in use. This requires a source distribution, if documentation of the indexes should be included.")
@ASolmeRioServiceParameterDoc(methods = EHttpMethod.GET, name = "bc", description = "Paths to the bundle collections used for source lookup. If none are provided, or the source code for an index is not found in the provided bundles, no documentation for the index will be included.")
public class IndexDocService extends HtmlPageServiceBase {

	/** Parameter used to pass bundle collections to the service. */
	public static final String BUNDLE_COLLECTION_PARAMETER = "bc";

	/** {@inheritDoc} */
	@Override
	protected void addHead(HttpQuery query, HTMLWriter writer)
			throws ServiceException {
		super.addHead(query, writer);

		insertSolmeRioDocStyles(writer);
	}

	/** {@inheritDoc} */
	@Override
	protected String getTitle(HttpQuery query) {
		return "Index Documentation";
	}

	/** {@inheritDoc} */
	@Override
	protected void addBody(HttpQuery query, HTMLWriter writer)
			throws ServiceException {
		String[] bundleCollections = query.getParameters().get(
				BUNDLE_COLLECTION_PARAMETER);
		// The "bc" parameter is optional; an empty array makes extractSourceDoc skip its loop and
		// return "No source code found!" for every index.
		if (bundleCollections == null) {
			bundleCollections = new String[0];
		}

		try {
			// This runs before any heading is written, so a caller without administrative access
			// gets no index information.
			getPermissions().checkAccessAdministrativeServices();

			writer.addClosedTextElement(EHTMLElement.H1, "Global indexes");
			writeStoreDocumentation(getGlobalStorageSystem(), bundleCollections,
					writer);

			ProjectIndex projectIndex = openGlobalIndex(ProjectIndex.class,
					null);
			List<String> projectIds = projectIndex.getAllKeys();
			// Without projects, a single notice heading replaces all per-project sections.
			if (projectIds.isEmpty()) {
				writer.addClosedTextElement(
						EHTMLElement.H1,
						"No projects found! Please add a project to get information on local indexes.");
			} else {
				for (String id : projectIds) {
					writer.addClosedTextElement(EHTMLElement.H1,
							"Project indexes for " + id);
					// Each project's storage is opened by its project id through the root provider
					// and wrapped so that its schema can be read.
					SchemaAwareStorageSystem storageSystem = new SchemaAwareStorageSystem(
							getServiceInfo().getRootStorageSystemProvider()
									.openStorageSystem(id));
					writeStoreDocumentation(storageSystem, bundleCollections,
							writer);
				}
			}
		} catch (StorageException e) {
			// Covers StorageException from the global store, the project index and every project
			// store alike.
			throw new InternalServiceException(e);
		}
	}

	/**
	 * Write documentation for a whole storage. This can either be a project
	 * store, or the global store.
	 */
	private static void writeStoreDocumentation(
			SchemaAwareStorageSystem storageSystem,
			String[] bundleCollections, HTMLWriter writer)
			throws ServiceNotFoundException {
		IndexSchema schema = storageSystem.getSchema();

		// Entries are sorted by name, so the page order does not depend on the order the schema
		// keeps them in.
		for (String name : CollectionUtils.sort(schema.getEntryNames())) {
			writer.addClosedTextElement(EHTMLElement.H2, name);

			writer.openElement(EHTMLElement.UL);
			SchemaEntry entry = schema.getEntry(name);
			writer.addClosedTextElement(EHTMLElement.LI,
					"Class: " + entry.getIndexClass());
			for (EStorageOption option : entry.getStorageOptions()) {
				writer.addClosedTextElement(EHTMLElement.LI, option.name());
			}
			writer.closeElement(EHTMLElement.UL);

			// The paragraph holds either the extracted comment text or one of the fallback
			// messages from extractSourceDoc or extractHeaderComment.
			writer.addClosedTextElement(
					EHTMLElement.P,
					extractSourceDoc(entry.getIndexClass(), bundleCollections));

		}
	}

	/**
	 * Extract the documentation of the index from the source code file. Note
	 * that the given collection of bundles is searched and the first matching
	 * source file is used to construct documentation.
	 */
	private static String extractSourceDoc(String indexClass,
			String[] bundleCollections) throws ServiceNotFoundException {
		// For example, index class "a.b.FooIndex" gives "src/a/b/FooIndex.java", which is looked
		// up as <collection>/<bundle>/src/a/b/FooIndex.java.
		String suffix = "src/" + indexClass.replace('.', '/') + ".java";

		for (String bundleCollection : bundleCollections) {
			File file = new File(bundleCollection);
			// A bad path fails the whole page, but only once the search reaches it; a match in an
			// earlier collection returns first.
			if (!file.isDirectory()) {
				throw new ServiceNotFoundException("Not a directory: "
						+ bundleCollection);
			}
			for (File bundleDirectory : file
					.listFiles(new DirectoryOnlyFilter())) {
				File sourceFile = new File(bundleDirectory, suffix);
				// The first readable file wins, searching collections in parameter order and then
				// bundles in the order listFiles returns them.
				if (sourceFile.canRead()) {
					return extractHeaderComment(sourceFile);
				}
			}
		}

		return "No source code found!";
	}

	/**
	 * Extract the header comment of a Java file, which is assumed to contain
	 * documentation.
	 */
	private static String extractHeaderComment(File sourceFile) {
		List<IToken> tokens;
		try {
			tokens = ScannerUtils.getTokens(
					FileSystemUtils.readFile(sourceFile), ELanguage.JAVA);
		} catch (IOException e) {
			// The I/O error is returned as page text rather than thrown, so one unreadable file
			// does not abort the page.
			return "I/O error: " + e.getMessage();
		}
		for (IToken token : tokens) {
			// Only the first documentation comment in the file is used.
			if (token.getType() == ETokenType.DOCUMENTATION_COMMENT) {
				String text = ELanguage.JAVA.getCommentContent(token.getText());
				List<String> lines = StringUtils.splitLinesAsList(text);
				// Lines starting with "@" after trimming, such as Javadoc tags, are dropped before
				// the remaining lines are joined.
				lines = CollectionUtils.filter(lines,
						line -> !line.trim().startsWith("@"));
				return StringUtils.concat(lines);
			}
		}

		return "No documentation found!";
	}

}

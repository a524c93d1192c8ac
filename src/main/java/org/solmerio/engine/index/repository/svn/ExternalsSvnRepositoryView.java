/*
 * Extends the plain SVN view so that crawls and content reads also cover svn:externals whose
 * target paths the externals patterns include. readExternals reads the svn:externals property at
 * every depth below a path and maps each included external by its target path relative to the
 * repository location. crawl and getContent use that map to reach each external's own repository.
 * Each access to an external opens a new session through openExternal and closes it in a finally
 * block. An external is read at its pinned revision, or at the latest revision of its repository
 * when unpinned, whatever revision was requested.
 */
package org.solmerio.engine.index.repository.svn;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import org.solmerio.engine.commons.pattern.IncludeExcludeAntPatternSupport;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.lib.commons.logging.ILogger;
import org.solmerio.lib.commons.predicate.IPredicateWithException;
import org.solmerio.lib.commons.string.StringUtils;
import org.tmatesoft.svn.core.SVNDepth;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNProperty;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.internal.wc.SVNExternal;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.io.SVNRepositoryFactory;
import org.tmatesoft.svn.core.wc.ISVNPropertyHandler;
import org.tmatesoft.svn.core.wc.SVNPropertyData;
import org.tmatesoft.svn.core.wc.SVNRevision;

/**
 * The view of an SVN connection on the repository with the externals (svn:externals) whose target
 * paths the externals patterns include: their files are crawled and read as if they stood at their
 * target paths. The log is the one of the repository itself.
 */
public class ExternalsSvnRepositoryView extends PlainSvnRepositoryView {

	/** The patterns for the target paths of the externals that are followed. */
	private final IncludeExcludeAntPatternSupport externalsPatternSupport;

	/** Constructor. */
	public ExternalsSvnRepositoryView(SVNRepository repository,
			IPredicateWithException<String, RepositoryException> isPathIncluded,
			Predicate<String> canSubPathsBeIncluded, SvnLogCacheIndex logCacheIndex,
			IncludeExcludeAntPatternSupport externalsPatternSupport, ILogger logger) throws RepositoryException {
		super(repository, isPathIncluded, canSubPathsBeIncluded, logCacheIndex, logger);
		this.externalsPatternSupport = externalsPatternSupport;
	}

	/** {@inheritDoc} */
	@Override
	public Set<String> crawl(String path, String revision) throws RepositoryException {
		Set<String> paths = super.crawl(path, revision);
		// The externals are read at the same path and revision as the crawl, so only definitions
		// at or below that path are followed.
		for (Map.Entry<String, SVNExternal> entry : readExternals(path, Long.parseLong(revision)).entrySet()) {
			String target = entry.getKey();
			SVNRepository externalRepository = openExternal(entry.getValue());
			try {
				// The predicates expect paths relative to the location, so each path inside the
				// external is tested with the target as prefix; e.g. target lib/ext and external
				// path a/B.java are tested as lib/ext/a/B.java.
				SvnCrawlHelper helper = new SvnCrawlHelper(externalRepository,
						getExternalRevision(entry.getValue(), externalRepository), repositoryExecutor,
						externalPath -> isPathIncluded.test(target + "/" + externalPath),
						externalPath -> canSubPathsBeIncluded.test(target + "/" + externalPath), logger);
				// Crawling from the empty path starts at the external's root URL; finishCrawl runs
				// before helper.paths is read, as in the plain view.
				helper.crawl("");
				helper.finishCrawl();
				for (String externalPath : helper.paths) {
					paths.add(target + "/" + externalPath);
				}
			} finally {
				externalRepository.closeSession();
			}
		}
		return paths;
	}

	/** {@inheritDoc} */
	@Override
	public List<byte[]> getContent(List<String> paths, String revision) throws RepositoryException {
		// Externals are read from the location root, so every path can be matched against each
		// included target of this revision.
		Map<String, SVNExternal> externals = readExternals("", Long.parseLong(revision));
		List<byte[]> result = new ArrayList<>();
		for (String path : paths) {
			// A path belongs to an external when it starts with the target plus a slash; the slash
			// keeps target lib from matching lib2/x.
			String target = externals.keySet().stream().filter(key -> path.startsWith(key + "/")).findFirst()
					.orElse(null);
			if (target == null) {
				// Paths outside the externals are read one by one through the plain view, which
				// keeps the result in the same order as paths.
				result.addAll(super.getContent(List.of(path), revision));
				continue;
			}
			SVNRepository externalRepository = openExternal(externals.get(target));
			try {
				// The target prefix is stripped to give the path inside the external repository,
				// e.g. lib/ext/a.txt becomes a.txt.
				result.add(SVNUtils.getBinaryContent(StringUtils.stripPrefix(path, target + "/"),
						getExternalRevision(externals.get(target), externalRepository), externalRepository));
			} catch (SVNException e) {
				throw new RepositoryException(e);
			} finally {
				externalRepository.closeSession();
			}
		}
		return result;
	}

	/** Returns the included externals defined at or below the given path, by target path. */
	private Map<String, SVNExternal> readExternals(String path, long revision) throws RepositoryException {
		Map<String, SVNExternal> externals = new HashMap<>();
		String location = SVNUtils.getSVNRepositoryLocation(repository);
		try {
			SVNURL root = repository.getRepositoryRoot(true);
			SVNURL url = repository.getLocation().appendPath(SvnExternalTarget.trimSlashes(path), false);
			getClientManager().getWCClient().doGetProperty(url, SVNProperty.EXTERNALS, SVNRevision.create(revision),
					SVNRevision.create(revision), SVNDepth.INFINITY, new ISVNPropertyHandler() {

						/** {@inheritDoc} */
						@Override
						public void handleProperty(SVNURL owner, SVNPropertyData property) throws SVNException {
							// A slash is appended to the owner's decoded URL and the location
							// prefix is stripped, giving the owner's path relative to the
							// location; joining it with the external's path forms the target.
							String ownerPath = SvnExternalTarget
									.trimSlashes(StringUtils.stripPrefix(owner.toDecodedString() + "/", location));
							for (SVNExternal external : SVNExternal.parseExternals(owner,
									property.getValue().getString())) {
								String target = SvnExternalTarget.trimSlashes(ownerPath + "/" + external.getPath());
								if (externalsPatternSupport.isIncluded(target)) {
									// Only included externals get their URL resolved against the
									// repository root and the owner; openExternal later reads it
									// through getResolvedURL.
									external.resolveURL(root, owner);
									externals.put(target, external);
								}
							}
						}

						/** {@inheritDoc} */
						@Override
						public void handleProperty(File file, SVNPropertyData property) {
							// only URLs are queried
						}

						/** {@inheritDoc} */
						@Override
						public void handleProperty(long revision, SVNPropertyData property) {
							// only URLs are queried
						}
					});
		} catch (SVNException e) {
			throw new RepositoryException(e);
		}
		return externals;
	}

	/** Opens a session on the repository of the external. */
	private SVNRepository openExternal(SVNExternal external) throws RepositoryException {
		try {
			SVNRepository externalRepository = SVNRepositoryFactory.create(external.getResolvedURL());
			// The external session reuses the main repository's authentication manager, so
			// externals are read with the same credentials.
			externalRepository.setAuthenticationManager(repository.getAuthenticationManager());
			return externalRepository;
		} catch (SVNException e) {
			throw new RepositoryException(e);
		}
	}

	/** Returns the revision the external is pinned to, or the head revision of its repository. */
	private static long getExternalRevision(SVNExternal external, SVNRepository externalRepository)
			throws RepositoryException {
		long revision = external.getRevision().getNumber();
		// A negative number means the external has no pinned revision, so the latest revision is
		// fetched; e.g. a definition pinned at 1200 is read at 1200.
		if (revision >= 0) {
			return revision;
		}
		try {
			return externalRepository.getLatestRevision();
		} catch (SVNException e) {
			throw new RepositoryException(e);
		}
	}
}

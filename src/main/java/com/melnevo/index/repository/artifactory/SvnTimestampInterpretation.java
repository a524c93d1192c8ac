/*
 * Turns a timestamp value that names an SVN revision number into the commit time of that revision.
 * It uses one SVN session, opened in the constructor from the given credentials and held until
 * close.
 */
package com.melnevo.index.repository.artifactory;

import com.melnevo.index.repository.artifactory.ETimestampInterpretationFactory.ITimestampInterpretation;

import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.repository.svn.SVNUtils;
import org.solmerio.engine.index.shared.RepositoryException;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.io.SVNRepository;

/** Interprets the timestamp as SVN revision: the time of the revision's commit in the SVN repository. */
public class SvnTimestampInterpretation implements ITimestampInterpretation {

	/** SVN repository. */
	private final SVNRepository repository;

	/** Constructor */
	public SvnTimestampInterpretation(ExternalCredentials credentials) throws RepositoryException {
		try {
			repository = SVNUtils.createRepository(credentials.uri, credentials.username, credentials.password);
		} catch (SVNException e) {
			// A failure to open the session surfaces as a RepositoryException, so no instance
			// exists without a repository.
			throw new RepositoryException(e);
		}
	}

	/** {@inheritDoc} */
	@Override
	public long interpretTimestamp(String value) throws RepositoryException {
		try {
			// The value must be a plain decimal number. For example, "42" is looked up, while
			// "r42" is rejected below.
			return SVNUtils.obtainTimestampForRevision(Long.parseLong(value), repository);
		} catch (NumberFormatException e) {
			throw new RepositoryException("Invalid SVN revision '" + value + "'", e);
		}
	}

	/** {@inheritDoc} */
	@Override
	public void close() {
		// Ends the session, so interpretTimestamp must not be called after this.
		repository.closeSession();
	}
}

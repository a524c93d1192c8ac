package com.melnevo.index.repository.git.github;

import java.util.OptionalLong;

import org.solmerio.engine.persistence.index.AIndex;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.io.ByteArrayUtils;

/**
 * Global index mapping an organization or user name to a GitHub installation id, stored as the
 * byte form of a long.
 */
@AIndex(name = GitHubInstallationIndex.NAME, options = {})
public class GitHubInstallationIndex extends IndexBase implements IGlobalIndex {

	/** The name of the index. */
	public static final String NAME = "github-installations";

	/** Constructor. */
	public GitHubInstallationIndex(IStore store) {
		super(store);
	}

	/** Returns the id of the installation for the given organization name or empty if not found */
	public OptionalLong getInstallationForOrganization(String organizationOrUser) throws StorageException {
		// A missing key gives empty. A stored value is decoded with the same ByteArrayUtils
		// conversion that addInstallations uses to encode it.
		byte[] value = store.getWithString(organizationOrUser);
		if (value == null) {
			return OptionalLong.empty();
		}
		return OptionalLong.of(ByteArrayUtils.byteArrayToLong(value));
	}

	/** Adds the installation of the given id to the name */
	public void addInstallation(String organizationOrUser, long id) throws StorageException {
		addInstallations(PairList.from(organizationOrUser, id));
	}

	/** Adds multiple installations */
	public void addInstallations(PairList<String, Long> organizationOrUserToId) throws StorageException {
		// Ids are encoded with longToByteArray, which must stay the counterpart of byteArrayToLong
		// in getInstallationForOrganization.
		store.putWithStrings(organizationOrUserToId.mapSecond(ByteArrayUtils::longToByteArray));
	}

	/** Removes the installation of the given organization or user */
	public void removeInstallation(String organizationOrUser) throws StorageException {
		store.removeWithString(organizationOrUser);
	}

}

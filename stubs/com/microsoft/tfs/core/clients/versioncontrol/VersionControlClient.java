/*
 * Stand-in for the TFS SDK (com.microsoft.tfs), which no package registry serves. It lets the TFS code
 * of the project compile and run: connecting to a TFS server is not possible with it, every connection
 * attempt fails with TfsUnavailableException.
 */
package com.microsoft.tfs.core.clients.versioncontrol;

import com.microsoft.tfs.core.TFSTeamProjectCollection;
import com.microsoft.tfs.core.TfsUnavailableException;
import com.microsoft.tfs.core.clients.versioncontrol.soapextensions.BranchObject;
import com.microsoft.tfs.core.clients.versioncontrol.soapextensions.Change;
import com.microsoft.tfs.core.clients.versioncontrol.soapextensions.Changeset;
import com.microsoft.tfs.core.clients.versioncontrol.soapextensions.DeletedState;
import com.microsoft.tfs.core.clients.versioncontrol.soapextensions.Item;
import com.microsoft.tfs.core.clients.versioncontrol.soapextensions.ItemIdentifier;
import com.microsoft.tfs.core.clients.versioncontrol.soapextensions.ItemSet;
import com.microsoft.tfs.core.clients.versioncontrol.soapextensions.ItemType;
import com.microsoft.tfs.core.clients.versioncontrol.soapextensions.RecursionType;
import com.microsoft.tfs.core.clients.versioncontrol.specs.ItemSpec;
import com.microsoft.tfs.core.clients.versioncontrol.specs.version.VersionSpec;

/** Client of TFS version control; the stand-in has no server to ask. */
public class VersionControlClient {

	/** Returns the connection. */
	public TFSTeamProjectCollection getConnection() {
		throw new TfsUnavailableException();
	}

	/** Returns the id of the latest change set. */
	public int getLatestChangesetID() {
		throw new TfsUnavailableException();
	}

	/** Returns the change sets of an item in a range. */
	public Changeset[] queryHistory(String serverPath, VersionSpec version, int deletionId, RecursionType recursion,
			String user, VersionSpec versionFrom, VersionSpec versionTo, int maxCount, boolean includeChanges,
			boolean slotMode, boolean includeDownloadInfo, boolean sortAscending) {
		throw new TfsUnavailableException();
	}

	/** Returns a change set. */
	public Changeset getChangeset(int changesetId, boolean includeChanges, boolean includeDownloadInfo,
			String[] changesetPropertyFilters, String[] itemPropertyFilters) {
		throw new TfsUnavailableException();
	}

	/** Returns the changes of a change set. */
	public Change[] getChangesForChangeset(int changesetId, boolean includeDownloadInfo, int pageSize,
			ItemSpec lastItem, String[] itemPropertyFilters, boolean includeMergeSourceInfo) {
		throw new TfsUnavailableException();
	}

	/** Returns the items of the specs at a version. */
	public ItemSet[] getItems(ItemSpec[] itemSpecs, VersionSpec version, DeletedState deletedState,
			ItemType itemType) {
		throw new TfsUnavailableException();
	}

	/** Returns the items below a path at a version. */
	public ItemSet getItems(String path, VersionSpec version, RecursionType recursion, DeletedState deletedState,
			ItemType itemType, boolean includeDownloadInfo) {
		throw new TfsUnavailableException();
	}

	/** Returns the latest items below a path. */
	public ItemSet getItems(String path, RecursionType recursion) {
		throw new TfsUnavailableException();
	}

	/** Returns an item at a version. */
	public Item getItem(String path, VersionSpec version, DeletedState deletedState) {
		throw new TfsUnavailableException();
	}

	/** Returns the branch objects of an item. */
	public BranchObject[] queryBranchObjects(ItemIdentifier item, RecursionType recursion) {
		throw new TfsUnavailableException();
	}
}

package com.melnevo.index.repository.tfs;

import com.microsoft.tfs.core.clients.versioncontrol.VersionControlClient;
import com.microsoft.tfs.core.clients.versioncontrol.soapextensions.Change;
import com.microsoft.tfs.core.clients.versioncontrol.soapextensions.Changeset;
import com.microsoft.tfs.core.clients.versioncontrol.soapextensions.ItemType;
import com.microsoft.tfs.core.clients.versioncontrol.soapextensions.RecursionType;
import com.microsoft.tfs.core.clients.versioncontrol.specs.ItemSpec;
import com.microsoft.tfs.core.clients.versioncontrol.specs.version.ChangesetVersionSpec;
import com.microsoft.tfs.core.clients.versioncontrol.specs.version.LatestVersionSpec;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.shared.ERepositoryChangeType;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.lib.commons.collections.CaseInsensitiveStringSet;
import org.solmerio.lib.commons.string.StringUtils;

/** Helpers of the {@link TfsRepositoryConnection} for the requests to TFS version control. */
public class TfsRepositoryUtils {

	/**
	 * Returns the item specs of the changed items below the base path: files alone, folders with all items below them
	 * (a renamed or deleted folder changes its files).
	 */
	public static ItemSpec[] extractItemSpecsFromChanges(Change[] changes, String basePath) {
		List<ItemSpec> itemSpecs = new ArrayList<>();
		for (Change change : changes) {
			String serverItem = change.getItem().getServerItem();
			if (!StringUtils.startsWithIgnoreCase(serverItem, basePath)) {
				continue;
			}
			RecursionType recursion = RecursionType.FULL;
			if (change.getItem().getItemType() == ItemType.FILE) {
				recursion = RecursionType.NONE;
			}
			itemSpecs.add(new ItemSpec(serverItem, recursion));
		}
		return itemSpecs.toArray(new ItemSpec[0]);
	}

	/**
	 * Returns the type of change of a path from whether it exists before and after the change set, or null if it exists
	 * in neither.
	 */
	public static ERepositoryChangeType determineChangeType(String path, CaseInsensitiveStringSet oldItems,
			CaseInsensitiveStringSet newItems) {
		boolean existedBefore = oldItems.contains(path);
		boolean existsAfter = newItems.contains(path);
		if (existedBefore && existsAfter) {
			return ERepositoryChangeType.EDIT;
		}
		if (existsAfter) {
			return ERepositoryChangeType.ADD;
		}
		if (existedBefore) {
			return ERepositoryChangeType.DELETE;
		}
		return null;
	}

	/** Returns the content of the file at the server path in the given changeset. */
	public static byte[] getItemContent(VersionControlClient versionControlClient, String revision, String serverPath)
			throws RepositoryException {
		try {
			return versionControlClient.downloadFile(serverPath, new ChangesetVersionSpec(Integer.parseInt(revision)));
		} catch (RuntimeException e) {
			throw new RepositoryException("Could not read " + serverPath + " in changeset " + revision, e);
		}
	}

	/**
	 * Returns the ids of the change sets (ascending) that changed the path or items below it, from the first to the
	 * last changeset (both included), at most maxCount of them.
	 */
	public static List<Integer> getRevisionsBetween(VersionControlClient versionControlClient, String path,
			Integer fromRevision, Integer toRevision, int maxCount) {
		List<Integer> revisions = new ArrayList<>();
		if (fromRevision > toRevision) {
			return revisions;
		}
		Changeset[] changesets = versionControlClient.queryHistory(path, LatestVersionSpec.INSTANCE, 0,
				RecursionType.FULL, null, new ChangesetVersionSpec(fromRevision), new ChangesetVersionSpec(toRevision),
				maxCount, false, false, false, true);
		for (Changeset changeset : changesets) {
			revisions.add(changeset.getChangesetID());
		}
		return revisions;
	}
}

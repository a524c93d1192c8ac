/*
 * Stand-in for the TFS SDK (com.microsoft.tfs), which no package registry serves: its version-control and
 * identity calls answer from a TFS server through the server's REST API (java.net.http, JSON with gson), at
 * the collection URL a connection is given.
 */
package com.microsoft.tfs.core.clients.versioncontrol;

import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.List;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.microsoft.tfs.core.TFSTeamProjectCollection;
import com.microsoft.tfs.core.TfsUnavailableException;
import com.microsoft.tfs.core.clients.versioncontrol.soapextensions.BranchObject;
import com.microsoft.tfs.core.clients.versioncontrol.soapextensions.BranchProperties;
import com.microsoft.tfs.core.clients.versioncontrol.soapextensions.Change;
import com.microsoft.tfs.core.clients.versioncontrol.soapextensions.Changeset;
import com.microsoft.tfs.core.clients.versioncontrol.soapextensions.DeletedState;
import com.microsoft.tfs.core.clients.versioncontrol.soapextensions.Item;
import com.microsoft.tfs.core.clients.versioncontrol.soapextensions.ItemIdentifier;
import com.microsoft.tfs.core.clients.versioncontrol.soapextensions.ItemSet;
import com.microsoft.tfs.core.clients.versioncontrol.soapextensions.ItemType;
import com.microsoft.tfs.core.clients.versioncontrol.soapextensions.MergeSource;
import com.microsoft.tfs.core.clients.versioncontrol.soapextensions.RecursionType;
import com.microsoft.tfs.core.clients.versioncontrol.specs.ItemSpec;
import com.microsoft.tfs.core.clients.versioncontrol.specs.version.ChangesetVersionSpec;
import com.microsoft.tfs.core.clients.versioncontrol.specs.version.DateVersionSpec;
import com.microsoft.tfs.core.clients.versioncontrol.specs.version.VersionSpec;

/**
 * Client of TFS version control, answering from the REST resources _apis/tfvc/changesets, .../changes, items and
 * branches of the collection. Items are listed as the server lists them: deleted items are left out.
 */
public class VersionControlClient {

	/** The number of entries requested per page of a list. */
	private static final int PAGE_SIZE = 256;

	/** The connection. */
	private final TFSTeamProjectCollection connection;

	/** Constructor. */
	public VersionControlClient(TFSTeamProjectCollection connection) {
		this.connection = connection;
	}

	/** Returns the connection. */
	public TFSTeamProjectCollection getConnection() {
		return connection;
	}

	/** Returns the id of the latest change set; 0 if there is none. */
	public int getLatestChangesetID() {
		JsonArray changesets = getList("_apis/tfvc/changesets", "$top", "1", "$orderby", "id desc");
		if (changesets.size() == 0) {
			return 0;
		}
		return changesets.get(0).getAsJsonObject().get("changesetId").getAsInt();
	}

	/**
	 * Returns the change sets that changed the item or items below it, in the range of versionFrom to versionTo (both
	 * optional), at most maxCount, in ascending or descending order of their ids.
	 */
	public Changeset[] queryHistory(String serverPath, VersionSpec version, int deletionId, RecursionType recursion,
			String user, VersionSpec versionFrom, VersionSpec versionTo, int maxCount, boolean includeChanges,
			boolean slotMode, boolean includeDownloadInfo, boolean sortAscending) {
		List<JsonElement> changesets = getPages(maxCount, "_apis/tfvc/changesets", "searchCriteria.itemPath",
				toServerPath(serverPath), "searchCriteria.author", user, "searchCriteria.fromId",
				changesetOf(versionFrom), "searchCriteria.fromDate", dateOf(versionFrom), "searchCriteria.toId",
				changesetOf(versionTo), "searchCriteria.toDate", dateOf(versionTo), "$orderby",
				sortAscending ? "id asc" : "id desc");
		Changeset[] result = new Changeset[changesets.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = toChangeset(changesets.get(i).getAsJsonObject());
		}
		return result;
	}

	/** Returns a change set. */
	public Changeset getChangeset(int changesetId, boolean includeChanges, boolean includeDownloadInfo,
			String[] changesetPropertyFilters, String[] itemPropertyFilters) {
		JsonObject changeset = connection.getJson("_apis/tfvc/changesets/" + changesetId);
		if (changeset == null) {
			throw new TfsUnavailableException("No changeset " + changesetId);
		}
		return toChangeset(changeset);
	}

	/** Returns the changes of a change set, with the sources of merges. */
	public Change[] getChangesForChangeset(int changesetId, boolean includeDownloadInfo, int pageSize,
			ItemSpec lastItem, String[] itemPropertyFilters, boolean includeMergeSourceInfo) {
		List<JsonElement> changes = getPages(pageSize, "_apis/tfvc/changesets/" + changesetId + "/changes");
		Change[] result = new Change[changes.size()];
		for (int i = 0; i < result.length; i++) {
			JsonObject change = changes.get(i).getAsJsonObject();
			MergeSource[] mergeSources = null;
			if (change.has("mergeSources")) {
				JsonArray sources = change.getAsJsonArray("mergeSources");
				mergeSources = new MergeSource[sources.size()];
				for (int j = 0; j < mergeSources.length; j++) {
					JsonObject source = sources.get(j).getAsJsonObject();
					mergeSources[j] = new MergeSource(source.get("serverItem").getAsString(),
							source.get("versionFrom").getAsInt());
				}
			}
			result[i] = new Change(toItem(change.getAsJsonObject("item")), mergeSources);
		}
		return result;
	}

	/** Returns the items of each spec at a version, of the given type. */
	public ItemSet[] getItems(ItemSpec[] itemSpecs, VersionSpec version, DeletedState deletedState,
			ItemType itemType) {
		ItemSet[] result = new ItemSet[itemSpecs.length];
		for (int i = 0; i < itemSpecs.length; i++) {
			result[i] = getItems(itemSpecs[i].getItem(), version, itemSpecs[i].getRecursionType(), deletedState,
					itemType, false);
		}
		return result;
	}

	/**
	 * Returns the items of the given type at and below a path at a version; none if the path does not exist, as
	 * before the first change set (version 0).
	 */
	public ItemSet getItems(String path, VersionSpec version, RecursionType recursion, DeletedState deletedState,
			ItemType itemType, boolean includeDownloadInfo) {
		if (version instanceof ChangesetVersionSpec && ((ChangesetVersionSpec) version).getChangeset() <= 0) {
			return new ItemSet(new Item[0]);
		}
		JsonObject answer = connection.getJson("_apis/tfvc/items", "scopePath", toServerPath(path),
				"recursionLevel", toRecursionLevel(recursion), "versionDescriptor.versionType", versionTypeOf(version),
				"versionDescriptor.version", versionOf(version));
		List<Item> items = new ArrayList<>();
		if (answer != null) {
			for (JsonElement element : answer.getAsJsonArray("value")) {
				Item item = toItem(element.getAsJsonObject());
				if (itemType == ItemType.ANY || item.getItemType() == itemType) {
					items.add(item);
				}
			}
		}
		return new ItemSet(items.toArray(new Item[0]));
	}

	/** Returns the latest items at and below a path. */
	public ItemSet getItems(String path, RecursionType recursion) {
		return getItems(path, null, recursion, DeletedState.NON_DELETED, ItemType.ANY, false);
	}

	/** Returns an item at a version, or null if it does not exist. */
	public Item getItem(String path, VersionSpec version, DeletedState deletedState) {
		Item[] items = getItems(path, version, RecursionType.NONE, deletedState, ItemType.ANY, false).getItems();
		if (items.length == 0) {
			return null;
		}
		return items[0];
	}

	/** Returns the content of a file at a version. */
	public byte[] downloadFile(String path, VersionSpec version) {
		byte[] content = connection.getContent("_apis/tfvc/items", "path", path, "versionDescriptor.versionType",
				versionTypeOf(version), "versionDescriptor.version", versionOf(version), "download", "true");
		if (content == null) {
			throw new TfsUnavailableException("No file " + path + " in the requested version");
		}
		return content;
	}

	/** Returns the branch object of the item (with its parent branch), or none if the item is no branch. */
	public BranchObject[] queryBranchObjects(ItemIdentifier item, RecursionType recursion) {
		JsonObject branch = connection.getJson("_apis/tfvc/branches", "path", toServerPath(item.getItem()),
				"includeParent", "true");
		if (branch == null) {
			return new BranchObject[0];
		}
		ItemIdentifier parent = null;
		if (branch.has("parent") && branch.get("parent").isJsonObject()) {
			parent = new ItemIdentifier(branch.getAsJsonObject("parent").get("path").getAsString());
		}
		return new BranchObject[] { new BranchObject(new BranchProperties(parent)) };
	}

	/** Returns the "value" list of a resource; empty if it does not exist. */
	private JsonArray getList(String resource, String... parameters) {
		JsonObject answer = connection.getJson(resource, parameters);
		if (answer == null) {
			return new JsonArray();
		}
		return answer.getAsJsonArray("value");
	}

	/** Returns up to maxCount entries of a list resource, requesting it page by page. */
	private List<JsonElement> getPages(int maxCount, String resource, String... parameters) {
		List<JsonElement> result = new ArrayList<>();
		while (result.size() < maxCount) {
			String[] pageParameters = Arrays.copyOf(parameters, parameters.length + 4);
			pageParameters[parameters.length] = "$top";
			pageParameters[parameters.length + 1] = String.valueOf(Math.min(PAGE_SIZE, maxCount - result.size()));
			pageParameters[parameters.length + 2] = "$skip";
			pageParameters[parameters.length + 3] = String.valueOf(result.size());
			JsonArray page = getList(resource, pageParameters);
			page.forEach(result::add);
			if (page.size() == 0) {
				break;
			}
		}
		return result;
	}

	/** Creates a change set from its JSON form. */
	private static Changeset toChangeset(JsonObject changeset) {
		String comment = null;
		if (changeset.has("comment")) {
			comment = changeset.get("comment").getAsString();
		}
		String owner = null;
		if (changeset.has("author")) {
			owner = changeset.getAsJsonObject("author").get("uniqueName").getAsString();
		}
		return new Changeset(changeset.get("changesetId").getAsInt(), comment,
				GregorianCalendar.from(OffsetDateTime.parse(changeset.get("createdDate").getAsString())
						.toZonedDateTime()), owner);
	}

	/** Creates an item from its JSON form. */
	private static Item toItem(JsonObject item) {
		ItemType type = ItemType.FILE;
		if (item.has("isFolder") && item.get("isFolder").getAsBoolean()) {
			type = ItemType.FOLDER;
		}
		return new Item(item.get("path").getAsString(), type);
	}

	/** Returns the server path of a path, which may end with a slash to name a folder (as the root $/ does). */
	private static String toServerPath(String path) {
		if (path.endsWith("/") && !path.equals("$/")) {
			return path.substring(0, path.length() - 1);
		}
		return path;
	}

	/** Returns the recursion level parameter of a recursion type. */
	private static String toRecursionLevel(RecursionType recursion) {
		switch (recursion) {
		case ONE_LEVEL:
			return "OneLevel";
		case FULL:
			return "Full";
		default:
			return "None";
		}
	}

	/** Returns the change set of a changeset version, else null. */
	private static String changesetOf(VersionSpec version) {
		if (version instanceof ChangesetVersionSpec) {
			return String.valueOf(((ChangesetVersionSpec) version).getChangeset());
		}
		return null;
	}

	/** Returns the date (ISO 8601) of a date version, else null. */
	private static String dateOf(VersionSpec version) {
		if (version instanceof DateVersionSpec) {
			return DateTimeFormatter.ISO_INSTANT.format(((DateVersionSpec) version).getDate().toInstant());
		}
		return null;
	}

	/** Returns the version type parameter of a version; null for the latest. */
	private static String versionTypeOf(VersionSpec version) {
		if (version instanceof ChangesetVersionSpec) {
			return "Changeset";
		}
		if (version instanceof DateVersionSpec) {
			return "Date";
		}
		return null;
	}

	/** Returns the version parameter of a version; null for the latest. */
	private static String versionOf(VersionSpec version) {
		String changeset = changesetOf(version);
		if (changeset != null) {
			return changeset;
		}
		return dateOf(version);
	}
}

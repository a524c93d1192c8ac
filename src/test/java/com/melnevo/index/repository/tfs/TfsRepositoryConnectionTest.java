package com.melnevo.index.repository.tfs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.solmerio.engine.index.configuration.model.ConnectorValidationException;
import org.solmerio.engine.index.repository.RepositoryChangeSet;
import org.solmerio.engine.index.repository.committree.CommitTree;
import org.solmerio.engine.index.repository.committree.CommitTreeIndex;
import org.solmerio.engine.index.repository.committree.CommitTreeNode;
import org.solmerio.engine.index.repository.committree.CommitTreeRevision;
import org.solmerio.engine.index.shared.ERepositoryChangeType;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.logging.SimpleLogger;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.melnevo.index.LocalHttpServer;
import com.melnevo.core.tfs.TfsConnection;
import com.sun.net.httpserver.HttpExchange;

/**
 * Tests the {@link TfsRepositoryConnection} of a {@link TfsRepositoryConnector} against a local HTTP server that
 * answers the TFS REST API of collections from the test data: each collection's folder has changesets.json (the
 * change sets, with their work items and the merge sources of changes), branches.json (branches and their parents)
 * and, for each change set, a folder with the files of the collection ("$/") after it.
 */
public class TfsRepositoryConnectionTest {

	/** The user the server accepts. */
	private static final String USER = "builder";

	/** The password the server accepts. */
	private static final String PASSWORD = "secret";

	/** The folder of the test data. */
	private Path data;

	/** The server. */
	@Rule
	public final LocalHttpServer server = new LocalHttpServer("/tfs/", this::answer);

	/** Finds the test data. */
	@Before
	public void setUp() throws Exception {
		data = Paths.get(getClass().getResource("Collection").toURI()).getParent();
	}

	/**
	 * Reads the change sets into the commit tree, and checks the change sets (with the work item in the message), the
	 * files of a change set and the content of a file.
	 */
	@Test
	public void testRetrievesChangesetsAndContents() throws Exception {
		TfsRepositoryConnection connection = connect("Collection", "$/Proj", false);
		assertEquals(Set.of("main:1<", "main:2<main:1", "main:3<main:2"), expandCommitTree(connection));

		assertEquals(Set.of("src/A.txt", "src/B.txt"),
				connection.getChangeSet(revision(1, "main"), List.of()).getChangePaths());
		RepositoryChangeSet second = connection.getChangeSet(revision(2, "main"), List.of(revision(1, "main")));
		assertEquals(Set.of("src/A.txt"), second.getChangePaths());
		assertEquals(ERepositoryChangeType.EDIT, second.getChangeInfo("src/A.txt").getChangeType());
		assertEquals(new Pair<>("DEV\\ben", "Add field to A (WI#7)"),
				connection.getAuthorAndCommitMessage(revision(2, "main"), List.of(revision(1, "main"))));

		RepositoryChangeSet third = connection.getChangeSet(revision(3, "main"), List.of(revision(2, "main")));
		assertEquals(Set.of("src/B.txt", "src/C.txt"), third.getChangePaths());
		assertEquals(ERepositoryChangeType.DELETE, third.getChangeInfo("src/B.txt").getChangeType());
		assertEquals(ERepositoryChangeType.ADD, third.getChangeInfo("src/C.txt").getChangeType());

		assertEquals(Set.of("src/A.txt", "src/C.txt"), connection.crawl(revision(3, "main")));
		assertEquals("class A {\n\tint x;\n}\n",
				new String(connection.getContent("src/A.txt", revision(2, "main")), StandardCharsets.UTF_8));
		connection.close();
	}

	/**
	 * With branching, the first change set of a branch has the head of its parent branch as parent, and a merge has
	 * the merged change set of the other branch as second parent; the content is read from the branch's folder.
	 */
	@Test
	public void testBranchesAndMerges() throws Exception {
		TfsRepositoryConnection connection = connect("Branched", "$/Branched", true);
		assertEquals(Set.of("main:1<", "dev:2<main:1", "dev:3<dev:2", "main:4<main:1<dev:3"),
				expandCommitTree(connection));
		assertEquals(ERepositoryChangeType.EDIT,
				connection.getChangeSet(revision(4, "main"), List.of(revision(1, "main"), revision(3, "dev")))
						.getChangeInfo("src/A.txt").getChangeType());
		assertEquals("a\nb\n", new String(connection.getContent("src/A.txt", revision(3, "dev")),
				StandardCharsets.UTF_8));
		connection.close();
	}

	/** A start date lets the commit tree begin with the first change set at or after it. */
	@Test
	public void testStartDate() throws Exception {
		TfsRepositoryConnector connector = createConnector("Collection", "$/Proj", false);
		connector.startDateOrRevision = "2024-01-10T12:00";
		assertEquals(Set.of("main:2<", "main:3<main:2"),
				expandCommitTree((TfsRepositoryConnection) connector.createConnection(new SimpleLogger())));
	}

	/** The validation of a connector accepts the server's credentials and refuses others. */
	@Test
	public void testValidateChecksCredentials() throws Exception {
		TfsConnection.validate(collectionUrl("Collection"), USER, PASSWORD);
		try {
			TfsConnection.validate(collectionUrl("Collection"), USER, "wrong");
			fail("Wrong credentials were accepted");
		} catch (ConnectorValidationException e) {
			// expected
		}
	}

	/** Opens a connection with a connector to the project in the collection on the server. */
	private TfsRepositoryConnection connect(String collection, String project, boolean branching) throws Exception {
		return (TfsRepositoryConnection) createConnector(collection, project, branching)
				.createConnection(new SimpleLogger());
	}

	/**
	 * Creates a connector to the project in the collection on the server, whose account is stored in the external
	 * credentials.
	 */
	private TfsRepositoryConnector createConnector(String collection, String project, boolean branching)
			throws Exception {
		TfsRepositoryConnector connector = new TfsRepositoryConnector();
		connector.externalCredentialsIndex = LocalHttpServer.storeAccount("tfs", collectionUrl(collection), USER, PASSWORD);
		connector.accountIdentifier = "tfs";
		connector.connectionIdentifier = "tfs";
		connector.defaultBranchName = "main";
		connector.branchingEnabled = branching;
		connector.pathSuffix = project;
		connector.uniformPathCasingIndex = new UniformPathCasingIndex(new InMemoryStore());
		connector.repositoryInfoIndex = new TfsRepositoryInfoIndex(new InMemoryStore());
		return connector;
	}

	/** Expands a new commit tree and returns its nodes as branch:revision, followed by "<" and each parent. */
	private static Set<String> expandCommitTree(TfsRepositoryConnection connection) throws Exception {
		CommitTree tree = new CommitTreeIndex(new InMemoryStore()).loadTree();
		connection.expandCommitTree(tree, new SimpleLogger());
		Set<String> nodes = new HashSet<>();
		for (CommitTreeNode node : tree.getAllNodes()) {
			StringBuilder description = new StringBuilder(describe(node.getRevision())).append("<");
			description.append(node.getParentRevisions().stream().map(TfsRepositoryConnectionTest::describe)
					.collect(Collectors.joining("<")));
			nodes.add(description.toString());
		}
		return nodes;
	}

	/** Returns branch:revision. */
	private static String describe(CommitTreeRevision revision) {
		return revision.getBranchName() + ":" + revision.getRevision();
	}

	/** Returns the URL of the collection. */
	private String collectionUrl(String collection) {
		return server.url("/tfs/" + collection + "/");
	}

	/** Returns the revision of the change set on the branch. */
	private static CommitTreeRevision revision(int changeset, String branch) {
		return new CommitTreeRevision(String.valueOf(changeset), branch);
	}

	/** Answers a request of the REST API of a collection (the first segment after /tfs/) from its test data. */
	private void answer(HttpExchange exchange) throws IOException {
		String authorization = "Basic "
				+ Base64.getEncoder().encodeToString((USER + ":" + PASSWORD).getBytes(StandardCharsets.UTF_8));
		if (!authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
			exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"tfs\"");
			LocalHttpServer.send(exchange, 401, new byte[0]);
			return;
		}
		Map<String, String> query = LocalHttpServer.queryParameters(exchange);
		String[] resource = exchange.getRequestURI().getPath().substring("/tfs/".length()).split("/");
		Path root = data.resolve(resource[0]);
		TreeMap<Integer, JsonObject> changesets = readChangesets(root);
		String name = String.join("/", Arrays.asList(resource).subList(1, Math.min(4, resource.length)));
		Object result = null;
		if (name.equals("_apis/connectionData")) {
			result = new JsonObject();
		} else if (name.equals("_apis/tfvc/changesets") && resource.length == 4) {
			result = listChangesets(root, changesets, query);
		} else if (name.equals("_apis/tfvc/changesets") && resource.length == 5) {
			result = changesets.get(Integer.valueOf(resource[4]));
		} else if (name.equals("_apis/tfvc/changesets") && resource[5].equals("changes")) {
			result = listChanges(root, changesets, Integer.parseInt(resource[4]), query);
		} else if (name.equals("_apis/tfvc/changesets") && resource[5].equals("workitems")) {
			JsonArray workItems = new JsonArray();
			changesets.get(Integer.valueOf(resource[4])).getAsJsonArray("workItems").forEach(id -> {
				JsonObject workItem = new JsonObject();
				workItem.add("id", id);
				workItems.add(workItem);
			});
			result = workItems;
		} else if (name.equals("_apis/tfvc/items")) {
			result = getItems(root, changesets, query);
		} else if (name.equals("_apis/tfvc/branches")) {
			result = getBranch(root, query.get("path"));
		}
		if (result == null) {
			LocalHttpServer.send(exchange, 404, new byte[0]);
		} else if (result instanceof byte[]) {
			LocalHttpServer.send(exchange, 200, (byte[]) result);
		} else if (result instanceof JsonArray) {
			JsonObject list = new JsonObject();
			list.addProperty("count", ((JsonArray) result).size());
			list.add("value", (JsonArray) result);
			LocalHttpServer.send(exchange, 200, list.toString());
		} else {
			LocalHttpServer.send(exchange, 200, result.toString());
		}
	}

	/** Reads the change sets of the collection, by id. */
	private static TreeMap<Integer, JsonObject> readChangesets(Path root) throws IOException {
		TreeMap<Integer, JsonObject> changesets = new TreeMap<>();
		for (JsonElement changeset : JsonParser.parseString(Files.readString(root.resolve("changesets.json")))
				.getAsJsonArray()) {
			changesets.put(changeset.getAsJsonObject().get("changesetId").getAsInt(), changeset.getAsJsonObject());
		}
		return changesets;
	}

	/** Returns the branch at the path with its parent, or null if there is none. */
	private static JsonObject getBranch(Path root, String path) throws IOException {
		Path branches = root.resolve("branches.json");
		if (!Files.exists(branches) || !JsonParser.parseString(Files.readString(branches)).getAsJsonObject()
				.has(path)) {
			return null;
		}
		JsonObject branch = new JsonObject();
		branch.addProperty("path", path);
		JsonElement parent = JsonParser.parseString(Files.readString(branches)).getAsJsonObject().get(path);
		if (!parent.isJsonNull()) {
			JsonObject parentBranch = new JsonObject();
			parentBranch.add("path", parent);
			branch.add("parent", parentBranch);
		}
		return branch;
	}

	/** Lists the change sets that changed the item path, in the id range, sorted, skipped and limited. */
	private static JsonArray listChangesets(Path root, TreeMap<Integer, JsonObject> changesets,
			Map<String, String> query) throws IOException {
		List<Integer> ids = new ArrayList<>(changesets.keySet());
		if ("id desc".equals(query.get("$orderby"))) {
			Collections.reverse(ids);
		}
		List<JsonObject> selected = new ArrayList<>();
		for (int id : ids) {
			String created = changesets.get(id).get("createdDate").getAsString();
			if (id < Integer.parseInt(query.getOrDefault("searchCriteria.fromId", "0"))
					|| id > Integer.parseInt(query.getOrDefault("searchCriteria.toId", String.valueOf(id)))
					|| Instant.parse(created).isBefore(Instant.parse(query.getOrDefault("searchCriteria.fromDate", created)))
					|| Instant.parse(created).isAfter(Instant.parse(query.getOrDefault("searchCriteria.toDate", created)))) {
				continue;
			}
			String itemPath = query.get("searchCriteria.itemPath");
			if (itemPath == null
					|| diff(root, changesets, id).keySet().stream().anyMatch(path -> isBelow(path, itemPath))) {
				selected.add(changesets.get(id));
			}
		}
		return page(selected, query);
	}

	/**
	 * Lists the changes of a change set: the files that differ from the ones of the previous change set, with their
	 * merge sources.
	 */
	private static JsonArray listChanges(Path root, TreeMap<Integer, JsonObject> changesets, int changeset,
			Map<String, String> query) throws IOException {
		List<JsonObject> changes = new ArrayList<>();
		JsonObject mergeSources = changesets.get(changeset).getAsJsonObject("mergeSources");
		diff(root, changesets, changeset).forEach((path, changeType) -> {
			JsonObject item = new JsonObject();
			item.addProperty("path", path);
			item.addProperty("version", changeset);
			JsonObject change = new JsonObject();
			change.add("item", item);
			change.addProperty("changeType", changeType);
			if (mergeSources != null && mergeSources.has(path)) {
				change.add("mergeSources", mergeSources.get(path));
			}
			changes.add(change);
		});
		return page(changes, query);
	}

	/** Returns the page of the list that $skip and $top select. */
	private static JsonArray page(List<JsonObject> list, Map<String, String> query) {
		JsonArray result = new JsonArray();
		list.stream().skip(Long.parseLong(query.getOrDefault("$skip", "0")))
				.limit(Long.parseLong(query.getOrDefault("$top", String.valueOf(Integer.MAX_VALUE))))
				.forEach(result::add);
		return result;
	}

	/**
	 * Returns the content of the file (parameter path) or the items at and below the scope path (to the recursion
	 * level) in the version; null if the item does not exist.
	 */
	private static Object getItems(Path root, TreeMap<Integer, JsonObject> changesets, Map<String, String> query)
			throws IOException {
		Map<String, byte[]> files = files(root, changesets, Integer.parseInt(
				query.getOrDefault("versionDescriptor.version", String.valueOf(changesets.lastKey()))));
		if (query.containsKey("path")) {
			return files.get(query.get("path"));
		}
		String scope = query.get("scopePath");
		Map<String, Boolean> items = new TreeMap<>();
		for (String file : files.keySet()) {
			for (String path = file; path.contains("/"); path = path.substring(0, path.lastIndexOf('/'))) {
				items.put(path, !path.equals(file));
			}
		}
		if (!items.containsKey(scope)) {
			return null;
		}
		JsonArray result = new JsonArray();
		String level = query.get("recursionLevel");
		items.forEach((path, isFolder) -> {
			boolean child = isBelow(path, scope) && path.lastIndexOf('/') == scope.length();
			if (path.equals(scope) || "OneLevel".equals(level) && child || "Full".equals(level) && isBelow(path, scope)) {
				JsonObject item = new JsonObject();
				item.addProperty("path", path);
				item.addProperty("isFolder", isFolder);
				result.add(item);
			}
		});
		return result;
	}

	/** Returns whether the path is the parent path or below it. */
	private static boolean isBelow(String path, String parent) {
		String folder = parent.endsWith("/") ? parent : parent + "/";
		return path.equals(parent) || path.startsWith(folder);
	}

	/** Returns the change types (add, edit, delete) of the files the change set changed, by server path. */
	private static Map<String, String> diff(Path root, TreeMap<Integer, JsonObject> changesets, int changeset)
			throws IOException {
		Map<String, byte[]> before = files(root, changesets, changeset - 1);
		Map<String, byte[]> after = files(root, changesets, changeset);
		Map<String, String> changes = new TreeMap<>();
		for (String path : after.keySet()) {
			if (!before.containsKey(path)) {
				changes.put(path, "add");
			} else if (!Arrays.equals(before.get(path), after.get(path))) {
				changes.put(path, "edit");
			}
		}
		for (String path : before.keySet()) {
			if (!after.containsKey(path)) {
				changes.put(path, "delete");
			}
		}
		return changes;
	}

	/** Returns the contents of the files after the change set (the last one up to it), by server path. */
	private static Map<String, byte[]> files(Path root, TreeMap<Integer, JsonObject> changesets, int changeset)
			throws IOException {
		Map<String, byte[]> files = new TreeMap<>();
		Integer snapshot = changesets.floorKey(changeset);
		if (snapshot == null) {
			return files;
		}
		Path folder = root.resolve(String.valueOf(snapshot));
		try (Stream<Path> paths = Files.walk(folder)) {
			for (Path file : paths.filter(Files::isRegularFile).collect(Collectors.toList())) {
				files.put("$/" + folder.relativize(file).toString().replace('\\', '/'), Files.readAllBytes(file));
			}
		}
		return files;
	}
}

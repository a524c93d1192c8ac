package com.melnevo.index.repository.tfs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.solmerio.engine.index.configuration.model.ConnectorValidationException;
import org.solmerio.engine.index.option.AccountCredentialsOption;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.option.ServerOptionRegistry;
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
import com.melnevo.core.tfs.TfsConnection;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Tests the {@link TfsRepositoryConnection} of a {@link TfsRepositoryConnector} against a local HTTP server that answers the TFS REST API from the test
 * data in the folder "server": changesets.json holds the change sets, and the folder of each change set holds the
 * files of the repository ("$/") after it.
 */
public class TfsRepositoryConnectionTest {

	/** The user the server accepts. */
	private static final String USER = "builder";

	/** The password the server accepts. */
	private static final String PASSWORD = "secret";

	/** The path of the collection on the server. */
	private static final String COLLECTION = "/tfs/Collection/";

	/** The folder of the test data. */
	private Path data;

	/** The change sets, by id. */
	private final TreeMap<Integer, JsonObject> changesets = new TreeMap<>();

	/** The server. */
	private HttpServer server;

	/** Starts the server on a free port. */
	@Before
	public void setUp() throws Exception {
		data = Paths.get(getClass().getResource("server").toURI());
		for (JsonElement changeset : JsonParser
				.parseString(new String(Files.readAllBytes(data.resolve("changesets.json")), StandardCharsets.UTF_8))
				.getAsJsonArray()) {
			changesets.put(changeset.getAsJsonObject().get("changesetId").getAsInt(), changeset.getAsJsonObject());
		}
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext(COLLECTION, this::answer);
		server.start();
	}

	/** Stops the server. */
	@After
	public void tearDown() {
		server.stop(0);
	}

	/**
	 * Reads the change sets into the commit tree, and checks the change sets (with the work item in the message), the
	 * files of a change set and the content of a file.
	 */
	@Test
	public void testRetrievesChangesetsAndContents() throws Exception {
		TfsRepositoryConnection connection = connect();
		CommitTree tree = new CommitTreeIndex(new InMemoryStore()).loadTree();
		connection.expandCommitTree(tree, new SimpleLogger());
		Set<String> nodes = new HashSet<>();
		for (CommitTreeNode node : tree.getAllNodes()) {
			nodes.add(node.getRevision().getRevision() + "<" + node.getParentRevisions().stream()
					.map(CommitTreeRevision::getRevision).collect(Collectors.joining(",")));
		}
		assertEquals(new HashSet<>(Arrays.asList("1<", "2<1", "3<2")), nodes);

		RepositoryChangeSet second = connection.getChangeSet(revision(2), List.of(revision(1)));
		assertEquals(Set.of("src/A.txt"), second.getChangePaths());
		assertEquals(ERepositoryChangeType.EDIT, second.getChangeInfo("src/A.txt").getChangeType());
		assertEquals(new Pair<>("DEV\\ben", "Add field to A (WI#7)"),
				connection.getAuthorAndCommitMessage(revision(2), List.of(revision(1))));

		RepositoryChangeSet third = connection.getChangeSet(revision(3), List.of(revision(2)));
		assertEquals(Set.of("src/B.txt", "src/C.txt"), third.getChangePaths());
		assertEquals(ERepositoryChangeType.DELETE, third.getChangeInfo("src/B.txt").getChangeType());
		assertEquals(ERepositoryChangeType.ADD, third.getChangeInfo("src/C.txt").getChangeType());

		assertEquals(Set.of("src/A.txt", "src/C.txt"), connection.crawl(revision(3)));
		assertEquals("class A {\n\tint x;\n}\n",
				new String(connection.getContent("src/A.txt", revision(2)), StandardCharsets.UTF_8));
		connection.close();
	}

	/** The validation of a connector accepts the server's credentials and refuses others. */
	@Test
	public void testValidateChecksCredentials() throws Exception {
		TfsConnection.validate(collectionUrl(), USER, PASSWORD);
		try {
			TfsConnection.validate(collectionUrl(), USER, "wrong");
			fail("Wrong credentials were accepted");
		} catch (ConnectorValidationException e) {
			// expected
		}
	}

	/**
	 * Opens a connection with a connector to the project $/Proj on the server, without branching, whose account is
	 * stored in the server options.
	 */
	private TfsRepositoryConnection connect() throws Exception {
		AccountCredentialsOption account = new AccountCredentialsOption();
		account.url = collectionUrl();
		account.username = USER;
		account.password = PASSWORD;
		TfsRepositoryConnector connector = new TfsRepositoryConnector();
		connector.optionIndex = new ServerOptionIndex(new InMemoryStore());
		ServerOptionRegistry.getInstance().putOption(ServerOptionRegistry.SERVER_CATEGORY,
				AccountCredentialsOption.OPTION_NAME, "tfs", account, connector.optionIndex);
		connector.accountIdentifier = "tfs";
		connector.connectionIdentifier = "tfs";
		connector.defaultBranchName = "main";
		connector.pathSuffix = "$/Proj";
		connector.uniformPathCasingIndex = new UniformPathCasingIndex(new InMemoryStore());
		connector.repositoryInfoIndex = new TfsRepositoryInfoIndex(new InMemoryStore());
		return (TfsRepositoryConnection) connector.createConnection(new SimpleLogger());
	}

	/** Returns the URL of the collection. */
	private String collectionUrl() {
		return "http://localhost:" + server.getAddress().getPort() + COLLECTION;
	}

	/** Returns the revision of the change set on the default branch. */
	private static CommitTreeRevision revision(int changeset) {
		return new CommitTreeRevision(String.valueOf(changeset), "main");
	}

	/** Answers a request of the REST API from the test data. */
	private void answer(HttpExchange exchange) throws IOException {
		String authorization = "Basic "
				+ Base64.getEncoder().encodeToString((USER + ":" + PASSWORD).getBytes(StandardCharsets.UTF_8));
		if (!authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
			exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"tfs\"");
			send(exchange, 401, new byte[0]);
			return;
		}
		Map<String, String> query = new HashMap<>();
		for (String parameter : exchange.getRequestURI().getRawQuery().split("&")) {
			String[] nameAndValue = parameter.split("=", 2);
			query.put(URLDecoder.decode(nameAndValue[0], StandardCharsets.UTF_8),
					URLDecoder.decode(nameAndValue[1], StandardCharsets.UTF_8));
		}
		String[] resource = exchange.getRequestURI().getPath().substring(COLLECTION.length()).split("/");
		Object result = null;
		if (resource[0].equals("_apis") && resource.length == 2 && resource[1].equals("connectionData")) {
			result = new JsonObject();
		} else if (resource.length == 3 && resource[2].equals("changesets")) {
			result = listChangesets(query);
		} else if (resource.length == 4 && changesets.containsKey(Integer.valueOf(resource[3]))) {
			result = changesets.get(Integer.valueOf(resource[3]));
		} else if (resource.length == 5 && resource[4].equals("changes")) {
			result = listChanges(Integer.parseInt(resource[3]), query);
		} else if (resource.length == 5 && resource[4].equals("workitems")) {
			JsonArray workItems = new JsonArray();
			changesets.get(Integer.valueOf(resource[3])).getAsJsonArray("workItems").forEach(id -> {
				JsonObject workItem = new JsonObject();
				workItem.add("id", id);
				workItems.add(workItem);
			});
			result = workItems;
		} else if (resource.length == 3 && resource[2].equals("items")) {
			result = getItems(query);
		}
		if (result == null) {
			send(exchange, 404, new byte[0]);
		} else if (result instanceof byte[]) {
			send(exchange, 200, (byte[]) result);
		} else if (result instanceof JsonArray) {
			JsonObject list = new JsonObject();
			list.addProperty("count", ((JsonArray) result).size());
			list.add("value", (JsonArray) result);
			send(exchange, 200, list.toString().getBytes(StandardCharsets.UTF_8));
		} else {
			send(exchange, 200, result.toString().getBytes(StandardCharsets.UTF_8));
		}
	}

	/** Sends the answer. */
	private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream stream = exchange.getResponseBody()) {
			stream.write(body);
		}
	}

	/** Lists the change sets that changed the item path, in the id range, sorted, skipped and limited. */
	private JsonArray listChangesets(Map<String, String> query) throws IOException {
		List<Integer> ids = new ArrayList<>(changesets.keySet());
		if ("id desc".equals(query.get("$orderby"))) {
			Collections.reverse(ids);
		}
		List<JsonObject> selected = new ArrayList<>();
		for (int id : ids) {
			if (id < Integer.parseInt(query.getOrDefault("searchCriteria.fromId", "0"))
					|| id > Integer.parseInt(query.getOrDefault("searchCriteria.toId", String.valueOf(id)))) {
				continue;
			}
			String itemPath = query.get("searchCriteria.itemPath");
			if (itemPath == null || diff(id).keySet().stream().anyMatch(path -> isBelow(path, itemPath))) {
				selected.add(changesets.get(id));
			}
		}
		return page(selected, query);
	}

	/** Lists the changes of a change set: the files that differ from the ones of the previous change set. */
	private JsonArray listChanges(int changeset, Map<String, String> query) throws IOException {
		List<JsonObject> changes = new ArrayList<>();
		diff(changeset).forEach((path, changeType) -> {
			JsonObject item = new JsonObject();
			item.addProperty("path", path);
			item.addProperty("version", changeset);
			JsonObject change = new JsonObject();
			change.add("item", item);
			change.addProperty("changeType", changeType);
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
	private Object getItems(Map<String, String> query) throws IOException {
		int version = Integer.parseInt(
				query.getOrDefault("versionDescriptor.version", String.valueOf(Collections.max(changesets.keySet()))));
		Map<String, byte[]> files = files(version);
		if (query.containsKey("path")) {
			return files.get(query.get("path"));
		}
		String scope = query.get("scopePath").replaceAll("(?<=.)/$", "");
		Map<String, Boolean> items = new TreeMap<>();
		for (String file : files.keySet()) {
			for (String path = file; path.length() > 1; path = path.substring(0, Math.max(1, path.lastIndexOf('/')))) {
				items.put(path, !path.equals(file));
			}
		}
		if (!items.containsKey(scope)) {
			return null;
		}
		JsonArray result = new JsonArray();
		items.forEach((path, isFolder) -> {
			String level = query.get("recursionLevel");
			if (path.equals(scope) || ("OneLevel".equals(level) && path.lastIndexOf('/') == scope.length())
					&& isBelow(path, scope) || "Full".equals(level) && isBelow(path, scope)) {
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
	private Map<String, String> diff(int changeset) throws IOException {
		Map<String, byte[]> before = files(changeset - 1);
		Map<String, byte[]> after = files(changeset);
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
	private Map<String, byte[]> files(int changeset) throws IOException {
		Map<String, byte[]> files = new TreeMap<>();
		Integer snapshot = changesets.floorKey(changeset);
		if (snapshot == null) {
			return files;
		}
		Path root = data.resolve(String.valueOf(snapshot));
		try (Stream<Path> paths = Files.walk(root)) {
			for (Path file : paths.filter(Files::isRegularFile).collect(Collectors.toList())) {
				files.put("$/" + root.relativize(file).toString().replace('\\', '/'), Files.readAllBytes(file));
			}
		}
		return files;
	}
}

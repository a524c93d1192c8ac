package com.melnevo.core.authenticate.tfs;

import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.solmerio.engine.index.option.AccountCredentialsOption;
import org.solmerio.engine.service.shared.data.UserGroup;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.melnevo.index.LocalHttpServer;
import com.sun.net.httpserver.HttpExchange;

/**
 * Tests the TFS group import of {@link TfsAuthorizationUtils} against a local HTTP server that answers the identity
 * REST API of a collection from identities.json.
 */
public class TfsAuthorizationUtilsTest {

	/** The path of the collection on the server. */
	private static final String COLLECTION = "/tfs/Collection/";

	/** The identities, by descriptor. */
	private final Map<String, JsonObject> identities = new HashMap<>();

	/** The server. */
	@Rule
	public final LocalHttpServer server = new LocalHttpServer(COLLECTION + "_apis/identities", this::answer);

	/** Reads the identities. */
	@Before
	public void setUp() throws Exception {
		for (JsonElement identity : JsonParser.parseString(new String(
				getClass().getResourceAsStream("identities.json").readAllBytes(), StandardCharsets.UTF_8))
				.getAsJsonArray()) {
			identities.put(identity.getAsJsonObject().get("descriptor").getAsString(), identity.getAsJsonObject());
		}
	}

	/**
	 * Finds a group by its name with the stored account of the server description and reads its members: users by
	 * their DN (Windows users), mail address or unique name, nested groups left out.
	 */
	@Test
	public void testImportsGroupMembers() throws Exception {
		TfsAuthorizationServerDescription description = new TfsAuthorizationServerDescription();
		description.accountCredentialsName = "tfs";
		AccountCredentialsOption account = description
				.getAccountCredentials(LocalHttpServer.storeAccount("tfs", server.url(COLLECTION), "builder", "secret"));

		UserGroup group = TfsAuthorizationUtils.findGroupByName(account, "tfs", "[Proj]\\Developers").get();
		assertEquals("S-1-9-100", group.getRemoteGroup());
		assertEquals(Set.of("CN=Ben,DC=dev", "DEV\\anna"), TfsAuthorizationUtils.getUsersForGroup(account, group));
	}

	/**
	 * Answers the identities of the descriptors (in their order, null for unknown ones) or those with the display
	 * name; members only with membership.
	 */
	private void answer(HttpExchange exchange) throws IOException {
		Map<String, String> query = LocalHttpServer.queryParameters(exchange);
		JsonArray value = new JsonArray();
		if (query.containsKey("descriptors")) {
			Arrays.stream(query.get("descriptors").split(","))
					.forEach(descriptor -> value.add(identities.get(descriptor)));
		} else {
			identities.values().stream()
					.filter(identity -> identity.get("providerDisplayName").getAsString()
							.equals(query.get("filterValue")))
					.forEach(value::add);
		}
		for (int i = 0; i < value.size(); i++) {
			if (!value.get(i).isJsonNull() && "None".equals(query.get("queryMembership"))) {
				JsonObject identity = value.get(i).getAsJsonObject().deepCopy();
				identity.remove("members");
				value.set(i, identity);
			}
		}
		JsonObject answer = new JsonObject();
		answer.addProperty("count", value.size());
		answer.add("value", value);
		LocalHttpServer.send(exchange, 200, answer.toString());
	}
}

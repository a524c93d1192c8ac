/*
 * Builds a JSON member record for one address, marked "pending", with one grouping of chosen
 * groups, and POSTs it to the list's members endpoint. The API host comes from the key's data
 * center, and the key itself authenticates by HTTP basic authentication. Any status other than
 * STATUS_OK becomes an IOException carrying the response body.
 */
package com.melnevo.landing.mailchimp;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

/**
 * Subscribes addresses to MailChimp lists through its REST API. The API key ends with the data center of
 * the account ("...-us1"), which names the API host.
 */
public class MailChimpUtils {

	/** HTTP status of a created member. */
	private static final int STATUS_OK = 200;

	/** Subscribes the address to the list, in the chosen groups of the grouping. */
	public static void subscribeUser(String apiKey, String listId, String emailAddress, MailChimpGrouping grouping)
			throws IOException {
		// The data center is the text after the last hyphen, so a key ending in "-us1" yields host
		// "us1.api.mailchimp.com". A key without a hyphen fails here, before any request is sent.
		int dataCenterStart = apiKey.lastIndexOf('-');
		if (dataCenterStart < 0) {
			throw new IOException("The MailChimp API key names no data center.");
		}
		String url = "https://" + apiKey.substring(dataCenterStart + 1) + ".api.mailchimp.com/3.0/lists/" + listId
				+ "/members";

		JsonObject member = new JsonObject();
		member.addProperty("email_address", emailAddress);
		member.addProperty("status", "pending");
		// The groups nest as merge_fields.GROUPINGS: an array holding one object with the grouping
		// id and its group names. An empty groups array still adds that object.
		JsonObject mergeGroupings = new JsonObject();
		JsonArray groups = new JsonArray();
		for (String group : grouping.getGroups()) {
			groups.add(group);
		}
		mergeGroupings.addProperty("id", grouping.getId());
		mergeGroupings.add("groups", groups);
		JsonArray groupings = new JsonArray();
		groupings.add(mergeGroupings);
		JsonObject mergeFields = new JsonObject();
		mergeFields.add("GROUPINGS", groupings);
		member.add("merge_fields", mergeFields);

		HttpPost request = new HttpPost(url);
		// The API key is sent as the password after a fixed user name.
		request.setHeader("Authorization", "Basic "
				+ Base64.getEncoder().encodeToString(("melnevo:" + apiKey).getBytes(StandardCharsets.UTF_8)));
		request.setEntity(new StringEntity(member.toString(), ContentType.APPLICATION_JSON));
		// Try-with-resources closes the client and response even when the status check throws.
		try (CloseableHttpClient client = HttpClients.createDefault();
				CloseableHttpResponse response = client.execute(request)) {
			if (response.getStatusLine().getStatusCode() != STATUS_OK) {
				throw new IOException("MailChimp refused the subscription of " + emailAddress + ": "
						+ EntityUtils.toString(response.getEntity()));
			}
		}
	}
}

/*
 * Stand-in for the TFS SDK (com.microsoft.tfs), which no package registry serves: its version-control and
 * identity calls answer from a TFS server through the server's REST API (java.net.http, JSON with gson), at
 * the collection URL a connection is given.
 */
package com.microsoft.tfs.core.clients.webservices;

import java.util.HashMap;
import java.util.Map;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.microsoft.tfs.core.TFSTeamProjectCollection;

/**
 * The identity service of a collection, answering from its REST resource _apis/identities. Identifiers are looked up
 * as group descriptors, display names with the display name search.
 */
public class IdentityManagementService implements IIdentityManagementService2 {

	/** The type of the descriptors of TFS groups. */
	private static final String GROUP_IDENTITY_TYPE = "Microsoft.TeamFoundation.Identity";

	/** The connection. */
	private final TFSTeamProjectCollection connection;

	/** Constructor. */
	public IdentityManagementService(TFSTeamProjectCollection connection) {
		this.connection = connection;
	}

	/** {@inheritDoc} */
	@Override
	public TeamFoundationIdentity readIdentity(IdentitySearchFactor factor, String value, MembershipQuery membership,
			ReadIdentityOptions options) {
		JsonObject answer;
		if (factor == IdentitySearchFactor.IDENTIFIER) {
			answer = connection.getJson("_apis/identities", "descriptors", GROUP_IDENTITY_TYPE + ";" + value,
					"queryMembership", toQueryMembership(membership));
		} else {
			answer = connection.getJson("_apis/identities", "searchFilter", "DisplayName", "filterValue", value,
					"queryMembership", toQueryMembership(membership));
		}
		if (answer == null || answer.getAsJsonArray("value").size() == 0
				|| answer.getAsJsonArray("value").get(0).isJsonNull()) {
			return null;
		}
		return toIdentity(answer.getAsJsonArray("value").get(0).getAsJsonObject());
	}

	/** {@inheritDoc} */
	@Override
	public TeamFoundationIdentity[] readIdentities(IdentityDescriptor[] descriptors, MembershipQuery membership,
			ReadIdentityOptions options, String[] propertyNames, IdentityPropertyScope scope) {
		TeamFoundationIdentity[] result = new TeamFoundationIdentity[descriptors.length];
		if (descriptors.length == 0) {
			return result;
		}
		StringBuilder descriptorList = new StringBuilder();
		for (IdentityDescriptor descriptor : descriptors) {
			if (descriptorList.length() > 0) {
				descriptorList.append(',');
			}
			descriptorList.append(descriptor.getIdentityType()).append(';').append(descriptor.getIdentifier());
		}
		JsonObject answer = connection.getJson("_apis/identities", "descriptors", descriptorList.toString(),
				"queryMembership", toQueryMembership(membership));
		if (answer == null) {
			return result;
		}
		JsonArray identities = answer.getAsJsonArray("value");
		for (int i = 0; i < result.length && i < identities.size(); i++) {
			if (!identities.get(i).isJsonNull()) {
				result[i] = toIdentity(identities.get(i).getAsJsonObject());
			}
		}
		return result;
	}

	/** Returns the query membership parameter of a membership query. */
	private static String toQueryMembership(MembershipQuery membership) {
		if (membership == MembershipQuery.EXPANDED) {
			return "Expanded";
		}
		return "None";
	}

	/** Creates an identity from its JSON form. */
	private static TeamFoundationIdentity toIdentity(JsonObject identity) {
		Map<String, Object> properties = new HashMap<>();
		if (identity.has("properties")) {
			for (Map.Entry<String, JsonElement> property : identity.getAsJsonObject("properties").entrySet()) {
				JsonElement value = property.getValue();
				if (value.isJsonObject() && value.getAsJsonObject().has("$value")) {
					value = value.getAsJsonObject().get("$value");
				}
				if (value.isJsonPrimitive()) {
					properties.put(property.getKey(), value.getAsString());
				}
			}
		}
		String displayName = getString(identity, "customDisplayName");
		if (displayName == null) {
			displayName = getString(identity, "providerDisplayName");
		}
		String uniqueName = (String) properties.get("Account");
		if (properties.get("Domain") != null && uniqueName != null) {
			uniqueName = properties.get("Domain") + "\\" + uniqueName;
		}
		IdentityDescriptor[] members = new IdentityDescriptor[0];
		if (identity.has("members")) {
			JsonArray memberDescriptors = identity.getAsJsonArray("members");
			members = new IdentityDescriptor[memberDescriptors.size()];
			for (int i = 0; i < members.length; i++) {
				members[i] = toDescriptor(memberDescriptors.get(i).getAsString());
			}
		}
		return new TeamFoundationIdentity(toDescriptor(getString(identity, "descriptor")), displayName,
				identity.has("isContainer") && identity.get("isContainer").getAsBoolean(), members, uniqueName,
				properties);
	}

	/** Returns a string member; null if it is missing or null. */
	private static String getString(JsonObject object, String name) {
		if (!object.has(name) || object.get(name).isJsonNull()) {
			return null;
		}
		return object.get(name).getAsString();
	}

	/** Parses a descriptor of the form type;identifier. */
	private static IdentityDescriptor toDescriptor(String descriptor) {
		int separator = descriptor.indexOf(';');
		return new IdentityDescriptor(descriptor.substring(0, separator), descriptor.substring(separator + 1));
	}
}

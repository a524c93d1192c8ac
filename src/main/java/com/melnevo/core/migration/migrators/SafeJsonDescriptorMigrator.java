package com.melnevo.core.migration.migrators;

import java.util.function.Function;

import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.melnevo.core.migration.MigrationException;

/**
 * Applies a migration to a parsed descriptor JSON. Errors of parsing and of the migration (e.g. a
 * descriptor without the expected elements) are reported as {@link MigrationException}.
 */
public class SafeJsonDescriptorMigrator {

	/** The migration of the parsed JSON. */
	private final Function<JsonObject, JsonObject> migration;

	/** Constructor. */
	public SafeJsonDescriptorMigrator(Function<JsonObject, JsonObject> migration) {
		this.migration = migration;
	}

	/** Returns the migrated descriptor JSON. */
	public String migrate(String descriptorJSON) throws MigrationException {
		try {
			return migration.apply(JsonParser.parseString(descriptorJSON).getAsJsonObject()).toString();
		} catch (JsonParseException | IllegalStateException | NullPointerException | ClassCastException
				| UnsupportedOperationException e) {
			throw new MigrationException("Could not migrate dashboard descriptor: " + e.getMessage(), e);
		}
	}
}

/*
 * Dashboard descriptor migration that rewrites widget time parameters into a unified type and
 * value shape. migrateDescriptorJSON wraps the JSON transform in SafeJsonDescriptorMigrator. The
 * transform visits each non-null widget, picks the keys named "Trend", "Baseline", "End date" or
 * "Findings since", and replaces each such parameter with one built by migrateParameter. Old type
 * names map to new ones through TIME_PARAMETER_TYPE_CHANGE, and migrateValue reshapes the value to
 * suit the new type.
 */
package com.melnevo.core.migration.migrators;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.melnevo.core.migration.MigrationException;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.index.migration.EStorageSystemVersion;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Time parameters are changed to have a new, unified format.
 */
public class MigrateVersion40Dashboards extends DashboardMigratorBase {

	private static final String PARAMETER_VALUE_KEY = "value";

	private static final String PARAMETER_TYPE_KEY = "type";

	private static final String SYSTEM_VERSION_TYPE = "SYSTEM_VERSION";

	private static final String REVISION_TYPE = "REVISION";

	private static final String BASELINE_TYPE = "BASELINE";

	private static final String TIMESPAN_TYPE = "TIMESPAN";

	private static final String TIMESTAMP_TYPE = "TIMESTAMP";

	/**
	 * Maps each old lower-case parameter type to its new type. Both "pdb-version" and "version"
	 * map to SYSTEM_VERSION.
	 */
	private static final Map<String, String> TIME_PARAMETER_TYPE_CHANGE = new HashMap<>();

	private static final Set<String> TIME_PARAMETER_NAMES = CollectionUtils
			.asHashSet("Trend", "Baseline", "End date", "Findings since");

	static {
		TIME_PARAMETER_TYPE_CHANGE.put("date", TIMESTAMP_TYPE);
		TIME_PARAMETER_TYPE_CHANGE.put("timespan", TIMESPAN_TYPE);
		TIME_PARAMETER_TYPE_CHANGE.put("baseline", BASELINE_TYPE);
		TIME_PARAMETER_TYPE_CHANGE.put("revision", REVISION_TYPE);
		TIME_PARAMETER_TYPE_CHANGE.put("pdb-version", SYSTEM_VERSION_TYPE);
		TIME_PARAMETER_TYPE_CHANGE.put("version", SYSTEM_VERSION_TYPE);
	}

	/** Constructor. */
	public MigrateVersion40Dashboards() {
		super(true);
	}

	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V40;
	}

	@Override
	public String migrateDescriptorJSON(String descriptorJSON) throws MigrationException {
		return new SafeJsonDescriptorMigrator(MigrateVersion40Dashboards::updateTimeParameterValueFormat)
				.migrate(descriptorJSON);
	}

	/**
	 * Updates the format and type of time parameters.
	 *
	 * @param descriptorJSON the JSON Object of the given dashboard.
	 */
	public static JsonObject updateTimeParameterValueFormat(JsonObject descriptorJSON) {
		// The descriptor must contain a "widgets" array. The object is changed in place and the
		// same instance is returned.
		JsonArray widgets = descriptorJSON.get("widgets").getAsJsonArray();
		for (JsonElement widgetElement : widgets) {
			if (widgetElement.isJsonNull()) {
				continue;
			}
			JsonObject widget = widgetElement.getAsJsonObject();
			Set<String> timeParameters = getTimeParameterKeys(widget);
			for (String parameterKey : timeParameters) {
				// add replaces the existing entry under the same key with the migrated parameter
				// object.
				widget.add(parameterKey, migrateParameter(widget.get(parameterKey).getAsJsonObject()));
			}
		}

		return descriptorJSON;
	}

	/**
	 * @return a set of all keys in the given {@link JsonObject}, which key corresponds to a time parameter.
	 */
	public static Set<String> getTimeParameterKeys(JsonObject widget) {
		return TIME_PARAMETER_NAMES.stream().filter(parameterName -> widget.has(parameterName))
				.collect(Collectors.toSet());
	}

	private static JsonObject migrateParameter(JsonObject parameter) {
		// The new type is looked up once and used for both the new "type" entry and the value
		// conversion.
		String migratedType = TIME_PARAMETER_TYPE_CHANGE.get(parameter.get(PARAMETER_TYPE_KEY).getAsString());
		JsonObject newParameter = new JsonObject();
		// Entries are copied in their old order. The "type" entry gets the new name, and any other
		// key produces a "value" entry converted from the old "value", so the result holds at most
		// these two keys.
		for (Map.Entry<String, JsonElement> entry : parameter.entrySet()) {
			String key = entry.getKey();
			if (key.equals(PARAMETER_TYPE_KEY)) {
				newParameter.addProperty(PARAMETER_TYPE_KEY, migratedType);
			} else {
				newParameter.add(PARAMETER_VALUE_KEY, migrateValue(migratedType, parameter.get(PARAMETER_VALUE_KEY)));
			}
		}
		return newParameter;
	}

	private static JsonElement migrateValue(String migratedType, JsonElement oldValue) {
		// Examples: a TIMESTAMP value 1000 becomes {"timestamp":1000}. A TIMESPAN value "7"
		// becomes {"days":7}, "" becomes {"days":0}, and a numeric 7 is wrapped as is. BASELINE
		// and SYSTEM_VERSION objects lose their "timestamp" entry, and REVISION values pass
		// through unchanged.
		switch (migratedType) {
		case TIMESTAMP_TYPE:
			return wrapPrimitive("timestamp", oldValue.getAsJsonPrimitive());
		case TIMESPAN_TYPE:
			JsonPrimitive jsonPrimitive = oldValue.getAsJsonPrimitive();
			if (jsonPrimitive.isString()) {
				String stringValue = jsonPrimitive.getAsString();
				int intValue = 0;
				if (!StringUtils.isEmpty(stringValue)) {
					// Integer.parseInt throws NumberFormatException for text that is not a decimal
					// integer.
					intValue = Integer.parseInt(stringValue);
				}
				jsonPrimitive = new JsonPrimitive(intValue);
			}
			return wrapPrimitive("days", jsonPrimitive);
		case BASELINE_TYPE:
		case SYSTEM_VERSION_TYPE:
			return removeProperty("timestamp", oldValue.getAsJsonObject());
		case REVISION_TYPE:
			return oldValue;
		default:
			return null;
		}
	}

	/* Removes the given property name from the given value object */
	private static JsonObject removeProperty(String propertyName, JsonObject oldValueObject) {
		// Builds a new object instead of editing the old one, copying every other entry in its
		// original order.
		JsonObject newObject = new JsonObject();
		for (Map.Entry<String, JsonElement> entry : oldValueObject.entrySet()) {
			String key = entry.getKey();
			if (!key.equals(propertyName)) {
				newObject.add(key, entry.getValue());
			}
		}
		return newObject;
	}

	private static JsonObject wrapPrimitive(String propertyName, JsonPrimitive value) {
		JsonObject timestampWrapper = new JsonObject();
		timestampWrapper.add(propertyName, value);
		return timestampWrapper;
	}

}

package com.melnevo.core.migration.migrators;

import java.io.IOException;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringEscapeUtils;
import org.solmerio.lib.commons.serialization.SerializedEntityPool;
import org.solmerio.lib.commons.serialization.utils.SerializedEntityUtils;
import org.solmerio.lib.commons.serialization.classes.SerializedClass;
import org.solmerio.lib.commons.serialization.objects.SerializedObject;

import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.melnevo.core.migration.MigrationException;
import com.melnevo.core.migration.store.SerializedValueMigratorBase;

/**
 * Base class of the migrators of the stores of dashboards and dashboard templates. Each migrator rewrites
 * the descriptor JSON of every stored descriptor with {@link #migrateDescriptorJSON(String)}. The same
 * rewriting is used by the file versions of exported dashboards, where the JSON is the content of the
 * <code>descriptorJSON</code> element of the XML.
 */
public abstract class DashboardMigratorBase extends SerializedValueMigratorBase {

	/** The classes whose instances hold a descriptor JSON. */
	private static final String[] DESCRIPTOR_CLASS_NAMES = { "com.melnevo.index.dashboard.DashboardDescriptor",
			"com.melnevo.index.dashboard.templates.DashboardTemplateDescriptor" };

	/** Name of the field and XML element that hold the descriptor JSON. */
	private static final String DESCRIPTOR_JSON_FIELD = "descriptorJSON";

	/** Pattern of the descriptor JSON element in the XML of a descriptor. */
	private static final Pattern DESCRIPTOR_JSON_ELEMENT_PATTERN = Pattern
			.compile("(<" + DESCRIPTOR_JSON_FIELD + ">)(.*?)(</" + DESCRIPTOR_JSON_FIELD + ">)", Pattern.DOTALL);

	/** Pattern of the key that starts a widget in the descriptor JSON. */
	private static final Pattern WIDGET_ID_PATTERN = Pattern.compile("\"widget-id\"\\s*:");

	/** Constructor. */
	protected DashboardMigratorBase(boolean compressed) {
		super(compressed);
	}

	/** {@inheritDoc} */
	@Override
	protected void migrate(SerializedEntityPool pool) throws IOException, MigrationException {
		for (String className : DESCRIPTOR_CLASS_NAMES) {
			SerializedClass descriptorClass = pool.findClass(className);
			if (descriptorClass == null) {
				continue;
			}
			for (SerializedObject descriptor : SerializedEntityUtils.findInstancesOf(descriptorClass, pool)) {
				String json = SerializedEntityUtils.getStringFieldValue(pool, descriptor, DESCRIPTOR_JSON_FIELD);
				if (json != null) {
					SerializedEntityUtils.setStringFieldValue(pool, descriptor, DESCRIPTOR_JSON_FIELD,
							migrateDescriptorJSON(json));
				}
			}
		}
	}

	/**
	 * Returns the migrated descriptor JSON. Migrators override this or, in the older form, {@link #replaceXML}.
	 */
	public String migrateDescriptorJSON(String descriptorJSON) throws MigrationException {
		return replaceXML(descriptorJSON);
	}

	/**
	 * Returns the migrated descriptor JSON, which older releases stored as XML. Called by
	 * {@link #migrateDescriptorJSON(String)} for the migrators that override this one; the others keep the
	 * descriptor.
	 */
	public String replaceXML(String descriptorJSON) {
		return descriptorJSON;
	}

	/**
	 * Splits the descriptor JSON at each <code>"widget-id":</code> key and lets the corrector rewrite the
	 * text after each key up to the next one (it starts with the quoted widget id). Returns the joined text.
	 */
	public static String splitByWidgetAndCorrectIfNeeded(String descriptorJSON,
			Function<String, String> widgetCorrector) {
		Matcher matcher = WIDGET_ID_PATTERN.matcher(descriptorJSON);
		StringBuilder result = new StringBuilder();
		int widgetStart = -1;
		while (matcher.find()) {
			if (widgetStart < 0) {
				result.append(descriptorJSON, 0, matcher.end());
			} else {
				result.append(widgetCorrector.apply(descriptorJSON.substring(widgetStart, matcher.start())));
				result.append(matcher.group());
			}
			widgetStart = matcher.end();
		}
		if (widgetStart < 0) {
			return descriptorJSON;
		}
		result.append(widgetCorrector.apply(descriptorJSON.substring(widgetStart)));
		return result.toString();
	}

	/**
	 * Rewrites the descriptor JSON in the <code>descriptorJSON</code> element of the XML of a descriptor with
	 * the given function.
	 */
	public static String migrateDescriptorJSONContent(String xml, Function<String, String> jsonMigration)
			throws MigrationException {
		Matcher matcher = DESCRIPTOR_JSON_ELEMENT_PATTERN.matcher(xml);
		if (!matcher.find()) {
			throw new MigrationException("The dashboard XML has no " + DESCRIPTOR_JSON_FIELD + " element.");
		}
		String json = jsonMigration.apply(StringEscapeUtils.unescapeXml(matcher.group(2)));
		return xml.substring(0, matcher.start(2)) + StringEscapeUtils.escapeXml10(json) + xml.substring(matcher.end(2));
	}

	/**
	 * Rewrites the descriptor JSON in the XML of a descriptor (see
	 * {@link #migrateDescriptorJSONContent(String, Function)}) with a function on the parsed JSON object.
	 */
	public static String migrateJsonInDescriptorXml(String xml, Function<JsonObject, JsonObject> jsonMigration)
			throws MigrationException {
		try {
			return migrateDescriptorJSONContent(xml,
					json -> jsonMigration.apply(JsonParser.parseString(json).getAsJsonObject()).toString());
		} catch (JsonParseException | IllegalStateException e) {
			throw new MigrationException("The descriptor JSON of the dashboard is invalid: " + e.getMessage(), e);
		}
	}
}

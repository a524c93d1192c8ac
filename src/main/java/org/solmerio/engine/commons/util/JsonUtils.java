package org.solmerio.engine.commons.util;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Optional;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.lib.commons.string.StringUtils;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonSerializer;

/** Serialization of objects to and from JSON (with Gson). */
public class JsonUtils {

	/** The Gson instance; transient and static fields are not serialized. */
	private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

	/** Gson instance for pretty printing. */
	private static final Gson PRETTY_GSON = new GsonBuilder().disableHtmlEscaping().setPrettyPrinting().create();

	/** Gson instance that writes {@link Optional}s as their value (or null). */
	private static final Gson JAVA8_GSON = new GsonBuilder().disableHtmlEscaping()
			.registerTypeHierarchyAdapter(Optional.class, (JsonSerializer<Optional<?>>) (optional, type,
					context) -> optional.map(context::serialize).orElse(JsonNull.INSTANCE))
			.create();

	/** Gson instance for JSON written by .NET tools, whose field names start upper case. */
	public static final Gson DOT_NET_GSON_PARSER = new GsonBuilder()
			.setFieldNamingPolicy(FieldNamingPolicy.UPPER_CAMEL_CASE).create();

	/** Returns the JSON of the object. */
	public static String serializeToJSON(Object object) {
		return GSON.toJson(object);
	}

	/** Returns the JSON of an object with {@link Optional} fields, as UTF-8 bytes. */
	public static byte[] serializeJava8ObjectToJSON(Object object) {
		return StringUtils.stringToBytes(JAVA8_GSON.toJson(object));
	}

	/**
	 * Returns the object of the class read from the JSON (<code>null</code> for
	 * empty JSON).
	 * 
	 * @throws SolmeRioException
	 *             if the JSON is invalid or does not fit the class.
	 */
	public static <T> T deserializeFromJson(String json, Class<T> type) throws SolmeRioException {
		try {
			return GSON.fromJson(json, type);
		} catch (JsonParseException e) {
			throw new SolmeRioException("Invalid JSON for " + type.getSimpleName() + ": " + e.getMessage(), e);
		}
	}

	/** Same as {@link #deserializeFromJson(String, Class)}. */
	public static <T> T deserializeFromJSON(String json, Class<T> type) throws SolmeRioException {
		return deserializeFromJson(json, type);
	}

	/**
	 * Like {@link #deserializeFromJson(String, Class)}, but also fails if there
	 * is no object (empty JSON or <code>null</code>).
	 */
	public static <T> T deserializeFromJsonWithNullCheck(String json, Class<T> type) throws SolmeRioException {
		T result = deserializeFromJson(json, type);
		if (result == null) {
			throw new SolmeRioException("Expected a " + type.getSimpleName() + " in JSON, but found none");
		}
		return result;
	}

	/** Returns whether the text is valid JSON. */
	public static boolean isValidJson(String json) {
		try {
			JsonParser.parseString(json);
			return true;
		} catch (JsonParseException e) {
			return false;
		}
	}

	/**
	 * Returns the JSON indented for reading.
	 * 
	 * @throws SolmeRioException
	 *             if the JSON is invalid.
	 */
	public static String prettyPrintJSON(String json) throws SolmeRioException {
		try {
			JsonElement element = JsonParser.parseString(json);
			return PRETTY_GSON.toJson(element);
		} catch (JsonParseException e) {
			throw new SolmeRioException("Invalid JSON: " + e.getMessage(), e);
		}
	}

	/** Returns whether the field is left out of the JSON (static or transient). */
	public static boolean isNotSerialized(Field field) {
		int modifiers = field.getModifiers();
		return Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers);
	}
}

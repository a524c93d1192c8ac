package org.solmerio.engine.commons.util;

import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Optional;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.lib.commons.string.StringUtils;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonSerializer;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

/** Serialization of objects to and from JSON (with Gson). */
public class JsonUtils {

	/**
	 * The Gson instance; transient and static fields are not serialized. Objects read get the field
	 * defaults of their classes ({@link FieldDefaultsAdapterFactory}).
	 */
	private static final Gson GSON = new GsonBuilder().disableHtmlEscaping()
			.registerTypeAdapterFactory(new FieldDefaultsAdapterFactory()).create();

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

	/**
	 * Gives the objects that Gson reads of a class without a no-argument constructor (which Gson
	 * creates without running a constructor) the values that their class sets in the fields that the
	 * JSON leaves out: those of an object made by a constructor with empty arguments (<code>""</code>,
	 * <code>null</code>, zero), but for the values that the constructor took from these arguments.
	 */
	private static class FieldDefaultsAdapterFactory implements TypeAdapterFactory {

		/** {@inheritDoc} */
		@Override
		public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
			Class<?> rawType = type.getRawType();
			if (rawType.isInterface() || rawType.isArray() || rawType.isEnum() || rawType.isPrimitive()
					|| rawType.isRecord() || Modifier.isAbstract(rawType.getModifiers())
					|| rawType.getName().startsWith("java")
					|| Arrays.stream(rawType.getDeclaredConstructors()).anyMatch(c -> c.getParameterCount() == 0)) {
				return null;
			}
			TypeAdapter<T> delegate = gson.getDelegateAdapter(this, type);
			TypeAdapter<JsonElement> elementAdapter = gson.getAdapter(JsonElement.class);
			return new TypeAdapter<T>() {

				/** {@inheritDoc} */
				@Override
				public void write(JsonWriter out, T value) throws IOException {
					delegate.write(out, value);
				}

				/** {@inheritDoc} */
				@Override
				public T read(JsonReader in) throws IOException {
					JsonElement json = elementAdapter.read(in);
					T object = delegate.fromJsonTree(json);
					if (object != null && json.isJsonObject()) {
						setDefaults(object, json.getAsJsonObject());
					}
					return object;
				}
			};
		}

		/** Sets the defaults of the object's class in the fields that the JSON leaves out. */
		private static void setDefaults(Object object, JsonObject json) {
			for (Constructor<?> constructor : object.getClass().getDeclaredConstructors()) {
				Object[] arguments = Arrays.stream(constructor.getParameterTypes()).map(type -> type == String.class
						? new String() : type.isPrimitive() ? Array.get(Array.newInstance(type, 1), 0) : null).toArray();
				try {
					constructor.setAccessible(true);
					Object defaults = constructor.newInstance(arguments);
					for (Class<?> type = object.getClass(); type != Object.class; type = type.getSuperclass()) {
						for (Field field : type.getDeclaredFields()) {
							SerializedName name = field.getAnnotation(SerializedName.class);
							if (Modifier.isStatic(field.getModifiers())
									|| json.has(name == null ? field.getName() : name.value())) {
								continue;
							}
							field.setAccessible(true);
							Object value = field.get(defaults);
							if (Arrays.stream(arguments).noneMatch(argument -> argument == value)) {
								field.set(object, value);
							}
						}
					}
					return;
				} catch (ReflectiveOperationException | RuntimeException | AssertionError e) {
					// try the next constructor
				}
			}
		}
	}
}

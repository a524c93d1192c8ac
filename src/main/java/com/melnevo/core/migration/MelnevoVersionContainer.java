package com.melnevo.core.migration;

import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringEscapeUtils;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.shared.EMimeType;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.XStreamException;

/**
 * Writes objects (dashboards, analysis profiles, project configurations, threshold configurations) as XML
 * together with the version of their file format, and reads them back, migrating XML of older versions
 * through the {@link IXmlFileVersion}s of the version enum.
 */
public class MelnevoVersionContainer {

	/** Pattern of the container around the XML of the object. Group 1 is the version, group 2 the content. */
	private static final Pattern CONTAINER_PATTERN = Pattern.compile(
			"\\s*<melnevo-version-container version=\"([^\"]+)\">\\s*(.*?)\\s*</melnevo-version-container>\\s*",
			Pattern.DOTALL);

	/** Returns the XML of the object in a container that names the given version. */
	public static String toXml(Object object, Enum<?> version) {
		return "<melnevo-version-container version=\"" + version.name() + "\">\n" + createXStream().toXML(object)
				+ "\n</melnevo-version-container>";
	}

	/**
	 * Returns the XML of the object (see {@link #toXml(Object, Enum)}) as an XML result. The JSON strings in
	 * the given fields are pretty-printed, so that they stay readable in the file.
	 */
	public static HttpResult toHttpResult(Object object, Enum<?> version, String... jsonFields) {
		String xml = toXml(object, version);
		for (String field : jsonFields) {
			xml = prettyPrintJsonField(xml, field);
		}
		return new HttpResult(EMimeType.XML, xml);
	}

	/** Pretty-prints the JSON content of all elements of the given name. */
	private static String prettyPrintJsonField(String xml, String field) {
		Matcher matcher = Pattern.compile("(<" + field + ">)(.*?)(</" + field + ">)", Pattern.DOTALL).matcher(xml);
		StringBuilder result = new StringBuilder();
		while (matcher.find()) {
			String json = StringEscapeUtils.unescapeXml(matcher.group(2));
			try {
				json = new GsonBuilder().setPrettyPrinting().create().toJson(JsonParser.parseString(json));
			} catch (JsonParseException e) {
				// not JSON: the content is kept as it is
			}
			matcher.appendReplacement(result, Matcher.quoteReplacement(
					matcher.group(1) + StringEscapeUtils.escapeXml10(json) + matcher.group(3)));
		}
		matcher.appendTail(result);
		return result.toString();
	}

	/** Reads an object from UTF-8 encoded XML. See {@link #fromXml(String, Class, Enum, String)}. */
	public static <T> T fromXml(byte[] data, Class<T> type, Enum<?> currentVersion, String description)
			throws InternalServiceException {
		return fromXml(new String(data, StandardCharsets.UTF_8), type, currentVersion, description);
	}

	/**
	 * Reads an object from XML written by {@link #toXml(Object, Enum)} with the current or an older version of
	 * the given version enum. XML of older versions is migrated by each later version in turn.
	 * 
	 * @param description
	 *            what the object is, for error messages, e.g. "dashboard descriptor".
	 */
	public static <T> T fromXml(String xml, Class<T> type, Enum<?> currentVersion, String description)
			throws InternalServiceException {
		Matcher matcher = CONTAINER_PATTERN.matcher(xml);
		if (!matcher.matches()) {
			throw new InternalServiceException("The " + description + " is not a versioned XML file.");
		}
		Enum<?>[] versions = currentVersion.getDeclaringClass().getEnumConstants();
		int storedVersion = -1;
		for (Enum<?> version : versions) {
			if (version.name().equals(matcher.group(1))) {
				storedVersion = version.ordinal();
			}
		}
		if (storedVersion < 0 || storedVersion > currentVersion.ordinal()) {
			throw new InternalServiceException(
					"The " + description + " has the unknown version " + matcher.group(1) + ".");
		}
		String content = matcher.group(2);
		try {
			for (int i = storedVersion + 1; i <= currentVersion.ordinal(); i++) {
				content = ((IXmlFileVersion<?>) versions[i]).migrate(content);
			}
			return type.cast(createXStream().fromXML(content));
		} catch (MigrationException | XStreamException | ClassCastException e) {
			throw new InternalServiceException("Could not read the " + description + ": " + e.getMessage(), e);
		}
	}

	/** Creates the XStream that reads and writes the objects of this product. */
	private static XStream createXStream() {
		XStream xStream = new XStream();
		xStream.allowTypesByWildcard(new String[] { "com.melnevo.**", "org.solmerio.**", "eu.galriro.**" });
		return xStream;
	}
}

package org.solmerio.engine.service.shared;

import java.io.IOException;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.XStreamException;

/**
 * Serializes objects to and from XML with XStream: the format the Java
 * service clients exchange with the server, and the one of XML reports whose
 * classes carry XStream annotations.
 */
public class XmlSerializationUtils {

	/** Creates an XStream that may read the project's own types and XStream's default standard types. */
	private static XStream createXStream() {
		XStream xstream = new XStream();
		xstream.allowTypesByWildcard(new String[] { "org.solmerio.**", "com.melnevo.**", "eu.galriro.**" });
		xstream.ignoreUnknownElements();
		return xstream;
	}

	/** Serializes the given object to XML. */
	public static String serializeToXML(Object object) {
		return createXStream().toXML(object);
	}

	/**
	 * Deserializes an object of the given class (whose XStream annotations are
	 * applied) from XML.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T deserializeFromXML(String xml, Class<T> expectedClass) throws IOException {
		XStream xstream = createXStream();
		xstream.processAnnotations(expectedClass);
		try {
			return (T) xstream.fromXML(xml);
		} catch (XStreamException | ClassCastException e) {
			throw new IOException("Could not deserialize " + expectedClass.getSimpleName() + " from XML: "
					+ e.getMessage(), e);
		}
	}
}

package org.solmerio.engine.commons.node;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.solmerio.engine.commons.findings.FindingReport;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.resource.IResource;

/** Typed access to the values of nodes and resources. */
public class NodeUtils {

	/** Key of the finding report at the root of a tree. */
	public static final String FINDING_REPORT_KEY = "findings report";

	/**
	 * Returns the root of the tree of the resource: the resource itself, as
	 * resources do not know their parents. An analysis hands its root on.
	 */
	public static IResource getRootNode(IResource resource) {
		return resource;
	}

	/** Returns the finding report of the root, created if needed. */
	public static FindingReport getFindingReport(IResource root) {
		synchronized (root) {
			Object report = root.getValue(FINDING_REPORT_KEY);
			if (!(report instanceof FindingReport)) {
				report = new FindingReport();
				root.setValue(FINDING_REPORT_KEY, report);
			}
			return (FindingReport) report;
		}
	}

	/**
	 * Returns the display list of the root: the keys of the values that are
	 * shown (and handed on), stored under {@link DisplayList#KEY}; created
	 * empty if needed.
	 */
	public static DisplayList getDisplayList(IResource root) {
		synchronized (root) {
			Object list = root.getValue(DisplayList.KEY);
			if (!(list instanceof DisplayList)) {
				list = new DisplayList();
				root.setValue(DisplayList.KEY, list);
			}
			return (DisplayList) list;
		}
	}

	/**
	 * Returns the value of the key, <code>null</code> if there is none.
	 * 
	 * @throws ClassCastException
	 *             if the value is not of the type.
	 */
	public static <T> T getValue(IResource resource, String key, Class<T> type) {
		return cast(resource.getValue(key), key, type);
	}

	/**
	 * Returns the value of the key, the default value if there is none.
	 * 
	 * @throws ClassCastException
	 *             if the value is not of the type.
	 */
	public static <T> T getValue(IResource resource, String key, Class<T> type, T defaultValue) {
		T value = getValue(resource, key, type);
		if (value == null) {
			return defaultValue;
		}
		return value;
	}

	/** Returns the value cast to the type. */
	private static <T> T cast(Object value, String key, Class<T> type) {
		if (value == null) {
			return null;
		}
		if (!type.isInstance(value)) {
			throw new ClassCastException("Value of key '" + key + "' is a " + value.getClass().getName() + ", not a "
					+ type.getName());
		}
		return type.cast(value);
	}

	/**
	 * Returns the elements of the collection value of the key (an empty list if
	 * there is none).
	 * 
	 * @throws ClassCastException
	 *             if the value is no collection of elements of the type.
	 */
	public static <T> List<T> getTypedList(IResource resource, String key, Class<T> elementType) {
		return new ArrayList<>(getTypedCollection(resource, key, elementType));
	}

	/** Like {@link #getTypedList(IResource, String, Class)}. */
	public static <T> Collection<T> getTypedCollection(IResource resource, String key, Class<T> elementType) {
		Collection<?> values = getValue(resource, key, Collection.class, new ArrayList<>());
		List<T> result = new ArrayList<>(values.size());
		for (Object value : values) {
			result.add(cast(value, key, elementType));
		}
		return result;
	}

	/** Returns the value of the key as string, <code>null</code> if there is none. */
	public static String getStringValue(ISolmeRioNode node, String key) {
		return getStringValue(node, key, null);
	}

	/** Returns the value of the key as string, the default value if there is none. */
	public static String getStringValue(ISolmeRioNode node, String key, String defaultValue) {
		Object value = node.getValue(key);
		if (value == null) {
			return defaultValue;
		}
		return value.toString();
	}

	/**
	 * Returns the value of the key as number.
	 * 
	 * @throws SolmeRioException
	 *             if the value is no number.
	 */
	public static double getDoubleValue(ISolmeRioNode node, String key) throws SolmeRioException {
		Object value = node.getValue(key);
		if (value instanceof Number) {
			return ((Number) value).doubleValue();
		}
		try {
			return Double.parseDouble(String.valueOf(value));
		} catch (NumberFormatException e) {
			throw new SolmeRioException("Value of key '" + key + "' is no number: " + value, e);
		}
	}
}

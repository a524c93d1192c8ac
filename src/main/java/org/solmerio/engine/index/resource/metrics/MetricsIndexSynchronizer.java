package org.solmerio.engine.index.resource.metrics;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.commons.SolmeRioProcessorBase;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.shared.EMetricValueType;
import org.solmerio.engine.sourcecode.resource.ITokenElement;
import org.solmerio.engine.sourcecode.resource.ITokenResource;
import org.solmerio.engine.sourcecode.resource.TokenElementUtils;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Stores metric values that analyses attached to the elements of a scope in the
 * {@link MetricsIndex}: each added metric is read from the elements under its
 * key and written to the partition of the same name; the values of deleted
 * elements are removed.
 */
public class MetricsIndexSynchronizer extends SolmeRioProcessorBase {

	/** The metrics index to write. */
	public MetricsIndex metricsIndex;

	/** The delta of the content (the deleted elements are removed from the index). */
	public KeyDelta changes;

	/** The scope whose elements hold the values. */
	private ITokenResource root;

	/** The keys under which the elements hold the values of the metrics, which are also their partitions. */
	private final List<String> partitions = new ArrayList<>();

	/** The names of the metrics. */
	private final List<String> names = new ArrayList<>();

	/** The values stored for elements without a value, or null if no value is stored then. */
	private final List<Double> defaultValues = new ArrayList<>();

	/** Sets the scope whose elements hold the values. */
	public void setRoot(ITokenResource root) {
		this.root = root;
	}

	/**
	 * Adds a metric read from the elements under the given key and stored in the
	 * partition of that key; the name is the metric's readable name. For elements
	 * without value, a numeric default value is stored; any other default (e.g.
	 * "not provided") means that nothing is stored.
	 */
	public void addMetric(String key, String name, EMetricValueType valueType, String defaultValue) {
		partitions.add(key);
		names.add(name);
		defaultValues.add(parseNumericDefault(valueType, defaultValue));
	}

	/** Returns the numeric default value, or null if there is none. */
	private static Double parseNumericDefault(EMetricValueType valueType, String defaultValue) {
		if (valueType != EMetricValueType.NUMERIC || defaultValue == null) {
			return null;
		}
		try {
			return Double.valueOf(defaultValue.trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/** {@inheritDoc} */
	@Override
	public Object process() throws SolmeRioException {
		metricsIndex.removeEntries(changes.getDeletedKeysAsStrings(), partitions);
		List<ITokenElement> elements = TokenElementUtils.listTokenElements(root);
		for (int i = 0; i < partitions.size(); i++) {
			PairList<String, Serializable> values = new PairList<>();
			for (ITokenElement element : elements) {
				Object value = element.getValue(partitions.get(i));
				if (value == null) {
					value = defaultValues.get(i);
				}
				if (value instanceof Serializable) {
					values.add(element.getUniformPath(), (Serializable) value);
				} else if (value != null) {
					getLogger().warn("Metric " + names.get(i) + " of " + element.getUniformPath()
							+ " is not serializable: " + value.getClass());
				}
			}
			metricsIndex.setValues(values, partitions.get(i));
		}
		return null;
	}
}

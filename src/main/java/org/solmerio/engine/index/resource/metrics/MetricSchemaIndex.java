package org.solmerio.engine.index.resource.metrics;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.shared.EMetricProperty;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;
import org.solmerio.engine.persistence.index.AIndex;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Holds the metric schema of a project and the sources of its metrics (one per
 * schema entry, in the same order).
 */
@AIndex(name = "metric-schema")
public class MetricSchemaIndex extends SerializationBasedValueIndexBase<Serializable>
		implements IProjectIndex {

	/** Key of the schema. */
	private static final String SCHEMA_KEY = "schema";

	/** Key of the metric sources. */
	private static final String SOURCES_KEY = "sources";

	/** Constructor. */
	public MetricSchemaIndex(IStore store) {
		super(store);
	}

	/** Stores the schema. */
	public void setSchema(MetricDirectorySchema schema) throws StorageException {
		setValue(SCHEMA_KEY, schema);
	}

	/**
	 * Returns the schema; if publicOnly, the entries with the property
	 * {@link EMetricProperty#HIDDEN} are left out.
	 */
	public MetricDirectorySchema getSchema(boolean publicOnly) throws StorageException {
		MetricDirectorySchema schema = (MetricDirectorySchema) getValue(SCHEMA_KEY);
		if (schema == null) {
			schema = new MetricDirectorySchema();
		}
		if (!publicOnly) {
			return schema;
		}
		MetricDirectorySchema publicSchema = new MetricDirectorySchema();
		for (MetricDirectorySchemaEntry entry : schema.getEntries()) {
			if (!entry.getProperties().contains(EMetricProperty.HIDDEN)) {
				publicSchema.addEntry(entry);
			}
		}
		return publicSchema;
	}

	/** Returns the schema without hidden metrics. */
	public MetricDirectorySchema getPublicSchema() throws StorageException {
		return getSchema(true);
	}

	/** Stores the metric sources, one per schema entry. */
	public void setMetricSources(List<IMetricSource> sources) throws StorageException {
		setValue(SOURCES_KEY, new ArrayList<>(sources));
	}

	/** Returns the metric sources, one per schema entry. */
	@SuppressWarnings("unchecked")
	public List<IMetricSource> getMetricSources() throws StorageException {
		List<IMetricSource> sources = (List<IMetricSource>) getValue(SOURCES_KEY);
		if (sources == null) {
			return new ArrayList<>();
		}
		return sources;
	}
}

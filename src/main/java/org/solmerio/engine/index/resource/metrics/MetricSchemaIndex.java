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
 * schema entry, in the same order). The public metrics come first, so that the
 * values of the metric directory stand at the positions of the public schema.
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
	 * {@link EMetricProperty#HIDDEN} are left out, else they follow the public
	 * entries, so that a public metric has the same position in both.
	 */
	public MetricDirectorySchema getSchema(boolean publicOnly) throws StorageException {
		MetricDirectorySchema storedSchema = getStoredSchema();
		MetricDirectorySchema schema = new MetricDirectorySchema();
		for (int position : getPublicFirstPositions(storedSchema)) {
			MetricDirectorySchemaEntry entry = storedSchema.getEntry(position);
			if (!publicOnly || !entry.getProperties().contains(EMetricProperty.HIDDEN)) {
				schema.addEntry(entry);
			}
		}
		return schema;
	}

	/** Returns the schema as stored. */
	private MetricDirectorySchema getStoredSchema() throws StorageException {
		MetricDirectorySchema schema = (MetricDirectorySchema) getValue(SCHEMA_KEY);
		if (schema == null) {
			schema = new MetricDirectorySchema();
		}
		return schema;
	}

	/** Returns the positions of the public entries of the schema, followed by those of the hidden ones. */
	private static List<Integer> getPublicFirstPositions(MetricDirectorySchema schema) {
		List<Integer> publicPositions = new ArrayList<>();
		List<Integer> hiddenPositions = new ArrayList<>();
		for (int i = 0; i < schema.size(); i++) {
			if (schema.getEntry(i).getProperties().contains(EMetricProperty.HIDDEN)) {
				hiddenPositions.add(i);
			} else {
				publicPositions.add(i);
			}
		}
		publicPositions.addAll(hiddenPositions);
		return publicPositions;
	}

	/** Returns the schema without hidden metrics. */
	public MetricDirectorySchema getPublicSchema() throws StorageException {
		return getSchema(true);
	}

	/** Stores the metric sources, one per schema entry. */
	public void setMetricSources(List<IMetricSource> sources) throws StorageException {
		setValue(SOURCES_KEY, new ArrayList<>(sources));
	}

	/** Returns the metric sources, one per entry of {@link #getSchema(boolean) getSchema(false)}, in its order. */
	@SuppressWarnings("unchecked")
	public List<IMetricSource> getMetricSources() throws StorageException {
		List<IMetricSource> sources = (List<IMetricSource>) getValue(SOURCES_KEY);
		List<IMetricSource> result = new ArrayList<>();
		if (sources == null) {
			return result;
		}
		for (int position : getPublicFirstPositions(getStoredSchema())) {
			if (position < sources.size()) {
				result.add(sources.get(position));
			}
		}
		return result;
	}
}

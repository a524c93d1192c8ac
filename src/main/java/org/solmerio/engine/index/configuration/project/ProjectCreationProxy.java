package org.solmerio.engine.index.configuration.project;

import java.util.LinkedHashMap;
import java.util.Map;

import org.solmerio.engine.core.driver.specification.SpecificationLoader;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.FindingDescriptor;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.core.TriggerIndex;
import org.solmerio.engine.index.core.trigger.PrivilegedTriggerBase;
import org.solmerio.engine.index.core.trigger.TriggerCompilationException;
import org.solmerio.engine.index.core.trigger.TriggerCompiler;
import org.solmerio.engine.index.findings.FindingsSchema;
import org.solmerio.engine.index.findings.FindingsSchemaIndex;
import org.solmerio.engine.index.resource.metrics.MetricSchemaIndex;
import org.solmerio.engine.index.run.progress.EAnalysisState;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.AIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.index.schema.IndexSchema;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Collects what the configurations of a project create (indexes, triggers,
 * findings and metric schemas, post-revision triggers) and finally creates the
 * project in the storage: its schema, its triggers and its entry in the project
 * index.
 */
public class ProjectCreationProxy {

	/** Separates the block name from the suffix in trigger names. */
	private static final String TRIGGER_SUFFIX_SEPARATOR = "#";

	/** The name of the index holding the code metric schema. */
	private static final String CODE_METRIC_SCHEMA_INDEX = "metric-schema";

	/** The name of the index holding the process metric schema. */
	private static final String PROCESS_METRIC_SCHEMA_INDEX = "process-metric-schema";

	/** The id of the project. */
	private final String projectId;

	/** The full name of the project. */
	private String fullName;

	/** The alias of the project. */
	private String alias;

	/** The description of the project. */
	private String description;

	/** The classes of the indexes by index name. */
	private final Map<String, Class<?>> indexClasses = new LinkedHashMap<>();

	/** The storage options of the indexes by index name. */
	private final Map<String, EStorageOption[]> indexOptions = new LinkedHashMap<>();

	/** The triggers: names and descriptions. */
	private final PairList<String, String> triggers = new PairList<>();

	/** The privileged triggers started after each revision, by analysis state. */
	private final ListMap<EAnalysisState, Class<? extends PrivilegedTriggerBase>> postRevisionAnalysisTriggers = new ListMap<>();

	/** The findings schema. */
	private final FindingsSchema findingsSchema = new FindingsSchema();

	/** The code metric schema. */
	private final MetricSchemaProxy codeMetricSchema = new MetricSchemaProxy();

	/** The process metric schema. */
	private final MetricSchemaProxy processMetricSchema = new MetricSchemaProxy();

	/** Constructor. */
	public ProjectCreationProxy(String projectId) {
		this.projectId = projectId;
	}

	/** Sets the full name of the project. */
	public void setFullName(String fullName) {
		this.fullName = fullName;
	}

	/** Sets the alias of the project. */
	public void setAlias(String alias) {
		this.alias = alias;
	}

	/** Sets the description of the project. */
	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * Creates an index of the given class under the given name. Creating the same
	 * index twice is allowed; another class under a used name is an error.
	 */
	public void createIndex(String name, Class<?> indexClass, EStorageOption... options)
			throws ProjectConfigurationException {
		Class<?> existing = indexClasses.get(name);
		if (existing != null && existing != indexClass) {
			throw new ProjectConfigurationException("Index " + name + " is created for both "
					+ existing.getName() + " and " + indexClass.getName());
		}
		indexClasses.put(name, indexClass);
		indexOptions.put(name, options);
	}

	/** Creates an index under the name and with the options of its {@link AIndex} annotation. */
	public void createProjectIndex(Class<?> indexClass) throws ProjectConfigurationException {
		createProjectIndex(indexClass, getAnnotation(indexClass).name());
	}

	/** Creates an index under the given name with the options of its {@link AIndex} annotation. */
	public void createProjectIndex(Class<?> indexClass, String name)
			throws ProjectConfigurationException {
		createIndex(name, indexClass, getAnnotation(indexClass).options());
	}

	/** Returns the {@link AIndex} annotation of an index class. */
	private static AIndex getAnnotation(Class<?> indexClass) throws ProjectConfigurationException {
		AIndex annotation = indexClass.getAnnotation(AIndex.class);
		if (annotation == null) {
			throw new ProjectConfigurationException("Index class " + indexClass.getName()
					+ " has no @AIndex annotation");
		}
		return annotation;
	}

	/** Returns whether an index of the given class has been created. */
	public boolean isProjectIndexAlreadyCreated(Class<?> indexClass) {
		return indexClasses.containsValue(indexClass);
	}

	/** Creates a trigger named by the simple block name; returns the name. */
	public String createTrigger(TriggerBuilder builder) throws ProjectConfigurationException {
		return addTrigger(builder.getSimpleBlockName(), builder);
	}

	/**
	 * Creates a trigger named by the simple block name and the given suffix (e.g.
	 * the repository identifier); returns the name.
	 */
	public String createTrigger(TriggerBuilder builder, String suffix)
			throws ProjectConfigurationException {
		return addTrigger(builder.getSimpleBlockName() + TRIGGER_SUFFIX_SEPARATOR + suffix, builder);
	}

	/** Adds a trigger under the given name. */
	private String addTrigger(String name, TriggerBuilder builder)
			throws ProjectConfigurationException {
		if (isTriggerAlreadyCreated(name)) {
			throw new ProjectConfigurationException("Trigger " + name + " is created twice");
		}
		triggers.add(name, builder.toDescription());
		return name;
	}

	/** Returns whether a trigger of the given name has been created. */
	public boolean isTriggerAlreadyCreated(String name) {
		return triggers.extractFirstList().contains(name);
	}

	/** Adds a privileged trigger that runs after each analyzed revision in the given state. */
	public void addPostRevisionAnalysisTrigger(EAnalysisState state,
			Class<? extends PrivilegedTriggerBase> triggerClass) {
		postRevisionAnalysisTriggers.add(state, triggerClass);
	}

	/** Adds a finding type to the findings schema. */
	public void addFindingsSchemaEntry(String category, String name, FindingDescriptor descriptor) {
		findingsSchema.addFindingType(category, name, descriptor);
	}

	/** Returns the schema of the code metrics. */
	public MetricSchemaProxy getCodeMetricSchema() {
		return codeMetricSchema;
	}

	/** Returns the schema of the process metrics. */
	public MetricSchemaProxy getProcessMetricSchema() {
		return processMetricSchema;
	}

	/** Applies a configuration modifier. */
	public void applyModifier(ProjectConfigurationModifierBase modifier) {
		modifier.modify(this);
	}

	/** Builds the index schema of the project. */
	private IndexSchema buildSchema() {
		IndexSchema schema = new IndexSchema();
		for (Map.Entry<String, Class<?>> entry : indexClasses.entrySet()) {
			schema.addEntry(entry.getKey(), entry.getValue(), indexOptions.get(entry.getKey()));
		}
		return schema;
	}

	/**
	 * Checks that the triggers compile against the project's indexes and the
	 * global schema.
	 */
	public void checkConsistency(SpecificationLoader specificationLoader,
			SchemaAwareStorageSystem globalStorageSystem) throws ProjectConfigurationException {
		try {
			new TriggerCompiler(buildSchema(), specificationLoader, globalStorageSystem.getSchema())
					.compile(triggers);
		} catch (TriggerCompilationException e) {
			throw new ProjectConfigurationException("Inconsistent configuration of project "
					+ projectId + ": " + e.getMessage(), e);
		}
	}

	/**
	 * Creates (or, if assumeExisting, updates) the project in the storage: the
	 * schema of its partition, its triggers, its findings and metric schemas and its
	 * entry in the project index.
	 */
	public void createProject(IStorageSystemProvider rootStorageSystemProvider,
			boolean assumeExisting) throws StorageException, ProjectConfigurationException {
		ProjectIndex projectIndex = IndexUtils.openProjectIndex(rootStorageSystemProvider);
		if (!assumeExisting && projectIndex.getValue(projectId) != null) {
			throw new ProjectConfigurationException("Project " + projectId + " already exists");
		}

		IStorageSystem partition = rootStorageSystemProvider.openStorageSystem(projectId);
		buildSchema().save(partition);
		SchemaAwareStorageSystem projectStorageSystem = new SchemaAwareStorageSystem(partition);

		TriggerIndex triggerIndex = projectStorageSystem.openProjectIndex(TriggerIndex.class, null);
		triggerIndex.setTriggers(triggers);
		triggerIndex.setPostRevisionAnalysisTriggers(postRevisionAnalysisTriggers);

		for (Map.Entry<String, Class<?>> entry : indexClasses.entrySet()) {
			if (entry.getValue() == FindingsSchemaIndex.class) {
				projectStorageSystem.openIndex(entry.getKey(), FindingsSchemaIndex.class, null)
						.setFindingsSchema(findingsSchema);
			}
		}
		storeMetricSchema(projectStorageSystem, CODE_METRIC_SCHEMA_INDEX, codeMetricSchema);
		storeMetricSchema(projectStorageSystem, PROCESS_METRIC_SCHEMA_INDEX, processMetricSchema);

		ProjectInfo projectInfo = new ProjectInfo(projectId, alias);
		projectInfo.setName(fullName);
		projectInfo.setDescription(description);
		projectIndex.setValue(projectId, projectInfo);
	}

	/** Stores a metric schema in the index of the given name, if the project has it. */
	private void storeMetricSchema(SchemaAwareStorageSystem projectStorageSystem, String indexName,
			MetricSchemaProxy schema) throws StorageException {
		if (indexClasses.get(indexName) != MetricSchemaIndex.class) {
			return;
		}
		MetricSchemaIndex index = projectStorageSystem.openIndex(indexName, MetricSchemaIndex.class,
				null);
		index.setSchema(schema.getSchema());
		index.setMetricSources(schema.getMetricSources());
	}
}

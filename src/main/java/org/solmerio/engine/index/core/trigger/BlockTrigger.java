package org.solmerio.engine.index.core.trigger;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.solmerio.engine.commons.pattern.PatternList;
import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.ASolmeRioParameterObject;
import org.solmerio.engine.core.core.IProfilingMonitor;
import org.solmerio.engine.core.core.ISolmeRioProcessor;
import org.solmerio.engine.core.core.ISolmeRioProcessorInfo;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.core.driver.specification.SpecificationLoader;
import org.solmerio.engine.core.logging.ISolmeRioLogger;
import org.solmerio.engine.core.logging.SolmeRioLogger;
import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.core.DeltaIndex;
import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.run.InstanceConfiguration;
import org.solmerio.engine.index.run.RecordingStore;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.distribution.ILockProvider;
import org.solmerio.engine.persistence.distribution.IMessageBroker;
import org.solmerio.engine.persistence.index.schema.IndexSchema;
import org.solmerio.engine.persistence.index.schema.SchemaEntry;
import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.filesystem.CanonicalFile;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.logging.ILogger;

/**
 * A trigger that runs a block: a processor class whose public fields and methods, annotated with
 * {@link ASolmeRioFieldParameter} and {@link ASolmeRioParameter}, receive the block parameters of
 * the trigger description. Index parameters (attributes r-index, rw-index, r-global, rw-global,
 * raw-store, the store without history but with its other options such as compression; r-prev-index reads
 * the state before the scheduling commit, r-all-parent-indexes the states at its parent commits, as the commit
 * index stores them) are opened
 * by their name, which
 * the description may rename, also for the attributes of parameter methods, which are called once if
 * the description gives no occurrence; delta parameters receive the merged input deltas of the job for
 * that store. The changes made to rw-indexes become the
 * output deltas of the job, which schedule the triggers reading those deltas. Triggers with a
 * period run periodically, the others when deltas of their input stores arrive.
 */
public class BlockTrigger implements ITrigger {

	/** Attribute of parameters that take an index of the project for reading and writing. */
	private static final String RW_INDEX = "rw-index";

	/** Attribute of parameters that take a global index for reading and writing. */
	private static final String RW_GLOBAL = "rw-global";

	/** Attribute of parameters that take the input delta of a store. */
	private static final String DELTA = "delta";

	/** Attribute of parameters that take an index of the project as it was before the scheduling commit. */
	private static final String R_PREV_INDEX = "r-prev-index";

	/** Attribute of parameters that take an array of an index of the project as it was at each parent commit. */
	private static final String R_ALL_PARENT_INDEXES = "r-all-parent-indexes";

	/** The attributes of parameters that take a store, an index or a delta rather than a value. */
	private static final Set<String> STORE_ATTRIBUTES = new LinkedHashSet<>(List.of("r-index", R_PREV_INDEX,
			R_ALL_PARENT_INDEXES, RW_INDEX, "r-global", RW_GLOBAL, "raw-store", DELTA));

	/** Attribute of parameters whose value the runner provides. */
	private static final String AUTOWIRED = "autowired";

	/** Name of the (autowired) parameter that takes the name of the job's project. */
	private static final String PROJECT_NAME_PARAMETER = "projectname";

	/** Name of the parameter that takes the job's scheduling commit. */
	private static final String COMMIT_PARAMETER = "commit";

	/** The name of the trigger. */
	private final String name;

	/** The processor class run by the trigger. */
	private final Class<? extends ISolmeRioProcessor> blockClass;

	/** The concurrency. */
	private final ETriggerConcurrency concurrency;

	/** The expected cost of one job. */
	private final ETriggerCost cost;

	/** The scheduling parameters. */
	private final Map<ESchedulingParameter, String> schedulingParameters;

	/** The block parameters: parameter name with its attribute values, one entry per occurrence. */
	private final List<Pair<String, Map<String, String>>> blockParameters;

	/** The store names by the index parameter names they replace. */
	private final Map<String, String> indexRenames;

	/** The expected cost of a job and the jobs its output causes; set by the compiler. */
	private int expectedOverallCost;

	/** The index ordering the jobs of the same commit (lower runs first); set by the compiler. */
	private int executionOrderIndex = 0;

	/** The stores written by this trigger and the triggers fed by it; set by the compiler. */
	private final Set<String> transitiveWriteStores = new LinkedHashSet<>();

	/** The names of the stores this trigger reads the deltas of, collected once from the block's parameters. */
	private final Set<String> expectedDeltaStoreNames;

	/** The names of the stores this trigger writes, collected once from the block's parameters. */
	private final Set<String> writeStores;

	/** The job to run. */
	private JobDescriptor job;

	/** The provider of the storage systems. */
	private IStorageSystemProvider rootStorageSystemProvider;

	/** The logger of the job. */
	private ILogger logger;

	/** The profiling monitor. */
	private IProfilingMonitor profilingMonitor;

	/** Constructor. */
	public BlockTrigger(String name, Class<? extends ISolmeRioProcessor> blockClass, ETriggerConcurrency concurrency,
			ETriggerCost cost, Map<ESchedulingParameter, String> schedulingParameters,
			List<Pair<String, Map<String, String>>> blockParameters, Map<String, String> indexRenames) {
		this.name = name;
		this.blockClass = blockClass;
		this.cost = cost;
		this.schedulingParameters = new LinkedHashMap<>(schedulingParameters);
		this.blockParameters = new ArrayList<>(blockParameters);
		this.indexRenames = new LinkedHashMap<>(indexRenames);
		String concurrencyParameter = schedulingParameters.get(ESchedulingParameter.CONCURRENCY);
		if (concurrencyParameter != null) {
			concurrency = ETriggerConcurrency.valueOf(concurrencyParameter);
		}
		this.concurrency = concurrency;
		expectedOverallCost = cost.getCost();
		expectedDeltaStoreNames = getStoreNamesWithAttribute(DELTA);
		writeStores = getStoreNamesWithAttribute(RW_INDEX);
		writeStores.addAll(getStoreNamesWithAttribute(RW_GLOBAL));
	}

	/** Sets up the trigger for running the given job. */
	public void init(JobDescriptor job, IStorageSystemProvider rootStorageSystemProvider, ILogger logger,
			SpecificationLoader specificationLoader, IProfilingMonitor profilingMonitor, ILockProvider lockProvider,
			IMessageBroker messageBroker, InstanceConfiguration instanceConfiguration) {
		this.job = job;
		this.rootStorageSystemProvider = rootStorageSystemProvider;
		this.logger = logger;
		this.profilingMonitor = profilingMonitor;
	}

	/**
	 * Runs the block for the job given in {@link #init}: creates the processor, hands it its
	 * parameters, processes it and records the output commit and deltas on the job.
	 */
	public void execute() throws StorageException, SolmeRioException {
		CommitDescriptor schedulingCommit = job.getSchedulingCommit();
		IStorageSystem projectStorageSystem = rootStorageSystemProvider.openStorageSystem(job.getProjectName());
		IndexSchema projectSchema = IndexSchema.load(projectStorageSystem);
		IStorageSystem globalStorageSystem = rootStorageSystemProvider.openStorageSystem(IndexUtils.GLOBAL_PARTITION);
		IndexSchema globalSchema = IndexSchema.load(globalStorageSystem);
		DeltaIndex deltaIndex = IndexUtils.openGlobalIndex(rootStorageSystemProvider, DeltaIndex.class);

		ISolmeRioProcessor processor;
		try {
			processor = blockClass.getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new SolmeRioException("Could not create block " + blockClass.getName(), e);
		}
		Map<String, RecordingStore> writtenStores = new LinkedHashMap<>();
		HistoryAccessOption historyAccess = createHistoryAccessOption(schedulingCommit);
		applyParameters(processor, projectStorageSystem, projectSchema, globalStorageSystem, globalSchema,
				historyAccess, deltaIndex, writtenStores);

		ProcessorInfo processorInfo = new ProcessorInfo();
		boolean failed = true;
		Object result;
		try {
			processor.init(processorInfo);
			result = processor.process();
			failed = false;
		} finally {
			processorInfo.runShutdownHooks(failed);
		}

		CommitDescriptor outputCommit = schedulingCommit;
		if (result instanceof CommitDescriptor || isPeriodic()) {
			outputCommit = result instanceof CommitDescriptor ? (CommitDescriptor) result : null;
		}
		job.setOutputCommit(outputCommit);
		if (outputCommit != null) {
			recordOutputDeltas(writtenStores, deltaIndex);
		}
	}

	/**
	 * Returns the history access for the indexes: reading the branch head and writing at the
	 * scheduling commit, with the parent commit on another branch for the first commit of a
	 * branch; <code>null</code> without scheduling commit.
	 */
	private static HistoryAccessOption createHistoryAccessOption(CommitDescriptor commit) {
		if (commit == null) {
			return null;
		}
		if (commit.isHeadCommit()) {
			return HistoryAccessOption.readHead(commit.getBranchName());
		}
		HistoryAccessOption option = HistoryAccessOption.readHeadWriteTimestamp(commit.getBranchName(),
				commit.getTimestamp());
		if (commit instanceof ParentedCommitDescriptor) {
			CommitDescriptor parent = ((ParentedCommitDescriptor) commit).getFirstParentCommit();
			if (parent != null && !parent.getBranchName().equals(commit.getBranchName())) {
				option.setExplicitParentCommit(parent.getBranchName(), parent.getTimestamp());
			}
		}
		return option;
	}

	/** Stores the changes of the written indexes as deltas and records them on the job. */
	private void recordOutputDeltas(Map<String, RecordingStore> writtenStores, DeltaIndex deltaIndex)
			throws StorageException {
		int maxDeltaSize = Integer.parseInt(schedulingParameters.getOrDefault(ESchedulingParameter.MAX_DELTA_SIZE, "0"));
		for (Map.Entry<String, RecordingStore> entry : writtenStores.entrySet()) {
			KeyDelta delta = entry.getValue().obtainDelta();
			if (delta.isEmpty()) {
				continue;
			}
			List<KeyDelta> parts = new ArrayList<>();
			if (maxDeltaSize > 0) {
				parts.addAll(delta.split(maxDeltaSize));
			} else {
				parts.add(delta);
			}
			for (KeyDelta part : parts) {
				String deltaId = UUID.randomUUID().toString();
				deltaIndex.setValue(deltaId, part);
				job.addOutputDeltaName(entry.getKey(), deltaId);
			}
		}
	}

	/** Hands the block parameters, indexes and deltas to the fields and methods of the given object. */
	private void applyParameters(Object target, IStorageSystem projectStorageSystem, IndexSchema projectSchema,
			IStorageSystem globalStorageSystem, IndexSchema globalSchema, HistoryAccessOption historyAccess,
			DeltaIndex deltaIndex, Map<String, RecordingStore> writtenStores) throws StorageException, SolmeRioException {
		try {
			for (Field field : target.getClass().getFields()) {
				ASolmeRioFieldParameter annotation = field.getAnnotation(ASolmeRioFieldParameter.class);
				if (annotation != null) {
					Object value = obtainFieldValue(field, annotation, projectStorageSystem, projectSchema,
							globalStorageSystem, globalSchema, historyAccess, deltaIndex, writtenStores);
					if (value != null) {
						field.set(target, value);
					}
				} else if (field.isAnnotationPresent(ASolmeRioParameterObject.class) && field.get(target) != null) {
					applyParameters(field.get(target), projectStorageSystem, projectSchema, globalStorageSystem,
							globalSchema, historyAccess, deltaIndex, writtenStores);
				}
			}
			for (Method method : target.getClass().getMethods()) {
				ASolmeRioParameter annotation = method.getAnnotation(ASolmeRioParameter.class);
				if (annotation != null) {
					List<Map<String, String>> occurrences = getOccurrences(annotation.name());
					if (occurrences.isEmpty() && hasStoreAttribute(method)) {
						occurrences.add(new LinkedHashMap<>());
					}
					for (Map<String, String> attributes : occurrences) {
						Object[] arguments = convertArguments(method, attributes);
						Parameter[] parameters = method.getParameters();
						for (int i = 0; i < parameters.length; i++) {
							String attribute = parameters[i].getAnnotation(ASolmeRioAttribute.class).name();
							if (STORE_ATTRIBUTES.contains(attribute)) {
								arguments[i] = obtainStoreValue(parameters[i].getType(), annotation.name(), attribute,
										projectStorageSystem, projectSchema, globalStorageSystem, globalSchema,
										historyAccess, deltaIndex, writtenStores);
							}
						}
						method.invoke(target, arguments);
					}
				}
			}
		} catch (IllegalAccessException e) {
			throw new SolmeRioException("Could not set parameters of block " + blockClass.getName(), e);
		} catch (InvocationTargetException e) {
			throw new SolmeRioException("Invalid parameter for block " + blockClass.getName() + ": "
					+ e.getCause().getMessage(), e.getCause());
		}
	}

	/** Returns the value for the given field parameter (or <code>null</code> to keep its default). */
	private Object obtainFieldValue(Field field, ASolmeRioFieldParameter annotation, IStorageSystem projectStorageSystem,
			IndexSchema projectSchema, IStorageSystem globalStorageSystem, IndexSchema globalSchema,
			HistoryAccessOption historyAccess, DeltaIndex deltaIndex, Map<String, RecordingStore> writtenStores)
			throws StorageException, SolmeRioException {
		if (STORE_ATTRIBUTES.contains(annotation.attribute())) {
			return obtainStoreValue(field.getType(), annotation.parameter(), annotation.attribute(),
					projectStorageSystem, projectSchema, globalStorageSystem, globalSchema, historyAccess, deltaIndex,
					writtenStores);
		}
		if (COMMIT_PARAMETER.equals(annotation.parameter()) && field.getType().isInstance(job.getSchedulingCommit())) {
			return job.getSchedulingCommit();
		}
		if (AUTOWIRED.equals(annotation.attribute()) && PROJECT_NAME_PARAMETER.equals(annotation.parameter())) {
			return job.getProjectName();
		}
		for (Map<String, String> attributes : getOccurrences(annotation.parameter())) {
			if (attributes.containsKey(annotation.attribute())) {
				return convert(attributes.get(annotation.attribute()), field.getType());
			}
		}
		return null;
	}

	/**
	 * Returns the store, index or merged input delta of the parameter of the given name and store
	 * attribute (see {@link #STORE_ATTRIBUTES}) for a field or method parameter of the given type.
	 */
	private Object obtainStoreValue(Class<?> type, String parameterName, String attribute,
			IStorageSystem projectStorageSystem, IndexSchema projectSchema, IStorageSystem globalStorageSystem,
			IndexSchema globalSchema, HistoryAccessOption historyAccess, DeltaIndex deltaIndex,
			Map<String, RecordingStore> writtenStores) throws StorageException {
		String storeName = getStoreName(parameterName);
		switch (attribute) {
		case R_PREV_INDEX:
			return openIndex(type, storeName, projectStorageSystem, projectSchema,
					createPreviousHistoryAccessOption(job.getSchedulingCommit(), historyAccess), false, writtenStores);
		case R_ALL_PARENT_INDEXES:
			// the parents that the scheduler stored for the commit, which join the commits of all its sources (a
			// code commit follows an upload commit before it), else those that its source gave the job
			CommitDescriptor commit = job.getSchedulingCommit();
			ParentedCommitDescriptor storedCommit = commit == null ? null : ((CommitDescriptorIndex) openIndex(
					CommitDescriptorIndex.class, CommitDescriptorIndex.NAME, projectStorageSystem, projectSchema, null,
					false, writtenStores)).getCommit(commit);
			if (storedCommit != null) {
				commit = storedCommit;
			}
			List<CommitDescriptor> parents = new ArrayList<>();
			if (commit instanceof ParentedCommitDescriptor) {
				parents.addAll(((ParentedCommitDescriptor) commit).getParentCommits());
			}
			Object indexes = Array.newInstance(type.getComponentType(), parents.size());
			for (int i = 0; i < parents.size(); i++) {
				Array.set(indexes, i, openIndex(type.getComponentType(), storeName, projectStorageSystem, projectSchema,
						HistoryAccessOption.readTimestamp(parents.get(i).getBranchName(), parents.get(i).getTimestamp()),
						false, writtenStores));
			}
			return indexes;
		case "r-global":
		case RW_GLOBAL:
			return openIndex(type, storeName, globalStorageSystem, globalSchema, null, RW_GLOBAL.equals(attribute),
					writtenStores);
		case "raw-store":
			SchemaEntry rawEntry = projectSchema.getEntry(storeName);
			IStore rawStore = projectStorageSystem.openStore(storeName);
			return rawEntry == null ? rawStore : projectSchema.applyStoreOptions(rawEntry, rawStore, true, null);
		case DELTA:
			List<KeyDelta> deltas = new ArrayList<>();
			for (String deltaId : job.getInputDeltaNamesForStore(storeName)) {
				KeyDelta delta = deltaIndex.getValue(deltaId);
				if (delta != null) {
					deltas.add(delta);
				}
			}
			return KeyDelta.mergeDeltas(deltas);
		default:
			return openIndex(type, storeName, projectStorageSystem, projectSchema, historyAccess,
					RW_INDEX.equals(attribute), writtenStores);
		}
	}

	/**
	 * Returns the history access reading the state before the given scheduling commit (continuing
	 * from the parent commit on another branch for the first commit of a branch); the given access
	 * for head commits and without commit.
	 */
	private static HistoryAccessOption createPreviousHistoryAccessOption(CommitDescriptor commit,
			HistoryAccessOption historyAccess) {
		if (commit == null || commit.isHeadCommit()) {
			return historyAccess;
		}
		HistoryAccessOption option = HistoryAccessOption.readTimestamp(commit.getBranchName(),
				commit.getTimestamp() - 1);
		if (commit instanceof ParentedCommitDescriptor) {
			CommitDescriptor parent = ((ParentedCommitDescriptor) commit).getFirstParentCommit();
			if (parent != null && !parent.getBranchName().equals(commit.getBranchName())) {
				option.setExplicitParentCommit(parent.getBranchName(), parent.getTimestamp());
			}
		}
		return option;
	}

	/** Returns whether one of the parameters of the given method takes a store, index or delta. */
	private static boolean hasStoreAttribute(Method method) {
		for (Parameter parameter : method.getParameters()) {
			ASolmeRioAttribute attribute = parameter.getAnnotation(ASolmeRioAttribute.class);
			if (attribute != null && STORE_ATTRIBUTES.contains(attribute.name())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Opens the index of the given type on the store of the given name. The store of an index
	 * that is written records its changes, which become the output deltas.
	 */
	private static Object openIndex(Class<?> type, String storeName, IStorageSystem storageSystem, IndexSchema schema,
			HistoryAccessOption historyAccess, boolean written, Map<String, RecordingStore> writtenStores)
			throws StorageException {
		SchemaEntry entry = schema.getEntry(storeName);
		if (entry == null) {
			entry = new SchemaEntry(type);
		}
		IStore store = schema.applyStoreOptions(entry, storageSystem.openStore(storeName), false, historyAccess);
		if (written) {
			RecordingStore recordingStore = new RecordingStore(store);
			writtenStores.put(storeName, recordingStore);
			store = recordingStore;
		}
		if (IStore.class.isAssignableFrom(type)) {
			return store;
		}
		try {
			Object index = type.getConstructor(IStore.class).newInstance(store);
			if (index instanceof org.solmerio.engine.persistence.index.IProjectIndexWithDynamicName) {
				((org.solmerio.engine.persistence.index.IProjectIndexWithDynamicName) index).setName(storeName);
			}
			return index;
		} catch (ReflectiveOperationException e) {
			throw new StorageException("Could not open index " + storeName + " as " + type.getName(), e);
		}
	}

	/** Returns the attribute values of all occurrences of the given block parameter. */
	private List<Map<String, String>> getOccurrences(String parameterName) {
		List<Map<String, String>> result = new ArrayList<>();
		for (Pair<String, Map<String, String>> parameter : blockParameters) {
			if (parameter.getFirst().equals(parameterName)) {
				result.add(parameter.getSecond());
			}
		}
		return result;
	}

	/**
	 * Returns the arguments for the given parameter method from the given attribute values; those of
	 * store attributes stay <code>null</code>.
	 */
	private static Object[] convertArguments(Method method, Map<String, String> attributes) throws SolmeRioException {
		Parameter[] parameters = method.getParameters();
		Object[] arguments = new Object[parameters.length];
		for (int i = 0; i < parameters.length; i++) {
			ASolmeRioAttribute attribute = parameters[i].getAnnotation(ASolmeRioAttribute.class);
			if (STORE_ATTRIBUTES.contains(attribute.name())) {
				continue;
			}
			String value = attributes.get(attribute.name());
			if (value == null && !attribute.defaultValue().isEmpty()) {
				value = attribute.defaultValue();
			}
			arguments[i] = convert(value, parameters[i].getType());
		}
		return arguments;
	}

	/** Converts the given parameter value to the given type. */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static Object convert(String value, Class<?> type) throws SolmeRioException {
		if (value == null) {
			return type.isPrimitive() ? convert("0", type) : null;
		}
		if (type == String.class || type == Object.class) {
			return value;
		}
		if (type == boolean.class || type == Boolean.class) {
			return Boolean.parseBoolean(value.trim());
		}
		try {
			if (type == int.class || type == Integer.class) {
				return Integer.parseInt(value.trim());
			}
			if (type == long.class || type == Long.class) {
				return Long.parseLong(value.trim());
			}
			if (type == double.class || type == Double.class) {
				return Double.parseDouble(value.trim());
			}
		} catch (NumberFormatException e) {
			throw new SolmeRioException("'" + value + "' is no number", e);
		}
		if (type.isEnum()) {
			return Enum.valueOf((Class<? extends Enum>) type, value.trim().toUpperCase());
		}
		if (type == CommitDescriptor.class) {
			return CommitDescriptor.fromStringRepresentation(value);
		}
		if (type == PatternList.class) {
			return new PatternList(value);
		}
		throw new SolmeRioException("Parameters of type " + type.getName() + " are not supported");
	}

	/** Returns the name of the store for the given index parameter name. */
	private String getStoreName(String parameterName) {
		return indexRenames.getOrDefault(parameterName, parameterName);
	}

	/** Returns the names of the stores this trigger reads the deltas of. */
	public Set<String> getExpectedDeltaStoreNames() {
		return expectedDeltaStoreNames;
	}

	/** Returns the names of the stores of the parameters with the given attribute. */
	private Set<String> getStoreNamesWithAttribute(String attribute) {
		Set<String> result = new LinkedHashSet<>();
		collectStoreNames(blockClass, attribute, result);
		return result;
	}

	/** Adds the store names of the parameters of the given class (and its parameter objects). */
	private void collectStoreNames(Class<?> type, String attribute, Set<String> result) {
		for (Field field : type.getFields()) {
			ASolmeRioFieldParameter annotation = field.getAnnotation(ASolmeRioFieldParameter.class);
			if (annotation != null && annotation.attribute().equals(attribute)) {
				result.add(getStoreName(annotation.parameter()));
			} else if (field.isAnnotationPresent(ASolmeRioParameterObject.class)) {
				collectStoreNames(field.getType(), attribute, result);
			}
		}
		for (Method method : type.getMethods()) {
			ASolmeRioParameter annotation = method.getAnnotation(ASolmeRioParameter.class);
			if (annotation != null) {
				for (Parameter parameter : method.getParameters()) {
					ASolmeRioAttribute parameterAttribute = parameter.getAnnotation(ASolmeRioAttribute.class);
					if (parameterAttribute != null && parameterAttribute.name().equals(attribute)) {
						result.add(getStoreName(annotation.name()));
					}
				}
			}
		}
	}

	/** Returns whether this trigger depends on the given boolean scheduling parameter. */
	private boolean isSet(ESchedulingParameter parameter) {
		return Boolean.parseBoolean(schedulingParameters.get(parameter));
	}

	/** {@inheritDoc} */
	@Override
	public String getName() {
		return name;
	}

	/** Returns whether jobs of this trigger take part in rollbacks. */
	public boolean isRollbackRelevant() {
		return !isSet(ESchedulingParameter.IGNORE_FOR_ROLLBACK);
	}

	/** Triggers with a period are periodic. */
	@Override
	public boolean isPeriodic() {
		return schedulingParameters.containsKey(ESchedulingParameter.PERIOD_SECONDS);
	}

	/**
	 * Returns the period in seconds for the given number of executions so far: during the warm up
	 * iterations it runs at every period.
	 */
	public long getPeriodSeconds(int executionCount) {
		int warmUpIterations = Integer
				.parseInt(schedulingParameters.getOrDefault(ESchedulingParameter.WARM_UP_ITERATIONS, "0"));
		long period = Long.parseLong(schedulingParameters.getOrDefault(ESchedulingParameter.PERIOD_SECONDS, "1"));
		if (executionCount < warmUpIterations || period < 1) {
			return 1;
		}
		return period;
	}

	/** {@inheritDoc} */
	@Override
	public boolean isRunToExhaustion() {
		return isSet(ESchedulingParameter.RUN_TO_EXHAUSTION);
	}

	/** Low priority periodic triggers read external data (uploads) and are scheduled for it. */
	@Override
	public boolean isExternalDataTrigger() {
		return isPeriodic() && isSet(ESchedulingParameter.LOW_PRIO);
	}

	/** {@inheritDoc} */
	@Override
	public boolean isMergeInputDeltas() {
		return isSet(ESchedulingParameter.MERGE_INPUT_DELTAS);
	}

	/** {@inheritDoc} */
	@Override
	public boolean preserveInCaseOfRollback() {
		return !isRollbackRelevant();
	}

	/** {@inheritDoc} */
	@Override
	public boolean isRescheduleOnError() {
		return isSet(ESchedulingParameter.RESCHEDULE_ON_ERROR);
	}

	/** {@inheritDoc} */
	@Override
	public ETriggerConcurrency getConcurrency() {
		return concurrency;
	}

	/** {@inheritDoc} */
	@Override
	public int getExecutionOrderIndex() {
		return executionOrderIndex;
	}

	/** Sets the index ordering the jobs of the same commit (by the compiler). */
	/* package */ void setExecutionOrderIndex(int executionOrderIndex) {
		this.executionOrderIndex = executionOrderIndex;
	}

	/**
	 * Returns the names of the stores whose deltas or current state this trigger reads; the previous and parent
	 * states (r-prev-index, r-all-parent-indexes) are those of earlier commits, not written by the jobs of this one.
	 */
	public Set<String> getReadStores() {
		Set<String> result = new LinkedHashSet<>(expectedDeltaStoreNames);
		result.addAll(getStoreNamesWithAttribute("r-index"));
		return result;
	}

	/** {@inheritDoc} */
	@Override
	public EPostTriggerSchedulerAction getPostTriggerSchedulerAction() {
		return EPostTriggerSchedulerAction.NONE;
	}

	/** {@inheritDoc} */
	@Override
	public ETriggerCost getExpectedCost() {
		return cost;
	}

	/** {@inheritDoc} */
	@Override
	public int getExpectedOverallCost() {
		return expectedOverallCost;
	}

	/** Sets the expected overall cost (by the compiler). */
	/* package */ void setExpectedOverallCost(int expectedOverallCost) {
		this.expectedOverallCost = expectedOverallCost;
	}

	/** The stores of the parameters with attribute rw-index or rw-global. */
	@Override
	public Set<String> getWriteStores() {
		return writeStores;
	}

	/** {@inheritDoc} */
	@Override
	public Set<String> getTransitiveWriteStores() {
		return transitiveWriteStores;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return name + " (" + blockClass.getName() + ")";
	}

	/** The processor info handed to the block: logger, profiling and shutdown hooks. */
	private class ProcessorInfo implements ISolmeRioProcessorInfo {

		/** The registered hooks with whether they run only on failure. */
		private final List<Pair<Runnable, Boolean>> shutdownHooks = new ArrayList<>();

		/** {@inheritDoc} */
		@Override
		public ISolmeRioLogger getLogger() {
			if (logger instanceof ISolmeRioLogger) {
				return (ISolmeRioLogger) logger;
			}
			return new SolmeRioLogger(name, blockClass);
		}

		/** {@inheritDoc} */
		@Override
		public IProfilingMonitor getProfilingMonitor() {
			return profilingMonitor;
		}

		/** Returns a new path (not created) in the temporary directory; what is made there is deleted after the run. */
		@Override
		public CanonicalFile getTempFile(String prefix, String suffix) throws SolmeRioException {
			try {
				File file = new File(FileSystemUtils.getTmpDir(), prefix + UUID.randomUUID() + suffix);
				registerShutdownHook(() -> FileSystemUtils.deleteRecursively(file), false);
				return new CanonicalFile(file);
			} catch (IOException e) {
				throw new SolmeRioException("Could not create temporary file", e);
			}
		}

		/** {@inheritDoc} */
		@Override
		public void registerShutdownHook(Runnable hook, boolean onlyOnFailure) {
			shutdownHooks.add(new Pair<>(hook, onlyOnFailure));
		}

		/** Runs the hooks that apply. */
		private void runShutdownHooks(boolean failed) {
			for (Pair<Runnable, Boolean> hook : shutdownHooks) {
				if (failed || !hook.getSecond()) {
					hook.getFirst().run();
				}
			}
		}
	}
}

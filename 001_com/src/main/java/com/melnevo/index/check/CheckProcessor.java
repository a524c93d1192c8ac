/*
 * Runs a configured set of custom checks over every added or changed token element and stores
 * their findings in the "checks" partition of a findings index. process() first instantiates the
 * enabled checks, applies the deserialized options and gives every check one shared CheckContext.
 * analyzeElement then resets that context for each element and runs each check whose supported
 * languages include the element's language. Syntax trees and type resolution are built on demand
 * in prepareContext, only for checks that declare those parameters, and are reused by later checks
 * on the same element. Findings gathered in the context across all elements are written in one
 * pass by updateFindingsInIndex.
 */
package com.melnevo.index.check;

import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckInfo;
import eu.galriro.check.framework.core.CheckInstance;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.registry.CheckRegistry;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.ScannerUtils;
import eu.galriro.check.framework.shallowparser.ShallowParserException;
import eu.galriro.check.framework.shallowparser.ShallowParserFactory;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.typetracker.ITypeResolution;
import eu.galriro.check.framework.typetracker.ITypeTracker;
import eu.galriro.check.framework.typetracker.TypeTrackerFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.findings.FindingsIndex;
import org.solmerio.engine.index.findings.FindingsSchemaIndex;
import org.solmerio.engine.index.resource.ContentIndexInputProcessorBase;
import org.solmerio.engine.index.resource.TokenElementIndexDeltaScope;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.sourcecode.resource.ITokenElement;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.PairList;

/**
 * This processor runs custom checks registered with Melnevo.
 */
@ASolmeRioProcessor(description = "A processor that runs custom checks registered with Melnevo.")
public class CheckProcessor extends ContentIndexInputProcessorBase {

	/** The index to which findings are written. */
	@ASolmeRioFieldParameter(parameter = "findings", attribute = "rw-index", description = "The index to synchronize "
			+ "the findings to.")
	public FindingsIndex findingsIndex;

	/** The index from which the schema is read. */
	@ASolmeRioFieldParameter(parameter = "findings-schema", attribute = "r-index", description = "The "
			+ "index to read the schema from.")
	public FindingsSchemaIndex schemaIndex;

	/** The partition in the findings index. */
	private static final String CHECK_FINDING_PARTITION = "checks";

	/** The currently executed check instance */
	private CheckInstance executedCheck;

	/** The check context that is used by the checks. */
	private CheckContext context;

	/** A list of all enabled checks that are to be executed by this processor. */
	private final List<String> enabledChecks = new ArrayList<>();

	/** A list of all check instances. Created in {@link #initializeChecks()}. */
	private Collection<CheckInstance> checks;

	/** The options that are injected into the custom checks. */
	@ASolmeRioFieldParameter(parameter = "options", attribute = "value", description = "Options"
			+ " that are injected into the custom checks.")
	public String options;

	/** Adds an enabled check to this processor. */
	@ASolmeRioParameter(name = "enabled-checks", description = "A list of all enabled "
			+ "checks that are to be executed by this processor.")
	public void addEnabledCheck(
			@ASolmeRioAttribute(name = "identifier", description = "Identifier of "
					+ "the check that is to be executed.") String checkIdentifier) {
		// Identifiers are kept in call order and duplicates are not filtered. They only become
		// check instances when process() calls initializeChecks.
		CCSMAssert.isNotNull(checkIdentifier);
		this.enabledChecks.add(checkIdentifier);
	}

	/** {@inheritDoc} */
	@Override
	public Void process() throws SolmeRioException {
		// This key covers only setup; each check's run is profiled separately under its class name
		// in analyzeElement.
		getProcessorInfo().getProfilingMonitor().startProfiling("Initialization");
		initializeChecks();
		getProcessorInfo().getProfilingMonitor().stopProfiling("Initialization");

		// Only added or changed keys are analyzed; deleted keys are only handled by the removal in
		// updateFindingsInIndex.
		List<TokenElementInfo> elements = contentIndex.getValues(contentDelta.getAddedOrChangedKeysAsStrings());
		for (TokenElementInfo tokenElementInfo : elements) {
			analyzeElement(TokenElementIndexDeltaScope.convertToElement(tokenElementInfo));
		}

		// Runs once after the loop, because the context's path-to-findings map keeps growing
		// across elements and reset never clears it.
		updateFindingsInIndex();

		return null;
	}

	/**
	 * Initializes the custom checks and the {@link #context}.
	 * 
	 * @throws SolmeRioException
	 *             if an instance of one of the checks can't be created.
	 */
	private void initializeChecks() throws SolmeRioException {
		try {
			checks = CheckRegistry.getInstance().instantiateChecks(enabledChecks, getLogger());
			// Options are parsed once from the configured string and applied to each check before
			// initialize(), so initialization already sees the configured values.
			CheckOptionStore store = CheckOptionStore.deserializeFromXml(this.options);
			// One context is shared by all checks; analyzeElement calls reset on it for each
			// element instead of creating a new one.
			context = new CheckContext(getLogger());
			for (CheckInstance check : checks) {
				store.applyCheckOptions(check);
				check.initialize();
				check.setContext(context);
			}
		} catch (CheckException e) {
			throw new SolmeRioException(e);
		}

	}

	/**
	 * Updates the {@link FindingsIndex}
	 */
	private void updateFindingsInIndex() throws StorageException {
		// Findings of deleted paths are removed first; added or changed paths are then written
		// through setFindings below.
		findingsIndex.removeFindings(CHECK_FINDING_PARTITION, contentDelta.getDeletedKeysAsStrings());
		ListMap<String, IndexFinding> pathToFindingsMapping = context.getUniformPathToFindings();
		PairList<String, ArrayList<IndexFinding>> findingsList = new PairList<>();
		for (String path : contentDelta.getAddedOrChangedKeysAsStrings()) {

			List<IndexFinding> findingsForPath = pathToFindingsMapping.getCollection(path);

			// A path with no findings still gets an entry, for example a changed file whose checks
			// now report nothing is passed to setFindings with an empty list.
			if (findingsForPath == null) {
				findingsForPath = CollectionUtils.<IndexFinding> emptyList();
			}

			// Copied into a new ArrayList because the PairList value type is ArrayList rather than
			// List.
			findingsList.add(path, new ArrayList<IndexFinding>(findingsForPath));
		}

		findingsIndex.setFindings(CHECK_FINDING_PARTITION, findingsList, schemaIndex.getFindingsSchema());
	}

	/** Analyzes the given element. */
	protected void analyzeElement(ITokenElement element) throws SolmeRioException {
		// reset drops the previous element's filtered tree, root entity and type resolution. The
		// unfiltered tokens, tree and type resolution are not cleared but are overwritten whenever
		// a tree is built for this element.
		context.reset(element);
		for (CheckInstance instance : checks) {

			// For example, a check supporting only one language is skipped for elements in any
			// other language, and no profiling entry is started for it.
			if (!instance.getCheckInfo().getSupportedLanguages().contains(element.getLanguage())) {
				continue;
			}

			getProcessorInfo().getProfilingMonitor().startProfiling(instance.getCheckInfo().getCheckClassName());

			// prepareContext reads the check's parameters and name through this field, so it must
			// be assigned first.
			executedCheck = instance;
			// Runs outside the try below, so a SolmeRioException while parsing aborts the whole
			// process() run rather than only this check.
			prepareContext(context);

			// A failing check is logged and skipped; the loop goes on with the next check, and the
			// stop call below still runs.
			try {
				executedCheck.execute();
			} catch (CheckException e) {
				getLogger().error("Error executing custom check '" + instance.getCheckInfo().getName() + "' on " + element
						+ ". Skipping check.", e);
			} catch (Throwable e) {
				// This catches Errors, like StackOverflowError.
				getLogger().error("Critical error executing custom check '" + instance.getCheckInfo().getName() + "' on "
						+ element + ". Skipping check.", e);
			}

			getProcessorInfo().getProfilingMonitor().stopProfiling(instance.getCheckInfo().getCheckClassName());
		}
	}

	/** Prepares the {@link CheckContext} for checks execution. */
	private void prepareContext(CheckContext context) throws SolmeRioException {

		CheckInfo checkInfo = executedCheck.getCheckInfo();
		Set<ECheckParameter> parameters = checkInfo.getParameters();

		// Set before execution so every finding the check creates carries its name in the finding
		// and its "Check" property.
		context.setCheckName(checkInfo.getName());

		// Built at most once per element: after the first check that needs it,
		// hasAbstractSyntaxTree is true for every later check.
		if (!context.hasAbstractSyntaxTree() && parameters.contains(ECheckParameter.ABSTRACT_SYNTAX_TREE)) {
			createAbstractSyntaxTree(context);
		}

		// Type resolution is likewise built at most once per element and shared by all later
		// checks.
		if (!context.hasTypeTracking() && parameters.contains(ECheckParameter.TYPE_RESOLUTION)) {
			createTypeTracking(context);
		}
	}

	/** Creates the abstract syntax tree for the context element. */
	private void createAbstractSyntaxTree(CheckContext context) throws SolmeRioException {
		// The filtered tree comes from the token element itself; setAbstractSyntaxTree also builds
		// the root entity named after the element.
		List<ShallowEntity> abstractSyntaxTree = context.getTokenElement().getShallowEntities(getLogger());
		context.setAbstractSyntaxTree(abstractSyntaxTree);

		ELanguage elementLanguage = context.getLanguage();

		try {
			// The unfiltered view is rescanned from the raw text and parsed with a parser for the
			// element's language, so checks can also see content that filtering removed.
			List<IToken> unfilteredTokens = ScannerUtils.getTokens(context.getUnfilteredTextContent(), elementLanguage);
			List<ShallowEntity> unfilteredAbstractSyntaxTree = ShallowParserFactory.createParser(elementLanguage)
					.parseTopLevel(unfilteredTokens);

			context.setUnfilteredTokens(unfilteredTokens);
			context.setUnfilteredAbstractSyntaxTree(unfilteredAbstractSyntaxTree);
		} catch (ShallowParserException | CheckException e) {
			throw new SolmeRioException(e);
		}
	}

	/** Creates the {@link ITypeResolution} for the context element. */
	private void createTypeTracking(CheckContext context) throws SolmeRioException {

		// Both resolutions below need the filtered and unfiltered trees, so a check that only
		// requests TYPE_RESOLUTION still triggers tree creation here.
		if (!context.hasAbstractSyntaxTree()) {
			createAbstractSyntaxTree(context);
		}

		ITypeTracker tracker = TypeTrackerFactory.createTypeTracker(context.getTokenElement().getLanguage());

		// One tracker serves both trees, giving one resolution for the filtered tree and one for
		// the unfiltered tree.
		ITypeResolution typeResolution = tracker.createTypeResolution(context.getAbstractSyntaxTree(), getLogger());
		context.setTypeResolution(typeResolution);

		ITypeResolution unfilteredTypeResolution = tracker.createTypeResolution(
				context.getUnfilteredAbstractSyntaxTree(), getLogger());
		context.setUnfilteredTypeResolution(unfilteredTypeResolution);
	}
}

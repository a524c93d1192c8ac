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

import org.solmerio.engine.commons.findings.FindingGroup;
import org.solmerio.engine.commons.findings.FindingReport;
import org.solmerio.engine.commons.node.NodeUtils;
import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioKey;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.resource.analysis.ElementAnalyzerBase;
import org.solmerio.engine.sourcecode.resource.ITokenElement;
import org.solmerio.engine.sourcecode.resource.ITokenResource;
import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * A SolmeRio processor that runs the custom checks that are registered with Melnevo.
 */
@ASolmeRioProcessor(description = "A processor that runs custom checks registered with Melnevo.")
public class CheckProcessor extends ElementAnalyzerBase<ITokenResource, ITokenElement>
		implements IFindingCreationContext {

	/** The key used for storing the findings. */
	@ASolmeRioKey(description = "The default key used for storing the findings.", type = "java util.List<Finding>")
	public static final String FINDINGS_KEY = "findings";

	/** The check instance that is currently being executed. For findings creation. */
	private CheckInstance executedCheck;

	/** The current finding report so that findings can be attached to the report. */
	private FindingReport findingReport;

	/** Context instance that provides the checks with the necessary information for executing. */
	private CheckContext context;

	/** A list of all checks that are to be executed by this processors. */
	private final List<String> enabledChecks = new ArrayList<>();

	/** Custom check instances that are to be applied on the given (ITokenElement) resources. */
	private Collection<CheckInstance> checks;

	/** Options that are injected into the custom checks. */
	@ASolmeRioFieldParameter(parameter = "options", attribute = "value", description = "Options that are injected into the custom checks.")
	public String options;

	/** Identifier of a check that is to be executed. */
	@ASolmeRioParameter(name = "enabled-checks", description = "A list of all enabled checks that are to be executed by this processor.")
	public void addEnabledCheck(
			@ASolmeRioAttribute(name = "identifier", description = "Identifier of the check that is to be executed.") String checkIdentifier) {
		CCSMAssert.isNotNull(checkIdentifier);
		this.enabledChecks.add(checkIdentifier);
	}

	/** {@inheritDoc} */
	@Override
	protected void setUp(ITokenResource root) throws SolmeRioException {
		super.setUp(root);

		this.findingReport = NodeUtils.getFindingReport(root);

		try {
			initializeChecks();
		} catch (CheckException e) {
			throw new SolmeRioException(e);
		}
	}

	/**
	 * Initializes the checks that are to be executed. Every instance of a {@link CheckInstance} that is part of the
	 * processor gets the {@link CheckContext} injected.
	 */
	private void initializeChecks() throws CheckException {
		// Only the checks listed under enabled-checks are instantiated.
		checks = CheckRegistry.getInstance().instantiateChecks(enabledChecks, getLogger());

		CheckOptionStore store = CheckOptionStore.deserializeFromXml(options);

		context = new CheckContext(this, getLogger());
		// All checks share one context. Options are applied before initialize, so initialization
		// sees the configured values.
		for (CheckInstance check : checks) {
			store.applyCheckOptions(check);
			check.initialize();
			check.setContext(context);
		}
	}

	/** Analyze the given element. */
	@Override
	protected void analyzeElement(ITokenElement element) throws SolmeRioException {
		// Resetting once per element lets all checks on that element reuse the same parse and type
		// results.
		context.reset(element);
		for (CheckInstance instance : checks) {
			// Checks that do not support the element's language are skipped and never trigger
			// parsing.
			if (!instance.getCheckInfo().getSupportedLanguages().contains(element.getLanguage())) {
				continue;
			}

			// Must be set before execute, because getFindingGroup reads it when the check creates
			// findings.
			executedCheck = instance;
			// Lies outside the try, so a parse or type-tracking failure aborts the element instead
			// of being logged per check.
			prepareContext(context);
			try {
				executedCheck.execute();
			} catch (CheckException e) {
				// A failing check is logged, and the remaining checks still run on this element.
				getLogger().error("Error executing custom check '" + instance.getCheckInfo().getName() + "' on "
						+ element, e);
			} catch (Throwable e) {
				// Any other failure of a check is logged and the remaining checks still run
				getLogger().error("Critical error executing custom check '" + instance.getCheckInfo().getName() + "' on "
						+ element, e);
			}
		}
	}

	/** Performs necessary preparations of the {@link CheckContext}. */
	private void prepareContext(CheckContext context) throws SolmeRioException {

		CheckInfo checkInfo = executedCheck.getCheckInfo();
		Set<ECheckParameter> parameters = checkInfo.getParameters();
		context.setCheckName(checkInfo.getName());

		// Parsing happens at most once per element, for the first check that declares it needs the
		// tree.
		if (!context.hasAbstractSyntaxTree() && parameters.contains(ECheckParameter.ABSTRACT_SYNTAX_TREE)) {
			createAbstractSyntaxTree(context);
		}

		// Built at most once per element, for the first check that asks for type resolution.
		if (!context.hasTypeTracking() && parameters.contains(ECheckParameter.TYPE_RESOLUTION)) {
			createTypeTracking(context);
		}
	}

	/**
	 * Creates the {@link ShallowEntity} objects for the {@link CheckContext}.
	 */
	private void createAbstractSyntaxTree(CheckContext context) throws SolmeRioException {
		List<ShallowEntity> abstractSyntaxTree = context.getTokenElement().getShallowEntities(getLogger());
		context.setAbstractSyntaxTree(abstractSyntaxTree);

		// Also parse unfiltered content
		ELanguage elementLanguage = context.getLanguage();
		try {
			// The unfiltered text is scanned and parsed separately, so checks can also see code
			// that filtering removed.
			List<IToken> unfilteredTokens = ScannerUtils
					.getTokens(context.getUnfilteredTextContent(), elementLanguage);
			List<ShallowEntity> unfilteredAbstractSyntaxTree = ShallowParserFactory.createParser(elementLanguage)
					.parseTopLevel(unfilteredTokens);
			context.setUnfilteredTokens(unfilteredTokens);
			context.setUnfilteredAbstractSyntaxTree(unfilteredAbstractSyntaxTree);
		} catch (ShallowParserException | CheckException e) {
			throw new SolmeRioException(e);
		}
	}

	/**
	 * Creates the {@link ITypeResolution} objects for the {@link CheckContext}.
	 */
	private void createTypeTracking(CheckContext context) throws SolmeRioException {
		// Type resolution is derived from the syntax tree, so the tree must exist first.
		if (!context.hasAbstractSyntaxTree()) {
			createAbstractSyntaxTree(context);
		}

		ITypeTracker tracker = TypeTrackerFactory.createTypeTracker(context.getTokenElement().getLanguage());
		ITypeResolution typeResolution = tracker.createTypeResolution(context.getAbstractSyntaxTree(), getLogger());
		context.setTypeResolution(typeResolution);

		// Also parse unfiltered content
		ITypeResolution unfilteredTypeResolution = tracker.createTypeResolution(
				context.getUnfilteredAbstractSyntaxTree(), getLogger());
		context.setUnfilteredTypeResolution(unfilteredTypeResolution);
	}

	/** {@inheritDoc} */
	@Override
	public String getFindingsKey() {
		return FINDINGS_KEY;
	}

	/** {@inheritDoc} */
	@Override
	public FindingGroup getFindingGroup() {
		CCSMAssert.isNotNull(executedCheck);
		// Every finding lands in the "Code Anomalies" category, in a group named after the
		// executing check. Repeated calls return the same group.
		return findingReport.getOrCreateCategory("Code Anomalies").getOrCreateFindingGroup(
				executedCheck.getCheckInfo().getName());
	}

	/** {@inheritDoc} */
	@Override
	protected String[] getKeys() {
		return new String[] { FINDINGS_KEY };
	}
}

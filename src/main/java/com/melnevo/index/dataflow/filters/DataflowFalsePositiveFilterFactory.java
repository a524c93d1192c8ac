package com.melnevo.index.dataflow.filters;

import com.melnevo.index.dataflow.EDataflowAnalysis;
import com.melnevo.index.dataflow.filters.abap.ReportWithFormsDeadStoreFilter;
import com.melnevo.index.dataflow.filters.cs.CsEventHandlerDeadStoreFilter;
import com.melnevo.index.dataflow.filters.cs.CsMainMethodDeadStoreFilter;
import com.melnevo.index.dataflow.filters.cs.CsOverwrittenMethodDeadStoreFilter;
import com.melnevo.index.dataflow.filters.cs.CsTemplateMethodDeadStoreFilter;
import com.melnevo.index.dataflow.filters.cs.CsTimerCallbackParameterFilter;
import com.melnevo.index.dataflow.filters.cs.IsCheckNullPointerFilter;
import com.melnevo.index.dataflow.filters.cs.OutParameterInConditionFalsePositiveFilter;
import com.melnevo.index.dataflow.filters.cs.OutRefParameterDeadStoreFilter;
import com.melnevo.index.dataflow.filters.java.InstanceofNullPointerFilter;
import com.melnevo.index.dataflow.filters.java.JavaMainMethodDeadStoreFilter;
import com.melnevo.index.dataflow.filters.java.JavaOverwrittenMethodDeadStoreFilter;
import com.melnevo.index.dataflow.filters.java.JavaSuppressWarningsUnusedFilter;
import com.melnevo.index.dataflow.filters.java.JavaTemplateMethodDeadStoreFilter;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.controlflowgraph.DataflowConfiguration;
import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * Factory that creates instances of {@link IFalsePositiveFilter}.
 */
public class DataflowFalsePositiveFilterFactory {

	/**
	 * Creates a list of filters that can be used to filter out false positives.
	 * The specific filters returned depend on the type of {@link EDataflowAnalysis} and
	 * the {@link DataflowConfiguration}.
	 */
	public static List<IFalsePositiveFilter> createFilters(EDataflowAnalysis analysisType,
			ELanguage language, DataflowConfiguration config) {
		// A new mutable list is built on every call. TAINT_GRAPH_GENERATOR leaves it empty.
		List<IFalsePositiveFilter> filters = new ArrayList<>();
		switch (analysisType) {
		case DEAD_STORE:
			addDeadStoreFilters(language, config, filters);
			break;
		case NULL_POINTER:
			addNullPointerFilters(language, config, filters);
			break;
		case TAINT_GRAPH_GENERATOR:
			// do nothing
			break;
		default:
			// Any analysis type without a case here fails the assertion instead of quietly getting
			// no filters, so a new EDataflowAnalysis constant needs its own case.
			CCSMAssert.fail("No filters configured for analysis " + analysisType);
		}
		return filters;
	}

	/** Adds null pointer specific false positive filters to given list of filters. */
	private static void addNullPointerFilters(ELanguage language, DataflowConfiguration config,
			List<IFalsePositiveFilter> filters) {

		// Languages without a case get only the common filters added after this switch.
		switch (language) {
		case CS:
			// C# specific filters
			filters.add(new IsCheckNullPointerFilter());
			filters.add(new OutParameterInConditionFalsePositiveFilter());
			break;
		case JAVA:
			// Java specific filters
			filters.add(new InstanceofNullPointerFilter());
			break;
		default:
			break;
		}

		// filters that will be applied to all languages
		if (!config.getIdentifierBasedFilters().isEmpty()) {
			// The identifier-based filter is created only when the configuration lists
			// identifiers, so an empty list adds no filter.
			filters.add(new IdentifierBasedFalsePositiveFilter(config.getIdentifierBasedFilters()));
		}
		// These common filters are always appended after any language-specific ones, whatever the
		// language.
		filters.add(new NullCheckBeforeDereferenceFilter());
		filters.add(new AssignmentInConditionFalsePositiveFilter());
	}

	/** Adds dead store specific false positive filters to given list of filters. */
	private static void addDeadStoreFilters(ELanguage language, DataflowConfiguration config,
			List<IFalsePositiveFilter> filters) {

		switch (language) {
		case CS:
			// C# specific filters
			filters.add(new OutRefParameterDeadStoreFilter());
			filters.add(new CsMainMethodDeadStoreFilter());
			filters.add(new CsOverwrittenMethodDeadStoreFilter());
			filters.add(new CsEventHandlerDeadStoreFilter());
			filters.add(new CsTimerCallbackParameterFilter());
			// The template method filter is added only when the configuration asks for unused
			// static and private method parameters to be reported.
			if (config.shouldReportUnusedStaticAndPrivateMethodParameters()) {
				filters.add(new CsTemplateMethodDeadStoreFilter());
			}
			break;
		case JAVA:
			// Java specific filters
			filters.add(new JavaMainMethodDeadStoreFilter());
			filters.add(new JavaOverwrittenMethodDeadStoreFilter());
			filters.add(new JavaSuppressWarningsUnusedFilter());
			if (config.shouldReportUnusedStaticAndPrivateMethodParameters()) {
				filters.add(new JavaTemplateMethodDeadStoreFilter());
			}
			break;
		case ABAP:
			// Abap specific filters
			filters.add(new ReportWithFormsDeadStoreFilter());
			break;
		default:
			break;
		}

		// filters that will be applied to all languages
		filters.add(new PrefixSelfModificationDeadStoreFilter());
		// These dead store filters are appended for every language, after any language-specific
		// ones, including languages without a case above.
		filters.add(new MultipleSelfModificationDeadStoreFilter());
		filters.add(new AssignmentInLambdaDeadStoreFilter());
		filters.add(new OverwrittenDefaultInitializationDeadStoreFilter());
		filters.add(new TrivialVariableDefinitionDeadStoreFilter());
	}
}

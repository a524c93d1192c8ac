package org.solmerio.engine.index.configuration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.configuration.model.AnalysisConfigurationBase;
import org.solmerio.lib.commons.collections.CollectionUtils.SupplierWithException;

import eu.galriro.check.framework.scanner.ELanguage;

/**
 * Base class of the contributors of analysis configurations. A contributor
 * registers factories of configurations, each applicable to all languages, to
 * one language or to code languages only.
 */
public abstract class AnalysisContributorBase {

	/** The languages that are no code: models, requirements, tests and plain text. */
	private static final Set<ELanguage> NON_CODE_LANGUAGES = EnumSet.of(ELanguage.SIMULINK,
			ELanguage.NL_REQUIREMENTS, ELanguage.NL_TESTS, ELanguage.TEXT, ELanguage.LINE);

	/** The registered factories with the languages they apply to (null for all). */
	private final List<ContributedConfiguration> contributions = new ArrayList<>();

	/** Registers a configuration applicable to all languages. */
	protected void registerContributor(SupplierWithException<? extends AnalysisConfigurationBase, ProjectConfigurationException> factory) {
		contributions.add(new ContributedConfiguration(factory, null));
	}

	/** Registers a configuration applicable to the given language only. */
	protected void registerContributor(SupplierWithException<? extends AnalysisConfigurationBase, ProjectConfigurationException> factory,
			ELanguage language) {
		contributions.add(new ContributedConfiguration(factory, EnumSet.of(language)));
	}

	/** Registers a configuration applicable to code languages only. */
	protected void registerCodeOnlyContributor(SupplierWithException<? extends AnalysisConfigurationBase, ProjectConfigurationException> factory) {
		contributions.add(new ContributedConfiguration(factory,
				EnumSet.complementOf(EnumSet.copyOf(NON_CODE_LANGUAGES))));
	}

	/** Creates new instances of all configurations applicable to one of the given languages. */
	public List<AnalysisConfigurationBase> createConfigurations(Set<ELanguage> languages)
			throws ProjectConfigurationException {
		List<AnalysisConfigurationBase> result = new ArrayList<>();
		for (ContributedConfiguration contribution : contributions) {
			if (contribution.languages == null
					|| !Collections.disjoint(contribution.languages, languages)) {
				result.add(contribution.factory.get());
			}
		}
		return result;
	}

	/** A registered factory with the languages it applies to. */
	private static class ContributedConfiguration {

		/** The factory. */
		private final SupplierWithException<? extends AnalysisConfigurationBase, ProjectConfigurationException> factory;

		/** The languages the configuration applies to, or null for all. */
		private final Set<ELanguage> languages;

		/** Constructor. */
		private ContributedConfiguration(SupplierWithException<? extends AnalysisConfigurationBase, ProjectConfigurationException> factory,
				Set<ELanguage> languages) {
			this.factory = factory;
			this.languages = languages;
		}
	}
}

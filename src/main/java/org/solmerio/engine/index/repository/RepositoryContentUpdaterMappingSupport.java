package org.solmerio.engine.index.repository;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Set;
import java.util.regex.Pattern;

import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.core.core.ISolmeRioParameterObject;
import org.solmerio.engine.index.shared.EReportFormat;
import org.solmerio.engine.resource.util.SolmeRioDirectoryScanner;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Class which allows language and report mappings based on file patterns. The
 * patterns are path patterns as converted by {@link SolmeRioDirectoryScanner}.
 */
public class RepositoryContentUpdaterMappingSupport implements
		ISolmeRioParameterObject {

	/**
	 * Text file names that are not scanned by the CPP scanner but need all
	 * tokens to be includable into the full text search. All lines of these
	 * files will count for metrics.
	 */
	private static final Set<String> KNOWN_TEXT_FILE_NAMES = CollectionUtils.asHashSet("module.def", "load_list.txt");

	/**
	 * Text file extensions that are not scanned by the CPP scanner but need all
	 * tokens to be includable into the full text search. All lines of these
	 * files will count towards metrics. You need to add a "." at the start.
	 */
	private static final String[] KNOWN_TEXT_FILE_EXTENSIONS = { ".csv", ".txt", ".html",
			".cls", ".ecuextract", ".ecuextract.variant", ".arxml", ".ecuconfig" };

	/**
	 * The language mapping.
	 */
	private final PairList<Pattern, ELanguage> languageMapping = new PairList<>();

	/**
	 * The report mapping.
	 */
	private final PairList<Pattern, EReportFormat> reportMapping = new PairList<>();

	/** Adds a language mapping. */
	@ASolmeRioParameter(name = "language-mapping", description = "Defines a language mapping.")
	public void addLanguageMapping(
			@ASolmeRioAttribute(name = "pattern", description = "The pattern") String pattern,
			@ASolmeRioAttribute(name = "language", description = "The language") ELanguage language)
			throws SolmeRioException {
		// Mappings are kept in the order they were added, and that order decides which pattern
		// wins in determineLanguage.
		languageMapping.add(SolmeRioDirectoryScanner.convertPattern(pattern, false), language);
	}

	/** Adds a report mapping. */
	@ASolmeRioParameter(name = "report-mapping", description = "Defines a report mapping.")
	public void addReportMapping(
			@ASolmeRioAttribute(name = "pattern", description = "The pattern") String pattern,
			@ASolmeRioAttribute(name = "format", description = "The format") EReportFormat reportFormat)
			throws SolmeRioException {
		reportMapping.add(SolmeRioDirectoryScanner.convertPattern(pattern, false), reportFormat);
	}

	/** Determines the (file) language for the given uniform path. */
	public ELanguage determineLanguage(String uniformPath) {
		// Configured patterns are tried before any built-in rule, in insertion order. The first
		// pattern that matches the whole path (matches, not find) decides.
		for (int i = 0; i < languageMapping.size(); ++i) {
			if (languageMapping.getFirst(i).matcher(uniformPath).matches()) {
				return languageMapping.getSecond(i);
			}
		}

		// Lower-casing happens only after the configured patterns, so those patterns see the
		// original case while the built-in rules below ignore case.
		uniformPath = uniformPath.toLowerCase();

		// Any dot anywhere in the path, including in a directory name, skips this rule. For
		// example, "lib/readme" yields CPP, while "lib.d/readme" goes on to the checks below.
		if (!uniformPath.contains(".")) {
			return ELanguage.CPP;
		}

		// The name set is compared with the last segment of the lower-cased path, and the
		// extensions with its end. A multi-part suffix such as ".ecuextract.variant" is matched
		// as a suffix like the others.
		if (KNOWN_TEXT_FILE_NAMES.contains(uniformPath.substring(uniformPath.lastIndexOf('/') + 1))
				|| StringUtils.endsWithOneOf(uniformPath, KNOWN_TEXT_FILE_EXTENSIONS)) {
			return ELanguage.LINE;
		}

		return ELanguage.fromPath(uniformPath);
	}

	/** Determines the report format for the given uniform path. */
	public EReportFormat determineReportFormat(String uniformPath) {
		// The first added matching pattern wins, just as for languages.
		for (int i = 0; i < reportMapping.size(); ++i) {
			if (reportMapping.getFirst(i).matcher(uniformPath).matches()) {
				return reportMapping.getSecond(i);
			}
		}
		// Null means that no report mapping applies, and isReportPath relies on it.
		return null;
	}

	/** Checks whether the given path is matched by the report mapping. */
	public boolean isReportPath(RepositoryChangeEntry entry) {
		return determineReportFormat(entry.getPath()) != null;
	}
}

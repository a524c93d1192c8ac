package com.melnevo.service.audit;

import com.melnevo.service.audit.latex.ProjectDataAccessor;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.configuration.instance.AnalysisGroup;
import org.solmerio.engine.index.configuration.instance.QualityIndicator;
import org.solmerio.engine.index.license.LicenseManager;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.error.ServiceNotFoundException;
import org.solmerio.lib.commons.enums.EnumUtils;

/**
 * Base class of the services that export metrics of projects as LaTeX tables: one table per
 * {@link EAuditExportTable}, one row per option of the analysis group of that name in the first
 * project's analysis profile (with its threshold), one value column per project.
 */
public abstract class LatexTableExportServiceBase extends AuditMetricServiceBase {

	/** Parameter of the table types (comma separated names of {@link EAuditExportTable}). */
	private static final String TABLE_TYPES_PARAMETER = "tableTypes";

	/** Parameter of the language (name of an {@link EAuditExportLanguage}). */
	private static final String LANGUAGE_PARAMETER = "language";

	/** Text of a cell without value. */
	private static final String NO_VALUE = "--";

	/** The table types of the query. */
	protected List<EAuditExportTable> getAuditExportTableTypes(HttpQuery query) throws BadRequestException {
		query.requireParameter(TABLE_TYPES_PARAMETER);
		List<EAuditExportTable> tableTypes = new ArrayList<>();
		for (String name : query.getStringListParameter(TABLE_TYPES_PARAMETER)) {
			tableTypes.add(parseEnum(EAuditExportTable.class, name.trim()));
		}
		return tableTypes;
	}

	/**
	 * The language of the query. Every export reads it before any project, so this is where an
	 * export without an audit licence answers as if it did not exist.
	 */
	protected EAuditExportLanguage getLanguage(HttpQuery query) throws ServiceException {
		if (!LicenseManager.getInstance().isAuditLicensed()) {
			throw new ServiceNotFoundException("Audit support not licensed!");
		}
		query.requireParameter(LANGUAGE_PARAMETER);
		return parseEnum(EAuditExportLanguage.class, query.getStringParameter(LANGUAGE_PARAMETER));
	}

	/** Returns the constant of the given name (ignoring case). */
	private static <T extends Enum<T>> T parseEnum(Class<T> enumType, String name) throws BadRequestException {
		T constant = EnumUtils.valueOfIgnoreCase(enumType, name);
		if (constant == null) {
			throw new BadRequestException("Unknown " + enumType.getSimpleName() + ": " + name);
		}
		return constant;
	}

	/** Returns the LaTeX table of the given type with one value column per project (in this order). */
	protected String getLatexTable(EAuditExportTable table, EAuditExportLanguage language,
			ProjectDataAccessor... projects) throws StorageException {
		StringBuilder latex = new StringBuilder("\\begin{table}[h]\n\\centering\n\\begin{tabular}{l l");
		latex.append(" r".repeat(projects.length)).append("}\n\\hline\n");
		latex.append(escape(language.getMessage(EAuditMessageKey.METRIC))).append(" & ")
				.append(escape(language.getMessage(EAuditMessageKey.THRESHOLD)));
		for (ProjectDataAccessor project : projects) {
			latex.append(" & ").append(escape(project.getProjectAlias()));
		}
		latex.append(" \\\\\n\\hline\n");
		for (AnalysisGroup group : getAnalysisGroups(table, projects[0])) {
			for (String optionName : group.getOptionNames()) {
				appendRow(latex, optionName, group.getOptionValue(optionName), projects, project -> project
						.getMetricValue(optionName));
			}
		}
		if (table == EAuditExportTable.CLONING) {
			appendRow(latex, "Clones", null, projects, ProjectDataAccessor::getNumberOfClones);
			appendRow(latex, "Longest Clone", null, projects, ProjectDataAccessor::getLongestCloneMetric);
			appendRow(latex, "Most Clone Instances", null, projects, ProjectDataAccessor::getMostFrequentCloneMetric);
		}
		latex.append("\\hline\n\\end{tabular}\n\\caption{").append(escape(table.readableName))
				.append("}\n\\end{table}");
		return latex.toString();
	}

	/** Returns the analysis groups of the project's profile whose name is the table's (ignoring case). */
	private static List<AnalysisGroup> getAnalysisGroups(EAuditExportTable table, ProjectDataAccessor project)
			throws StorageException {
		List<AnalysisGroup> groups = new ArrayList<>();
		for (QualityIndicator indicator : project.getAnalysisProfile().getQualityIndicators()) {
			for (AnalysisGroup group : indicator.getGroups()) {
				if (group.getName().equalsIgnoreCase(table.readableName)) {
					groups.add(group);
				}
			}
		}
		return groups;
	}

	/** Reads one value of a project. */
	private interface IValueReader {

		/** Returns the value of the project (or <code>null</code>). */
		Object read(ProjectDataAccessor project) throws StorageException;
	}

	/** Appends a row with the name, the threshold and the value of each project. */
	private static void appendRow(StringBuilder latex, String name, String threshold, ProjectDataAccessor[] projects,
			IValueReader reader) throws StorageException {
		latex.append(escape(name)).append(" & ").append(threshold == null ? NO_VALUE : escape(threshold));
		for (ProjectDataAccessor project : projects) {
			latex.append(" & ").append(format(reader.read(project)));
		}
		latex.append(" \\\\\n");
	}

	/** Formats a value for a cell: whole numbers without, other numbers with two decimals. */
	private static String format(Object value) {
		if (value == null) {
			return NO_VALUE;
		}
		if (value instanceof Number) {
			double number = ((Number) value).doubleValue();
			if (number == Math.rint(number)) {
				return Long.toString((long) number);
			}
			return String.format("%.2f", number);
		}
		return escape(value.toString());
	}

	/** Escapes the characters that LaTeX reads as commands. */
	private static String escape(String text) {
		StringBuilder escaped = new StringBuilder();
		for (char character : text.toCharArray()) {
			if ("&%$#_{}".indexOf(character) >= 0) {
				escaped.append('\\').append(character);
			} else if (character == '\\') {
				escaped.append("\\textbackslash{}");
			} else if (character == '~' || character == '^') {
				escaped.append(character == '~' ? "\\textasciitilde{}" : "\\textasciicircum{}");
			} else {
				escaped.append(character);
			}
		}
		return escaped.toString();
	}
}

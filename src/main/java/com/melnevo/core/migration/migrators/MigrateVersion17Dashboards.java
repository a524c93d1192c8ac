package com.melnevo.core.migration.migrators;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.solmerio.engine.index.migration.EStorageSystemVersion;

/**
 * Updates all dashboards to fit the new environment parameter names.
 */
public class MigrateVersion17Dashboards extends DashboardMigratorBase {

    /** Parameter of the environments filter */
    public static final String ENVIRONMENT_PARAMETER = "\"Environments\"";

    /** Parameter of the environments filter */
    public static final String SELECTED_ENVIRONMENTS_PARAMETER = "\"selectedEnvironments\"";

    /** Regex for {@link #ENVIRONMENT_PARAMETER} */
    private static final Pattern ENVIRONMENTS_PARAMETER_PATTERN = Pattern.compile(ENVIRONMENT_PARAMETER);

    /** Regex for {@link #SELECTED_ENVIRONMENTS_PARAMETER} */
    private static final Pattern SELECTED_ENVIRONMENTS_PARAMETER_PATTERN = Pattern
            .compile(SELECTED_ENVIRONMENTS_PARAMETER);

    /** Replacement for {@link #ENVIRONMENT_PARAMETER} */
    public static final String COVERAGE_SOURCES_PARAMETER_TEXT = "\"Coverage Sources\"";

    /** Replacement for {@link #SELECTED_ENVIRONMENTS_PARAMETER} */
    public static final String SELECTED_COVERAGE_SOURCES_PARAMETER_TEXT = "\"selectedCoverageSources\"";

    public MigrateVersion17Dashboards() {
        super(true);
    }

    @Override
    public String replaceXML(String descriptorJSON) {
        return renameEnvironmentParameter(descriptorJSON);
    }

    /**
     * Replaces all occurrences of {@link #ENVIRONMENT_PARAMETER} with
     * {@value #COVERAGE_SOURCES_PARAMETER_TEXT} and {@link #SELECTED_ENVIRONMENTS_PARAMETER} with
     * {@value #SELECTED_COVERAGE_SOURCES_PARAMETER_TEXT}.
     */
    public static String renameEnvironmentParameter(String descriptorJSON) {
        // The surrounding quotes in both patterns make them match only whole quoted names. For
        // example, "Environments" matches but "selectedEnvironments" is not touched by the first
        // replacement.
        Matcher matcher = ENVIRONMENTS_PARAMETER_PATTERN.matcher(descriptorJSON);
        descriptorJSON = matcher.replaceAll(COVERAGE_SOURCES_PARAMETER_TEXT);

        // Neither constant contains regex metacharacters, so both compiled patterns match their
        // text literally. A changed constant with such characters would need quoting.
        matcher = SELECTED_ENVIRONMENTS_PARAMETER_PATTERN.matcher(descriptorJSON);
        return matcher.replaceAll(SELECTED_COVERAGE_SOURCES_PARAMETER_TEXT);
    }

    @Override
    public EStorageSystemVersion getVersion() {
        return EStorageSystemVersion.STORAGE_SYSTEM_V17;
    }
}

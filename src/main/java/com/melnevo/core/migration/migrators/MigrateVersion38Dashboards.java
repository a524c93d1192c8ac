/*
 * Dashboard descriptor migration that drops the Python comment completeness filter from widget
 * filter lists, and adds the matching standard comment completeness filter when a list has none.
 * The JSON text is parsed leniently. Each object in the "widgets" array is followed down to its
 * "Filters"."filters" string array, which is edited in place, and the whole tree is then
 * serialized again. The same static transform serves both the descriptor hook and migrateXml.
 */
package com.melnevo.core.migration.migrators;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;
import com.melnevo.core.migration.MigrationException;

import java.io.StringReader;

import org.solmerio.engine.index.migration.EStorageSystemVersion;

/**
 * Remove "Python Comment Completeness" and use standard comment analysis instead.
 * <p>
 * In particular, a dashboard widget's filter for the Python comment analysis is removed, and also the filter
 * of the standard comment analysis widget is added if the Python filter is present and the standard filter isn't.
 */
public class MigrateVersion38Dashboards extends DashboardMigratorBase {

	private static final String PYTHON_COMMENT_COMPLETENESS_FILTER_NAME = "Python Comment completeness";

	public static final String ALIGN_CENTER_PARAMETER_TEXT =
			",\"Align center\": true,";

	/** Constructor. */
	public MigrateVersion38Dashboards() {
		super(true);
	}

	@Override
	public String migrateDescriptorJSON(String descriptorJSON) {
		return MigrateVersion38Dashboards.migratePythonCommentAnalysis(descriptorJSON);
	}

	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V38;
	}

	/**
	 * @see MigrateVersion38Dashboards class docs.
	 */
	public static String migratePythonCommentAnalysis(String descriptorJSON) {
		// Lenient parsing lets Gson accept descriptor text that strict JSON would reject, such as
		// unquoted names or single-quoted strings.
		JsonReader reader = new JsonReader(new StringReader(descriptorJSON));
		reader.setLenient(true);
		JsonElement rootElement = new JsonParser().parse(reader);
		JsonArray widgets = rootElement.getAsJsonObject().getAsJsonArray("widgets");
		// Without a "widgets" array the original text is returned untouched, so its formatting is
		// kept. Otherwise the result is Gson's compact re-serialization of the whole tree.
		if (widgets == null) {
			return descriptorJSON;
		}
		for (JsonElement widgetElement : widgets) {
			if (widgetElement.isJsonObject()) {
				processFiltersOfWidget(widgetElement.getAsJsonObject());
			}
		}
		return rootElement.toString();
	}

	private static void processFiltersOfWidget(JsonObject widget) {
		JsonElement filters = widget.get("Filters");
		if (filters == null || !filters.isJsonObject()) {
			return;
		}
		JsonElement filterItems = filters.getAsJsonObject().get("filters");
		if (filterItems == null || !filterItems.isJsonArray()) {
			return;
		}
		JsonArray filterArray = filterItems.getAsJsonArray();
		if (filterArray.size() > 0) {
			processFilterItems(filterArray);
		}
	}

	private static void processFilterItems(JsonArray filterItems) {
		JsonElement standardCommentAnalysisFilter = null;
		JsonElement pythonCommentAnalysisFilter = null;
		for (JsonElement nextFilter : filterItems) {
			// Every entry is read with getAsString, so each filter must be a JSON primitive.
			String filterName = nextFilter.getAsString();
			// Only the first standard filter and the first Python filter are remembered. The
			// Python name is excluded here because it also ends with "Comment completeness".
			if (standardCommentAnalysisFilter == null && filterName
					.endsWith("Comment completeness") && !filterName.endsWith(PYTHON_COMMENT_COMPLETENESS_FILTER_NAME)) {
				standardCommentAnalysisFilter = nextFilter;
			}
			if (pythonCommentAnalysisFilter == null && filterName.endsWith(PYTHON_COMMENT_COMPLETENESS_FILTER_NAME)) {
				pythonCommentAnalysisFilter = nextFilter;
			}
		}
		// Example: ["a/Python Comment completeness"] has no standard filter, so "a/Comment
		// completeness" is appended and the Python entry removed, giving ["a/Comment
		// completeness"]. If a standard filter already exists, only the removal happens.
		if (standardCommentAnalysisFilter == null && pythonCommentAnalysisFilter != null) {
			String newFilter = pythonCommentAnalysisFilter.getAsString()
					.replace(PYTHON_COMMENT_COMPLETENESS_FILTER_NAME, "Comment completeness");
			filterItems.add(newFilter);
		}
		if (pythonCommentAnalysisFilter != null) {
			// The array is changed only after the loop, so the iteration above never sees a
			// modified array. JsonArray.remove drops one element equal to the remembered one.
			filterItems.remove(pythonCommentAnalysisFilter);
		}
	}

	public String migrateXml(String xml) throws MigrationException {
		return migrateDescriptorJSONContent(xml, MigrateVersion38Dashboards::migratePythonCommentAnalysis);
	}
}

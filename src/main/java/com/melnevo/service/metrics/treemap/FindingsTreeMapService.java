package com.melnevo.service.metrics.treemap;

import com.melnevo.service.findings.ElementFindingsService;
import com.melnevo.service.metrics.treemap.builder.FindingsTreeMapBuilder;
import com.melnevo.service.metrics.treemap.builder.TreeMapBuilderException;

import java.awt.Color;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.index.resource.metrics.MetricDirectoryIndex;
import org.solmerio.engine.index.resource.metrics.MetricSchemaIndex;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.index.shared.js_export.ExportToJavaScript;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.color.ColorUtils;
import org.solmerio.lib.commons.treemap.MixedTreeMapAlgorithm;

@ASolmeRioService(id = "findings-treemap", scopes = ESolmeRioServiceScope.PROJECT, type = ESolmeRioServiceType.WEB_UI)
@ASolmeRioServiceDoc(description = "Produces a treemap of finding frequencies. "
		+ "The intensity of the rectangle colors determine the finding frequency "
		+ "in the corresponding file. ")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "TreeMapNode", description = "Returns the treemap data.")
@ASolmeRioServiceParameterDocs({
		@ASolmeRioServiceParameterDoc(name = "filter", description = "The finding category and group filter. Notation: <category> or <category>/<group>"),
		@ASolmeRioServiceParameterDoc(name = "width", description = "The width for the treemap to layout."),
		@ASolmeRioServiceParameterDoc(name = "height", description = "The height for the treemap to layout."),
		@ASolmeRioServiceParameterDoc(name = FindingsTreeMapService.COLOR_PARAMETER_NAME, description = "Optional: The main color (as hex string) for the treemap. If not given, blue is used", required = false) })
public class FindingsTreeMapService extends ElementFindingsService {

	/** The default color of the resulting tree-map. */
	private static final Color DEFAULT_TREEMAP_COLOR = Color.BLUE;

	/** The parameter of the color of the resulting treemap */
	static final String COLOR_PARAMETER_NAME = "color";

	/** {@inheritDoc} */
	@Override
	protected FindingsTreemapWrapper processQuery(HttpQuery query, String uniformPath,
			HistoryAccessOption historyAccessOption, boolean recursive)
			throws ServiceException, StorageException {

		// Both the metrics and the findings are read through the request's access option, so the
		// requested point in time of the "t" commit is respected.
		MetricDirectoryIndex endMetricDirectoryIndex = openMetricDirectoryIndex(uniformPath, historyAccessOption);

		List<TrackedFinding> findings = retrieveFilteredSortedFindings(query,
				uniformPath, historyAccessOption, true);
		// The line and file totals come from the filtered findings before any tree exists. The
		// treemap field stays null until the build succeeds.
		FindingsTreemapWrapper treemapWrapper = calculateAffectedLinesAndFiles(findings);

		// The schema is read through the request's own access option, made unbranched, and not at
		// the branch head.
		MetricSchemaIndex projectIndex = openProjectIndex(MetricSchemaIndex.class, "metric-schema",
				historyAccessOption.cloneToUnbranchedAccessOption());
		MetricDirectorySchema schema = projectIndex.getPublicSchema();

		// Node areas come from the "Lines of Code" column of the public schema. Node color
		// intensity is derived from the findings list.
		FindingsTreeMapBuilder treeMapBuilder = new FindingsTreeMapBuilder(findings,
				TreeMapServiceBase.DEFAULT_INCLUDE_PATTERN, endMetricDirectoryIndex, schema.getValuePosition("Lines of Code"),
				determineMainColor(query), getLogger());

		try {
			treemapWrapper.treemap = treeMapBuilder.buildTreeMap(uniformPath);
		} catch (TreeMapBuilderException e1) {
			throw new InternalServiceException("Exception during creation of treemap.", e1);
		}
		new MixedTreeMapAlgorithm().layout(treemapWrapper.treemap, TreeMapServiceBase.getDimension(query));
		return treemapWrapper;
	}

	/**
	 * Returns the main {@link Color} of the treemap based on the color parameter
	 * sent in the HTTP request.
	 *
	 * @param query
	 *            the HTTP request parameter.
	 * @return the main color of the finding treemap.
	 */
	private static Color determineMainColor(HttpQuery query) {
		String colorFromRequest = query.getStringParameter(COLOR_PARAMETER_NAME);
		// An absent parameter falls back to blue. A given value goes straight to
		// ColorUtils.fromString with no fallback.
		if (colorFromRequest != null) {
			return ColorUtils.fromString(colorFromRequest);
		}
		return DEFAULT_TREEMAP_COLOR;
	}

	/**
	 * Returns the sum of the number of lines of all affected {@link TrackedFinding}s and the set of all affected files.
	 */
	private static FindingsTreemapWrapper calculateAffectedLinesAndFiles(List<TrackedFinding> findings) {
		FindingsTreemapWrapper wrapper = new FindingsTreemapWrapper();
		for (TrackedFinding finding : findings) {
			/*
			 * this part only works for text regions for any other location we assume only one line is affected for
			 * sum lines
			 */
			wrapper.affectedUniformPaths.add(finding.getLocation().getUniformPath());
			// Text regions count inclusively, so raw lines 10 to 12 add 3. Findings on the same
			// lines are summed, not merged, so the total can exceed a file's length.
			if (finding.getLocation() instanceof TextRegionLocation) {
				TextRegionLocation location = (TextRegionLocation) finding.getLocation();
				wrapper.sumOfAffectedLines += location.getRawEndLine() - location.getRawStartLine() + 1;
			} else {
				// Any other kind of location counts as exactly one line.
				wrapper.sumOfAffectedLines++;
			}
		}
		// This counts every finding, while affectedUniformPaths holds each path once, sorted by
		// the TreeSet.
		wrapper.overallFindings = findings.size();
		return wrapper;
	}

	/**
	 * The object that is being serialized.
	 */
	@ExportToJavaScript
	private static class FindingsTreemapWrapper {
		/** The sum of the lines affected by findings. */
		private int sumOfAffectedLines;
		/** The uniform paths of all files with findings. */
		private final Set<String> affectedUniformPaths = new TreeSet<>();
		/** The treemap object. */
		private TreeMapNode treemap;
		/** The overall number of findings. */
		private int overallFindings;
	}
}

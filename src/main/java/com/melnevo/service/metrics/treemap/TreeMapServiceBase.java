package com.melnevo.service.metrics.treemap;

import java.awt.Color;
import java.awt.geom.Rectangle2D;
import java.util.List;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.resource.ResourceServiceBase;
import org.solmerio.lib.commons.treemap.MixedTreeMapAlgorithm;

import com.melnevo.service.metrics.treemap.builder.TreeMapBuilderException;

/**
 * Base class of the services that return a treemap of the files below a path, laid out in the requested
 * size. The parameters: the index of the area metric, the base color, and regular expressions of the shown
 * files.
 */
public abstract class TreeMapServiceBase<T extends TreeMapNode> extends ResourceServiceBase {

	/** The pattern that matches all files. */
	public static final Pattern DEFAULT_INCLUDE_PATTERN = Pattern.compile(".*");

	/** The width of treemaps without a width parameter. */
	private static final int DEFAULT_WIDTH = 800;

	/** The height of treemaps without a height parameter. */
	private static final int DEFAULT_HEIGHT = 600;

	/** The base color of treemaps without a color parameter. */
	private static final Color DEFAULT_COLOR = Color.BLUE;

	/** The pattern the shown files match. */
	protected Pattern includePattern = DEFAULT_INCLUDE_PATTERN;

	/** The pattern the shown files do not match; <code>null</code> for none. */
	protected Pattern excludePattern;

	/** The index of the area metric in the metric schema. */
	protected int areaMetricIndex;

	/** The value of the color metric of files that have none. */
	protected Object colorMetricDefaultValue = 0;

	/** The base color. */
	protected Color baseColor = DEFAULT_COLOR;

	/** {@inheritDoc} */
	@Override
	protected Object processQuery(HttpQuery query, String uniformPath, HistoryAccessOption historyAccessOption,
			boolean recursive) throws ServiceException, StorageException {
		loadTreemapParameters(query);
		T treemap;
		try {
			treemap = computeTreemapNode(uniformPath, historyAccessOption);
		} catch (TreeMapBuilderException e) {
			throw new InternalServiceException("Exception during creation of treemap: " + e.getMessage(), e);
		}
		new MixedTreeMapAlgorithm().layout(treemap, getDimension(query));
		return treemap;
	}

	/** Reads the parameters of the treemap. */
	protected void loadTreemapParameters(HttpQuery query)
			throws BadRequestException, StorageException, InternalServiceException {
		query.requireParameter("area-metric");
		areaMetricIndex = query.getIntParameter("area-metric", -1);
		if (areaMetricIndex < 0) {
			throw new BadRequestException("The area metric must be an index of the metric schema.");
		}
		if (query.hasParameter("color")) {
			baseColor = new Color(query.getIntParameter("color", DEFAULT_COLOR.getRGB()));
		}
		Pattern include = createPattern(query.getMultiParameterAsStringList("included-files-regexes"));
		if (include != null) {
			includePattern = include;
		}
		excludePattern = createPattern(query.getMultiParameterAsStringList("excluded-files-regexes"));
	}

	/** Returns the pattern that matches any of the regular expressions, <code>null</code> for none. */
	private static Pattern createPattern(List<String> regexes) throws BadRequestException {
		if (regexes == null || regexes.isEmpty()) {
			return null;
		}
		try {
			return Pattern.compile("(" + String.join(")|(", regexes) + ")");
		} catch (PatternSyntaxException e) {
			throw new BadRequestException("Invalid regular expression: " + e.getMessage());
		}
	}

	/** Returns the treemap of the path. */
	protected abstract T computeTreemapNode(String uniformPath, HistoryAccessOption historyAccessOption)
			throws StorageException, TreeMapBuilderException;

	/** Returns the rectangle (from 0, 0) of the size given by the parameters "width" and "height". */
	public static Rectangle2D getDimension(HttpQuery query) throws BadRequestException {
		int width = query.getIntParameter("width", DEFAULT_WIDTH);
		int height = query.getIntParameter("height", DEFAULT_HEIGHT);
		if (width <= 0 || height <= 0) {
			throw new BadRequestException("Width and height of the treemap must be positive.");
		}
		return new Rectangle2D.Double(0, 0, width, height);
	}
}
